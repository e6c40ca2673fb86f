/*
 * Shows the help text from the help_info string resource under a title bar whose left image closes
 * the screen, after sending the user to login if they are not logged in.
 */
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

public class HelpActivity extends Activity {

	private TextView title_text, textView;
	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// Registering lets finishAllActivities close this screen; when the user is not logged in,
		// every registered activity, this one included, is finished and LoginActivity starts with
		// clear-top.
		MobilePayApplication.getInstance().addActivity(this);

		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("帮助");
		textView = (TextView) findViewById(R.id.textView);
		String text = getResources().getString(R.string.help_info);
		textView.setText(text);
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});
	}
}
