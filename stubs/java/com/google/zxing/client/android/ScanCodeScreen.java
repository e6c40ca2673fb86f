/* Stand-in for the barcode camera client library (a device, not rebuilt): the scan screen's side. */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;

public interface ScanCodeScreen {
	void drawViewScanCode();

	void handleScanCode(String text, Bitmap bitmap);

	Handler getHandlerScanCode();
}
