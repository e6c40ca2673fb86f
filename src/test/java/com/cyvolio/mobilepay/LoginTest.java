/*
 * Tests sign-in from the login screen to HomeActivity. On success the app stores encoded
 * credentials, writes banners to a cache file and loads VIP and product info into AppConfig. start
 * keeps the latest controller for tearDown to destroy, and tests that open another screen destroy
 * the first one themselves. Engine results are fed straight into DownloadEngine's callback, and
 * the /login.cs and /install.cs statistics are read back from the server's logged parameters.
 */
package com.cyvolio.mobilepay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyvolio.mobilepay.activitys.HomeActivity;
import com.cyvolio.mobilepay.activitys.LoginActivity;
import com.cyvolio.mobilepay.api.PayApiClient;
import com.cyvolio.mobilepay.model.OrderListInfo;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.service.DownloadEngine;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.utils.EncodeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private PayCenterServer server;
	private ActivityController<LoginActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private LoginActivity start() {
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		return controller.get();
	}

	private static EditText edit(LoginActivity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static SharedPrefsHelper prefs() {
		return SharedPrefsHelper.create(RuntimeEnvironment.getApplication());
	}

	/**
	 * Waits for LoginActivity to finish, then checks that it started HomeActivity and that
	 * LoginManager holds the given user.
	 */
	private static void assertOpensHome(LoginActivity a, String name) throws Exception {
		TestSupport.waitFor(a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(name, LoginManager.getInstance().getMemberInfo()._username);
	}

	@Test
	public void signsInFromLoginScreenToHome() throws Exception {
		server.user("alice").vipType = 2;
		server.user("alice").vipExpire = "20991231";
		server.setProducts(new PayCenterServer.Product("000009001", "测试会员", "800", "8000"));
		server.setBanners(new PayCenterServer.Banner(1, "/img/a.png", "http://a.example/", "春季活动"));
		// Cleared so the wait below proves that this sign-in reloaded the VIP and product info.
		AppConfig.vipInfo = null;
		AppConfig.productInfo = null;
		LoginActivity activity = start();
		edit(activity, R.id.username_edit).setText("alice");
		edit(activity, R.id.password_edit).setText("secret1");
		activity.findViewById(R.id.login_btn).performClick();

		assertOpensHome(activity, "alice");
		assertEquals("登录成功", TestSupport.lastToast());
		// Banners are cached as a serialized OrderListInfo, with each banner's title stored in an
		// order's status field.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(CommonUtils.getBannerCacheFile()));
		assertEquals("春季活动", ((OrderListInfo) in.readObject()).getOrders().get(0).getStatus());
		in.close();
		// Credentials are saved encoded with EncodeUtil, not as typed.
		assertEquals(EncodeUtil.encode("alice"), prefs().getString("user_name", null));
		assertEquals(EncodeUtil.encode("secret1"), prefs().getString("password", null));
		TestSupport.waitFor(() -> AppConfig.vipInfo != null && AppConfig.productInfo != null);
		assertEquals("20991231", AppConfig.vipInfo.getEndTime());
		assertEquals(2, AppConfig.vipInfo.getType());
		assertEquals("测试会员", AppConfig.productInfo.products.get(0).title);
		// The login statistics report can arrive after home opens. Any logged /login.cs entry with
		// the user in u11, u10 of 0 and the login tag in u counts.
		TestSupport.waitFor(() -> {
			for (Map<String, String> p : server.params("/login.cs")) {
				if ("alice".equals(p.get("u11")) && "0".equals(p.get("u10"))
						&& "xl_mobilepay_dl".equals(p.get("u"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void refusesWithoutPasswordOrNetwork() throws Exception {
		LoginActivity activity = start();
		edit(activity, R.id.username_edit).setText("carol");
		// Only the name is set, so the empty-field prompt appears before any network check.
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals("请输入您的星云帐号及密码", TestSupport.lastToast());
		edit(activity, R.id.password_edit).setText("pw");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the click toasts and never signs in. Idling the looper lets
		// queued work run before the test asserts that nothing started.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals("当前无可以用的网络", TestSupport.lastToast());
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void engineFailuresShowTheirMessages() throws Exception {
		LoginActivity activity = start();
		// Each row gives the first two callback arguments and the toast expected after the main
		// looper runs. None of them signs the user in.
		Object[][] cases = { { 1, -1, "登录失败,网络连接超时" }, { 1, 2, "帐号不存在" },
				{ 1, 3, "帐号或密码错误,请重新输入" }, { 1, 0x6BE, "无网络连接,登录失败" }, { 1, 7, "帐号被锁定" },
				{ 1, 99, "服务器忙,请稍后重试" }, { 2, -106, "正在自动登陆" }, { 2, 5, "登录失败,请稍后重试" } };
		for (Object[] c : cases) {
			DownloadEngine.getInstance().jniCall_loginCallBack((Integer) c[0], (Integer) c[1], 0);
			shadowOf(getMainLooper()).idle();
			assertEquals(c[2], TestSupport.lastToast());
		}
		assertFalse(LoginManager.getInstance().isLogined());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rememberedAccountSignsInByItselfAndUncheckingForgetsPassword() throws Exception {
		// A saved name and password, with auto_login left unset, make the screen sign in by itself
		// on start.
		prefs().putString("user_name", EncodeUtil.encode("dave"));
		prefs().putString("password", EncodeUtil.encode("pw4"));
		assertOpensHome(start(), "dave");
		controller.destroy();

		// With auto_login false, the saved values only fill the fields. Unchecking save-password
		// removes the stored password at once.
		prefs().putBoolean("auto_login", false);
		LoginActivity second = start();
		assertEquals("dave", edit(second, R.id.username_edit).getText().toString());
		assertEquals("pw4", edit(second, R.id.password_edit).getText().toString());
		second.findViewById(R.id.checkBoxSavePsw).performClick();
		assertNull(prefs().getString("password", null));
		controller.destroy();

		// The third screen shows the name with an empty password and stays open after idling, so
		// no sign-in ran.
		LoginActivity third = start();
		assertEquals("dave", edit(third, R.id.username_edit).getText().toString());
		assertEquals("", edit(third, R.id.password_edit).getText().toString());
		shadowOf(getMainLooper()).idle();
		assertFalse(third.isFinishing());
	}

	@Test
	public void installReportCarriesStatistics() throws Exception {
		// The argument 1 comes back as u10 and the app version as u1. u2 to u8 only need to be
		// present.
		PayApiClient.getInstance().requestInstall(1);
		TestSupport.waitFor(() -> !server.params("/install.cs").isEmpty());
		Map<String, String> p = server.params("/install.cs").get(0);
		assertEquals("xl_mobilepay_install", p.get("u"));
		assertEquals("1.0.0", p.get("u1"));
		assertEquals("0x10600001", p.get("u9"));
		assertEquals("1", p.get("u10"));
		for (int i = 2; i < 9; i++) {
			assertTrue(p.containsKey("u" + i));
		}
	}
}
