/* Stand-in for the barcode camera client library (a device, not rebuilt): the app-scan frame view. */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;

public class CustomViewfinderView extends ViewfinderView {

	public CustomViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
