package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.update.UpdateManager;

/**
 * Settings: rows for help, about and a check for a newer version.
 */
public class SettingActivity extends Activity {

	private TextView title_text;
	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("设置");
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(listener);
		findViewById(R.id.setting_help).setOnClickListener(listener);
		findViewById(R.id.setting_about).setOnClickListener(listener);
		findViewById(R.id.setting_update).setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.setting_help) {
				startActivity(new Intent(SettingActivity.this, HelpActivity.class));
			} else if (v.getId() == R.id.setting_about) {
				startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			} else if (v.getId() == R.id.setting_update) {
				UpdateManager.getInstance(SettingActivity.this).checkUpdate(true);
			} else {
				finish();
			}
		}
	};
}
