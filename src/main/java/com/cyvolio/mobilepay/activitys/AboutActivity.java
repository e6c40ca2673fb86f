/*
 * Shows an about screen whose version label is read from the installed package list, after first
 * sending a user who is not logged in to the login screen. onCreate registers the screen, checks
 * the session, then fills the title and version text; tapping the left title image closes the
 * screen.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.service.LoginManager;

import java.util.List;

public class AboutActivity extends Activity {

	private TextView title_text;
	private TextView version;
	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		MobilePayApplication.getInstance().addActivity(this);
		// When the session is not logged in, every tracked activity is finished and the session is
		// cleared before the login screen is started with FLAG_ACTIVITY_CLEAR_TOP.
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		version = (TextView) findViewById(R.id.version);
		title_text.setText("关于");
		version.setText("版本号:" + getSoftVersion());
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Scans every installed package for the exact name com.cyvolio.mobilepay and returns its
	 * versionName; with no match, or a null or empty list, the result stays empty.
	 */
	private String getSoftVersion() {
		String version = "";
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		if (null != packages && packages.size() > 0) {
			for (PackageInfo packageInfo : packages) {
				if (packageInfo.packageName.equals("com.cyvolio.mobilepay")) {
					version = packageInfo.versionName;
					break;
				}
			}
		}
		return version;
	}

}
