package com.cyvolio.mobilepay.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvolio.mobilepay.http.ApiUrls;

import java.io.InputStream;
import java.net.URL;

/** Fetches an image off the main thread and sets it on the main thread; a failure leaves the placeholder. */
public class ImageDownloader {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(ApiUrls.route(url)).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
