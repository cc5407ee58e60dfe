package com.elderia.android.widget;

import android.content.Context;

/** Stand-in for the camera controller on API 15 to 20 (legacy camera): see CameraStandIn. */
public class LegacyCameraController extends CameraStandIn {

    public LegacyCameraController(Context context, CameraTextureView textureView, ViewfinderOverlayView overlay) {
        super(context, textureView, overlay);
    }
}
