package com.cyvolio.mobilepay.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/** Shows its children one at a time; auto-scroll flips to the next one every few seconds. */
public class BannerLayout extends ViewFlipper {

	public interface OnBannerClickListener {
		void onBannerClick(int position, View view);
	}

	public BannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFlipInterval(3000);
	}

	public void setOnBannerClickListener(final OnBannerClickListener listener) {
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onBannerClick(getDisplayedChild(), getCurrentView());
			}
		});
	}

	public void startAutoScroll() {
		startFlipping();
	}

	public void stopAutoScroll() {
		stopFlipping();
	}

	public boolean isAutoScrolling() {
		return isFlipping();
	}
}
