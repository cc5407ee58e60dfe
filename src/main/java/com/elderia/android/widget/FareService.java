/*
 * Wraps the native library "fare". The library is loaded once per class, and each instance
 * initializes it with the app's assets. It exposes native calls for face detection, facial feature
 * arrays, cropping and encoding images, and ID card data. It also provides a helper that writes
 * JPEG bytes under the public pictures directory.
 */
package com.elderia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FareService {
    private static final String TAG = "FARE";
    private AssetManager assetManager;

    static {
        try {
            // A load failure is only logged, so the class still loads.
            System.loadLibrary("fare");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Can not load fare library");
        }
    }

    public FareService(Context context) {
        assetManager = context.getAssets();
        // initialize is static, so each new instance runs it again; a false result is logged and
        // the constructor still finishes.
        boolean bRet = initialize(assetManager);
        if (!bRet) {
            Log.e(TAG, "Can not initialize fare library");
        }
    }

    public static native byte[] getJpegImage(byte[] data, int step, int width, int height,
                                             int x, int y, int w, int h,
                                             float zoom);

    public static native byte[] getYuvImage(byte[] yuvData, int yuvWidth, int yuvHeight, byte[] jpegData, int step,
                                            int jpegWidth, byte[] clipData, int clipStep, int clipWidth, int clipHeight,
                                            int angle);

    private static native boolean initialize(AssetManager aMgr);

    /**
     * The static natives take no instance, so their settings are not tied to one FareService.
     */
    public static native void release();

    public static native void setFastDetectionSize(int width);

    public static native void setJpegQuality(int quality);

    public static native void setTestMode(boolean bTestMode);

    public native ArrayList<Face> detect(byte[] data, int step, int width, int height,
                                         int detectX, int detectY, int detectWidth, int detectHeight,
                                         float zoom,
                                         boolean bClip);

    public native byte[] extractImage(byte[] yuvData, int yuvWidth, int yuvHeight, int orgWidth, int outX, int outWidth);

    public native double[] feature(byte[] data, int step, int width, int height,
                                   int x, int y, int w, int h,
                                   int left, int top, int right, int bottom,
                                   float zoom);

    public native byte[] idcard(byte[] yuvData);

    public void saveMediaFile(String fileName, byte[] jpegData) {

        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ELDERIA");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the directory cannot be made, the method logs and returns without writing.
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG, "Failed to create directory: " + mediaStorageDir.getPath());
                return;
            }
        }

        // fileName is appended as given under the ELDERIA folder.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);

        // try-with-resources closes the stream even when write fails; an IOException is logged,
        // not thrown.
        try (FileOutputStream fos = new FileOutputStream(mediaFile)) {
            fos.write(jpegData);
            Log.i("ARGES", "Saved to: " + mediaFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("ARGES", "Can not save file: " + mediaFile.getAbsolutePath(), e);
        }
    }
}
