/*
 * A TextureView with only the context constructor, so it is built in code rather than inflated
 * from a layout file.
 */
package com.elderia.android.widget;

import android.content.Context;
import android.view.TextureView;

/** The surface the camera's preview is drawn on. */
public class CameraTextureView extends TextureView {

    public CameraTextureView(Context context) {
        super(context);
    }
}
