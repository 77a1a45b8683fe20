/*
 * Shows a camera preview and decodes codes from it. The camera opens once permission is present,
 * and the preview starts only when both the camera and the surface exist, whichever comes last.
 * Each frame is requested one-shot, decoded on a background HandlerThread, and the outcome posted
 * back to the UI thread. The UI thread then either returns the text or asks for the next frame, so
 * at most one frame is in flight. onResume and onPause create and tear down the camera and the
 * decode thread together.
 */
package net.alnetro.linkus.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scanner screen: the camera preview fills the screen under an optional title bar, and preview
 * frames are decoded one at a time off the UI thread until a code is read. The text goes back to
 * the caller as the "result" extra.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int CAMERA_PERMISSION_REQUEST = 0x7a;
	/**
	 * Set on refusal, so the resume that follows the permission dialog does not ask again in a
	 * loop.
	 */
	private boolean cameraPermissionDenied;

	private LinearLayout rootLayout;
	private SurfaceView previewView;
	private boolean surfaceReady;
	private Camera camera;
	private int displayOrientation;

	private final MultiFormatReader reader = new MultiFormatReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		previewView = new SurfaceView(this);
		// Weight 1 with zero height lets the preview fill whatever space the optional title bar
		// leaves.
		rootLayout.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(rootLayout);
		previewView.getHolder().addCallback(this);

		// The same hints QrCodeEncoder uses for pictures; setHints keeps them across the reset
		// after each frame.
		reader.setHints(QrCodeEncoder.decodeHints());
	}

	/**
	 * Puts the bar above the preview.
	 */
	protected void setTitleBar(View bar) {
		// Index 0 places the bar above the preview; rootLayout exists only after onCreate.
		rootLayout.addView(bar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread on each resume, because onPause quits the previous one.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else if (!cameraPermissionDenied) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
		}
	}

	@Override
	protected void onPause() {
		// The camera is closed first so no more frames are requested. A decode result already
		// queued for the UI thread then finds camera null and does not ask for another frame.
		closeCamera();
		decodeThread.quit();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			// An empty grant array means the request was interrupted, and it counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				cameraPermissionDenied = true;
				onCameraPermissionDenied();
			}
		}
	}

	/**
	 * Called when the user refuses the camera; subclasses explain why it is needed.
	 */
	public void onCameraPermissionDenied() {
	}

	/**
	 * Returns the read text to the caller and closes the scanner.
	 */
	public void handleScanResult(String text) {
		setResult(RESULT_OK, new Intent().putExtra("result", text));
		finish();
	}

	private void openCamera() {
		// A permission grant and the following onResume can both get here, so an open camera is
		// left as it is.
		if (camera != null || Camera.getNumberOfCameras() == 0) {
			return;
		}
		try {
			camera = Camera.open(0);
		} catch (RuntimeException e) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// getRotation gives 0 to 3 quarter turns. Example: a sensor at 90 with the display at
		// rotation 0 gives 90; with the display at rotation 1 it gives (90 - 90 + 360) % 360 = 0.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		displayOrientation = (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(displayOrientation);
		startPreview();
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(previewView.getHolder());
		} catch (IOException e) {
			return;
		}
		camera.startPreview();
		// One frame per request; onPreviewFrame asks again only after a failed decode.
		camera.setOneShotPreviewCallback(this);
	}

	private void closeCamera() {
		if (camera != null) {
			// Cleared before release so that no frame is delivered for a released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera frameCamera) {
		// The size is read on the UI thread while the camera is still open, and captured for the
		// decode thread.
		final Camera.Size size = frameCamera.getParameters().getPreviewSize();
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final String text = decodeFrame(data, size.width, size.height);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							handleScanResult(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the luminance plane of an NV21 frame, turned upright first so that a bar code held
	 * level on the screen lies level in the picture.
	 */
	private String decodeFrame(byte[] data, int width, int height) {
		// Only the first width*height bytes, the luminance plane, are used. The index mapping
		// turns the image a quarter clockwise. Example: with width 4 and height 2, source pixel x
		// 0, y 0 lands at 0*2 + 2 - 1 - 0 = 1, the top-right of the new image, which is 2 wide and
		// 4 high.
		if (displayOrientation == 90 || displayOrientation == 270) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = rotated;
			int swap = width;
			width = height;
			height = swap;
		}
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
			return result.getText();
		} catch (ReaderException e) {
			// A frame without a readable code is routine, and null makes the UI side ask for
			// another frame.
			return null;
		} finally {
			// Runs after every frame, success or not, so each decode starts from a fresh reader
			// state.
			reader.reset();
		}
	}
}
