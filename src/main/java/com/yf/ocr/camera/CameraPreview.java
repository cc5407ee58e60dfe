/*
 * A SurfaceView that owns one Camera: the constructor opens it, surfaceCreated starts the preview
 * on the view's surface, and surfaceDestroyed stops and releases it. The controls (focus, picture,
 * torch) act on that camera and do nothing when it was never opened or is already released. A
 * taken picture restarts the preview and goes, with the type the caller gave, to the
 * PictureListener.
 */
package com.yf.ocr.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's live picture. It opens the camera when made and shows its preview while its
 * surface lasts; a picture taken is handed as JPEG to the callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/** Receives what the camera screen produces. */
	public interface PictureListener {
		void getP(String key, int type);

		/** A picture taken, as JPEG, with the type it was taken for. */
		void onPicture(byte[] b, int type);
	}

	private final PictureListener callback;
	private Camera camera;

	public CameraPreview(Context context, PictureListener callback, int cameraId) {
		super(context);
		this.callback = callback;
		try {
			// Camera.open throws RuntimeException when the camera is busy or can't be opened;
			// camera then stays null and every method below skips its work.
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			// no camera, or no permission for it: the preview stays empty
		}
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				// the preview stays empty
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Nulling it turns later calls into no-ops; since the camera is opened only in the
			// constructor, a surface created after this shows no preview and a new CameraPreview
			// is needed.
			camera = null;
		}
	}

	public void autoFocus() {
		if (camera != null) {
			// Starts one focus pass with no callback, so nothing learns when it ends.
			camera.autoFocus(null);
		}
	}

	/** Takes a picture; the callback gets it with the given type. */
	public void takePicture(final int type) {
		if (camera != null) {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera taken) {
					// The camera stops its preview once a picture is taken, so it is restarted
					// before the picture is handed on.
					taken.startPreview();
					callback.onPicture(data, type);
				}
			});
		}
	}

	public void startLight() {
		setFlash(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void endLight() {
		setFlash(Camera.Parameters.FLASH_MODE_OFF);
	}

	private void setFlash(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}
