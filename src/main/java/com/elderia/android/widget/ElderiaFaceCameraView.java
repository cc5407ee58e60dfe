/*
 * Builds a camera preview widget by stacking a full-size CameraTextureView and a
 * ViewfinderOverlayView, then handing both to a FaceCameraController chosen by API level. Nearly
 * every public method forwards to that controller. The view itself keeps only the lens facing and
 * whether the facial track overlay is shown. Each constructor must create the child views before
 * the controller, because the controller is given references to them. openCamera and closeCamera
 * also show and hide the overlay around the controller's own open and release.
 */
package com.elderia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.elderia.arges.client.R;

public class ElderiaFaceCameraView extends FrameLayout {
    private static final String TAG = ElderiaFaceCameraView.class.getSimpleName();

    /**
     * Created once in initializeView and passed to the controller, which draws the preview into
     * it.
     */
    private CameraTextureView mTextureView;
    private ViewfinderOverlayView mViewfinderView;
    /**
     * Assigned in createArgesCamera; every forwarding method below depends on it.
     */
    private FaceCameraController mArgesCamera;

    /**
     * Holds the last facing requested through openCamera(LensFacing), or the XML value;
     * getLensFacing returns this stored value, not one reported by the controller.
     */
    private LensFacing lensFacing = LensFacing.Front;
    /**
     * Gates whether openCamera makes the overlay visible; it defaults to true when no XML
     * attribute is given.
     */
    private boolean showFacialTrack = true;

    public ElderiaFaceCameraView(@NonNull Context context) {
        super(context);
        initializeView();
        createArgesCamera();
    }

    public ElderiaFaceCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElderiaFaceCameraView);
        showFacialTrack = a.getBoolean(R.styleable.ElderiaFaceCameraView_show_facial_track, true);
        // The integer attribute is used directly as an index into LensFacing.values(), so 0
        // selects Front, 1 Back and 2 External; only those values map to a constant.
        lensFacing = LensFacing.values()[a.getInteger(R.styleable.ElderiaFaceCameraView_lens_facing, 0)];
        a.recycle();
        initializeView();
        createArgesCamera();
    }

    public ElderiaFaceCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElderiaFaceCameraView);
        showFacialTrack = a.getBoolean(R.styleable.ElderiaFaceCameraView_show_facial_track, true);
        lensFacing = LensFacing.values()[a.getInteger(R.styleable.ElderiaFaceCameraView_lens_facing, 0)];
        a.recycle();
        initializeView();
        createArgesCamera();
    }

    /**
     * The four-argument FrameLayout super constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ElderiaFaceCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElderiaFaceCameraView);
        showFacialTrack = a.getBoolean(R.styleable.ElderiaFaceCameraView_show_facial_track, true);
        lensFacing = LensFacing.values()[a.getInteger(R.styleable.ElderiaFaceCameraView_lens_facing, 0)];
        a.recycle();
        initializeView();
        createArgesCamera();
    }

    /**
     * Lollipop and later get Camera2Controller; from ICE_CREAM_SANDWICH_MR1 up to that,
     * LegacyCameraController; both receive the views made in initializeView.
     */
    private void createArgesCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mArgesCamera = new Camera2Controller(getContext(), mTextureView, mViewfinderView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mArgesCamera = new LegacyCameraController(getContext(), mTextureView, mViewfinderView);
        }
    }

    private void initializeView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mTextureView = new CameraTextureView(getContext());
        // Children of a FrameLayout draw in the order they are added, so the overlay added next
        // sits on top of the preview.
        this.addView(mTextureView, params);
        mViewfinderView = new ViewfinderOverlayView(getContext());
        this.addView(mViewfinderView, params);
    }

    public void capture() {
        mArgesCamera.capture();
    }

    public byte[] clipImage(byte[] base64Data, int format, int step, int width, int height, int quality) {
        return mArgesCamera.clipImage(base64Data, format, step, width, height, quality);
    }

    /**
     * Capture is stopped before the controller is released, and the overlay is hidden last.
     */
    public void closeCamera() {
        mArgesCamera.stopCapture();
        mArgesCamera.release();
        mViewfinderView.hide();
    }

    public byte[] detectIDCard(byte[] base64Data) {
        return mArgesCamera.detectIDCard(base64Data);
    }

    public FlashMode getFlashMode() {
        return mArgesCamera.getFlashMode();
    }

    public LensFacing getLensFacing() {
        return lensFacing;
    }

    public boolean isAdaptiveAspectRatio() {
        return mArgesCamera.isAdaptiveAspectRatio();
    }

    public boolean isCapturing() {
        return mArgesCamera.isCapturing();
    }

    public boolean isShowFacialTrack() {
        return showFacialTrack;
    }

    public void openCamera() {
        openCamera(lensFacing);
    }

    /**
     * The facing is stored before the controller opens, so a later openCamera() with no argument
     * reuses it.
     */
    public void openCamera(LensFacing facing) {
        this.lensFacing = facing;
        mArgesCamera.openCamera(facing);

        // The overlay appears only if the flag is set at open time; changing the flag afterwards
        // only forwards it to the controller.
        if (showFacialTrack) {
            mViewfinderView.show();
        }
    }

    public void setAdaptiveAspectRatio(boolean value) {
        mArgesCamera.setAdaptiveAspectRatio(value);
    }

    public void setCameraListener(CameraListener listener) {
        mArgesCamera.setCameraListener(listener);
    }

    public void setConcurrency(int value) {
        mArgesCamera.setConcurrency(value);
    }

    public void setDetectingWindow(@NonNull Rect outer, @NonNull Rect inner) {
        mArgesCamera.setDetectingWindow(outer, inner);
    }

    public void setFastDetectionSize(int value) {
        mArgesCamera.setFastDetectionSize(value);
    }

    public void setFlashMode(FlashMode value) {
        mArgesCamera.setFlashMode(value);
    }

    public void setHighDefinition(boolean value) {
        mArgesCamera.setHighDefinition(value);
    }

    public void setImageCacheSize(int value) {
        mArgesCamera.setImageCacheSize(value);
    }

    public void setRequireFacialFeatures(boolean value) {
        mArgesCamera.setRequireFacialFeatures(value);
    }

    public void setRequireOriginalPicture(boolean value) {
        mArgesCamera.setRequireOriginalPicture(value);
    }

    /**
     * The local flag controls the overlay on the next openCamera, while the controller also
     * receives the value.
     */
    public void setShowFacialTrack(boolean value) {
        showFacialTrack = value;
        mArgesCamera.setShowFacialTrack(value);
    }

    public void setShowLandmark(boolean value) {
        mArgesCamera.setShowLandmark(value);
    }

    public void setTestMode(boolean value) {
        mArgesCamera.setTestMode(value);
    }

    public void startCapture() {
        mArgesCamera.startCapture();
    }

    public void stopCapture() {
        mArgesCamera.stopCapture();
    }

    public enum FlashMode {
        FLASH_OFF,
        FLASH_ON,
        FLASH_AUTO
    }

    public enum Reason {
        NO_FACE_FOUND,
        BEYOND_OUTER_WINDOWS,
        WITHIN_INNER_WINDOW

    }

    /**
     * The annotations declare the threads: failure and post-capture callbacks on the UI thread,
     * onCapture on a worker thread with the detected faces and picture bytes.
     */
    public interface CameraListener {

        @UiThread
        void onFailedCapture(Reason reason);

        @WorkerThread
        Object onCapture(@NonNull Face[] faces, @NonNull byte[] picture);

        @UiThread
        void onPostCapture(Object result);
    }
}
