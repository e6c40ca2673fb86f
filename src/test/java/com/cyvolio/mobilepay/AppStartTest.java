/*
 * Boots the app against the test pay-center server and checks that the running application is
 * MobilePayApplication. It then presses the login button with both fields empty and expects
 * LoginActivity to toast its prompt for an account and password.
 */
package com.cyvolio.mobilepay;

import android.widget.Button;

import com.cyvolio.mobilepay.activitys.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsAtLoginAndAsksForTheAccount() throws Exception {
		TestSupport.server();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MobilePayApplication);
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((Button) activity.findViewById(R.id.login_btn)).performClick();
		assertEquals("请输入您的星云帐号及密码", TestSupport.lastToast());
	}
}
