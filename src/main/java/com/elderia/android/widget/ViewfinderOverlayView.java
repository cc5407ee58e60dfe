/*
 * A View that starts invisible and that show and hide switch between visible and invisible.
 * INVISIBLE keeps its layout space, so showing it never moves the views around it.
 */
package com.elderia.android.widget;

import android.content.Context;
import android.view.View;

/** The overlay drawn over the preview while the camera tracks faces; hidden until shown. */
public class ViewfinderOverlayView extends View {

    public ViewfinderOverlayView(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }
}
