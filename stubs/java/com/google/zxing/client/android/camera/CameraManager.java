/* Stand-in for the barcode camera client library (a device, not rebuilt): the camera manager on android.hardware.Camera. */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

public final class CameraManager {

	public interface FramingRectCalculator {
		Rect calculateFramingRect(Point screenResolution);
	}

	private static CameraManager manager;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Point previewSize;
	private FramingRectCalculator callback;
	private Rect framingRect;
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler = previewHandler;
			previewHandler = null;
			if (handler != null && data != null && previewSize != null) {
				handler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
			}
		}
	};

	private CameraManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void init(Context context) {
		if (manager == null) {
			manager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return manager;
	}

	public static void destroy() {
		if (manager != null) {
			manager.closeDriver();
			manager = null;
		}
	}

	/** Opens the camera. */
	public void openDriver() throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
	}

	/** Shows the preview on the surface. */
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			throw new IOException("camera not open");
		}
		camera.setPreviewDisplay(holder);
	}

	/** Starts the preview. */
	public void startPreview() {
		if (camera != null && !previewing) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewSize = new Point(size.width, size.height);
			camera.startPreview();
			previewing = true;
		}
	}

	/** Asks the camera to focus. */
	public void requestAutoFocus() {
		if (camera != null && previewing) {
			try {
				camera.autoFocus(null);
			} catch (RuntimeException e) {
			}
		}
	}

	/** Stops handing preview frames out. */
	public void stopPreviewFrames() {
		previewHandler = null;
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
		}
	}

	/** Stops the preview. */
	public void stopPreview() {
		stopPreviewFrames();
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	/** Releases the camera. */
	public void closeDriver() {
		stopPreview();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void setFramingRectCalculator(FramingRectCalculator callback) {
		this.callback = callback;
		framingRect = null;
	}

	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (camera != null && previewing) {
			camera.takePicture(shutter, raw, jpeg);
			previewing = false;
		}
	}

	/** The framing rect in screen pixels. */
	public Rect getFramingRect() {
		if (framingRect == null) {
			Point screen = screenResolution();
			if (callback != null) {
				framingRect = callback.calculateFramingRect(screen);
			}
			if (framingRect == null) {
				int side = Math.min(screen.x, screen.y) * 3 / 5;
				int left = (screen.x - side) / 2;
				int top = (screen.y - side) / 2;
				framingRect = new Rect(left, top, left + side, top + side);
			}
		}
		return framingRect;
	}

	/** The next preview frame goes to handler as message (arg1 width, arg2 height, obj the bytes). */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** The part of a frame inside the framing rect, or null if they do not meet. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Point screen = screenResolution();
		Rect rect = new Rect(getFramingRect());
		rect.set(rect.left * width / screen.x, rect.top * height / screen.y,
				rect.right * width / screen.x, rect.bottom * height / screen.y);
		if (!rect.intersect(0, 0, width, height)) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}

	private Point screenResolution() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
