package com.elderia.android.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the camera and its native face detector, which can't be had here. While capturing,
 * it looks at the picture that a try has put in front of the camera (putInFront) every 200 ms:
 * a picture gives one Face, the whole picture, whose image is that JPEG, handed to the listener's
 * onCapture on a worker thread and then to onPostCapture on the UI thread; no picture gives
 * onFailedCapture(NO_FACE_FOUND) on the UI thread.
 */
public abstract class CameraStandIn implements FaceCameraController {

    private static final long FRAME_INTERVAL = 200;
    private static volatile byte[] inFront;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ElderiaFaceCameraView.CameraListener listener;
    private volatile boolean open;
    private volatile boolean capturing;
    private Thread worker;
    private ElderiaFaceCameraView.FlashMode flashMode = ElderiaFaceCameraView.FlashMode.FLASH_OFF;
    private boolean adaptiveAspectRatio;

    /** Puts a picture (JPEG) in front of the camera; null for none. */
    public static void putInFront(byte[] jpeg) {
        inFront = jpeg;
    }

    CameraStandIn(Context context, CameraTextureView textureView, ViewfinderOverlayView overlay) {
    }

    @Override
    public void openCamera(LensFacing facing) {
        open = true;
    }

    @Override
    public void release() {
        stopCapture();
        open = false;
    }

    @Override
    public synchronized void startCapture() {
        if (capturing || !open) {
            return;
        }
        capturing = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (capturing) {
                    frame();
                    try {
                        Thread.sleep(FRAME_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "face camera");
        worker.start();
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public void capture() {
        if (open) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    frame();
                }
            }, "face camera").start();
        }
    }

    /** One frame: onCapture here, then onPostCapture on the UI thread, waiting for it to run. */
    private void frame() {
        final ElderiaFaceCameraView.CameraListener target = listener;
        final byte[] picture = inFront;
        if (target == null) {
            return;
        }
        if (picture == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    target.onFailedCapture(ElderiaFaceCameraView.Reason.NO_FACE_FOUND);
                }
            });
            return;
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, size);
        Face face = new Face(0, 0, size.outWidth, size.outHeight);
        face.setImage(picture);
        final Object result = target.onCapture(new Face[] { face }, picture);
        final Object done = new Object();
        synchronized (done) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    target.onPostCapture(result);
                    synchronized (done) {
                        done.notifyAll();
                    }
                }
            });
            try {
                done.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void setCameraListener(ElderiaFaceCameraView.CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDetectingWindow(Rect outer, Rect inner) {
    }

    /** No clipping: the picture comes back as it is. */
    @Override
    public byte[] clipImage(byte[] base64Data, int format, int step, int width, int height, int quality) {
        return base64Data;
    }

    /** No ID card detector: none found. */
    @Override
    public byte[] detectIDCard(byte[] base64Data) {
        return null;
    }

    @Override
    public ElderiaFaceCameraView.FlashMode getFlashMode() {
        return flashMode;
    }

    @Override
    public void setFlashMode(ElderiaFaceCameraView.FlashMode value) {
        flashMode = value;
    }

    @Override
    public boolean isAdaptiveAspectRatio() {
        return adaptiveAspectRatio;
    }

    @Override
    public void setAdaptiveAspectRatio(boolean value) {
        adaptiveAspectRatio = value;
    }

    @Override
    public void setConcurrency(int value) {
    }

    @Override
    public void setFastDetectionSize(int value) {
    }

    @Override
    public void setHighDefinition(boolean value) {
    }

    @Override
    public void setImageCacheSize(int value) {
    }

    @Override
    public void setRequireFacialFeatures(boolean value) {
    }

    @Override
    public void setRequireOriginalPicture(boolean value) {
    }

    @Override
    public void setShowFacialTrack(boolean value) {
    }

    @Override
    public void setShowLandmark(boolean value) {
    }

    @Override
    public void setTestMode(boolean value) {
    }
}
