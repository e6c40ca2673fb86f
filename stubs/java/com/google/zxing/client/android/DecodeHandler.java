/* Stand-in for the barcode camera client library (a device, not rebuilt): the decode handler. */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class DecodeHandler extends Handler {
	private static final int DECODE = 1;

	private final ScanCodeScreen activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public DecodeHandler(ScanCodeScreen activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		activity.drawViewScanCode();
		CameraManager.get().requestPreviewFrame(this, DECODE);
	}

	/** Stops scanning; frames already queued are dropped. */
	public void quit() {
		running = false;
		removeMessages(DECODE);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != DECODE || !running) {
			return;
		}
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2);
		Result result = null;
		if (source != null) {
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
			} finally {
				reader.reset();
			}
		}
		if (result == null) {
			CameraManager.get().requestPreviewFrame(this, DECODE);
			return;
		}
		int[] pixels = source.renderThumbnail();
		int width = source.getThumbnailWidth();
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		activity.handleScanCode(result.getText(), bitmap);
	}
}
