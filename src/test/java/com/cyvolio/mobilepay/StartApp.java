/*
 * Starts a PayCenterServer, boots LoginActivity under Robolectric and prints the activity and
 * application class names, then every visible TextView in the window with its text and its hint in
 * brackets. print walks the view tree depth first, so lines follow layout order; main runs the
 * class through JUnitCore and exits 0 only when it passes.
 */
package com.cyvolio.mobilepay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.mobilepay.activitys.LoginActivity;
import com.cyvolio.mobilepay.server.PayCenterServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the app from its launcher activity, against the pay-center stand-in; prints the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		new PayCenterServer().start();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getApplication().getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Visibility is checked only for printing, so the children of a hidden group are still
		// visited; an EditText is a TextView too and prints with its hint.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}
}
