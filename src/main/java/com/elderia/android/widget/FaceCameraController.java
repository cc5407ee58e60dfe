/*
 * Declares what ElderiaFaceCameraView asks of the camera and face-detection code behind it. The
 * view opens a lens, starts or triggers capture and sets the detection window and tuning options.
 * Results come back through the CameraListener set here, on the threads given below. Image helpers
 * for clipping and ID-card detection take and return raw byte arrays.
 */
package com.elderia.android.widget;

import android.graphics.Rect;

/**
 * What drives the camera and the face detector behind ElderiaFaceCameraView. The listener's
 * onCapture runs on a worker thread; onPostCapture runs on the UI thread after every onCapture,
 * also for a null result, and onFailedCapture on the UI thread for a frame with no usable face.
 * A face's image is a JPEG.
 */
public interface FaceCameraController {

    void openCamera(LensFacing facing);

    void release();

    /**
     * startCapture and stopCapture switch continuous capture, and isCapturing tells which state is
     * current.
     */
    void startCapture();

    void stopCapture();

    boolean isCapturing();

    /** Captures one frame. */
    void capture();

    void setCameraListener(ElderiaFaceCameraView.CameraListener listener);

    /** Faces are looked for inside outer; inner is the smallest face kept. */
    void setDetectingWindow(Rect outer, Rect inner);

    byte[] clipImage(byte[] base64Data, int format, int step, int width, int height, int quality);

    byte[] detectIDCard(byte[] base64Data);

    ElderiaFaceCameraView.FlashMode getFlashMode();

    void setFlashMode(ElderiaFaceCameraView.FlashMode value);

    boolean isAdaptiveAspectRatio();

    void setAdaptiveAspectRatio(boolean value);

    void setConcurrency(int value);

    void setFastDetectionSize(int value);

    void setHighDefinition(boolean value);

    void setImageCacheSize(int value);

    void setRequireFacialFeatures(boolean value);

    void setRequireOriginalPicture(boolean value);

    void setShowFacialTrack(boolean value);

    void setShowLandmark(boolean value);

    void setTestMode(boolean value);
}
