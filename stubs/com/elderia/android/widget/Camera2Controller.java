package com.elderia.android.widget;

import android.content.Context;

/** Stand-in for the camera controller on API 21 and up (Camera2): see CameraStandIn. */
public class Camera2Controller extends CameraStandIn {

    public Camera2Controller(Context context, CameraTextureView textureView, ViewfinderOverlayView overlay) {
        super(context, textureView, overlay);
    }
}
