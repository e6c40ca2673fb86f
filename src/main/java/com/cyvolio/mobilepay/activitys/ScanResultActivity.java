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

/**
 * Shows the text a scan decoded, passed in the "result" extra.
 */
public class ScanResultActivity extends Activity {

	private TextView title_text, result_text;
	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);

		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("扫描结果");
		result_text = (TextView) findViewById(R.id.result_text);
		result_text.setText(getIntent().getStringExtra("result"));
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
