/*
 * Drives HomeActivity against the test server for user alice. It covers the header and grid links,
 * banners saved the way sign-in saves them, the pay-password and update checks, the start of the
 * order-polling service, exit by the back key, and the redirect to login when nobody is signed in.
 * setUp signs in only when LoginManager has no session, so a session can last across tests. next
 * pops the next started activity and checks its class, and extras compares string extras given as
 * key and value pairs.
 */
package com.cyvolio.mobilepay;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.*;
import android.widget.*;

import com.cyvolio.mobilepay.activitys.*;
import com.cyvolio.mobilepay.http.*;
import com.cyvolio.mobilepay.notify.MessageService;
import com.cyvolio.mobilepay.parser.*;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.server.PayCenterServer.Banner;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.views.BannerLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.cyvolio.mobilepay.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private PayCenterServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		server.setProducts(new PayCenterServer.Product("000001053", "闪电会员", "1000", "10000"));
		if (!LoginManager.getInstance().isLogined()) {
			TestSupport.signIn("alice");
		}
	}

	private static HomeActivity home() {
		return Robolectric.setupActivity(HomeActivity.class);
	}

	static Intent next(Activity a, Class<?> screen) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * pairs must alternate key and expected value. A null expected value asserts that the extra is
	 * absent.
	 */
	static void extras(Intent intent, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], intent.getStringExtra(pairs[i]));
		}
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void headerAndGridOpenScreens() {
		HomeActivity home = home();
		assertEquals("alice", SettingUpdateWebTest.text(home, R.id.username));
		home.findViewById(R.id.userinfo_title).performClick();
		next(home, AccountActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.mainGridView);
		Class<?>[] screens = { PayActivity.class, BusinessActivity.class, AccountActivity.class, CameraActivity.class };
		// The cells open pay, business list, account and camera in that order. The first cell also
		// passes the recharge tab type.
		for (int i = 0; i < screens.length; i++) {
			grid.getChildAt(i).findViewById(R.id.imageButton).performClick();
			Intent intent = next(home, screens[i]);
			if (i == 0) {
				extras(intent, "pay_tab_type", "雷点充值");
			}
		}
	}

	/** Saves the banner list as sign-in does, and leaves no product list cached. */
	private void saveBanners(Banner... banners) throws Exception {
		server.setBanners(banners);
		boolean[] saved = { false };
		// Requests the banner list and waits until the handler receives what 1000. That makes the
		// save finish before HomeActivity reads it.
		ApiClient.requestAndNotify(ApiUrls.BANNER_INFO_URL, "banner_update_info",
				new Handler(getMainLooper(), m -> saved[0] = m.what == 1000));
		waitFor(() -> saved[0]);
		AppConfig.productInfo = null;
	}

	@Test
	public void bannersSavedAtSignInFlipAndOpen() throws Exception {
		String page = server.baseUrl() + "/wappay.do";
		// A type-1 banner carries a page URL that opens in WebPayActivity. A type-2 banner carries
		// a businessId, optionally followed by a comma and a pay type.
		saveBanners(new Banner(1, "/img/a.png", page, "活动"), new Banner(2, "/img/b.png", "000001053,N1", "闪电"),
				new Banner(2, "/img/c.png", "000009999,N2", "雷点"), new Banner(2, "/img/d.png", "000008888", "无类型"));
		HomeActivity home = home();
		BannerLayout banner = (BannerLayout) home.findViewById(R.id.banner);
		banner.dispatchWindowVisibilityChanged(View.VISIBLE); // Robolectric keeps the window hidden
		// Waits for the first banner image to be decoded into a bitmap before clicking.
		waitFor(() -> ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		banner.performClick();
		extras(next(home, WebPayActivity.class), "html", page, "name", "活动");
		// Each click opens the banner now displayed. Idling the main looper for three seconds
		// flips to the next banner.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, banner.getDisplayedChild());
		banner.performClick();
		// productInfo was cleared, so this click first fetches the product list to find the yearly
		// price 10000 for 000001053. The intent therefore arrives later.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		extras(next(home, PayActivity.class), "pay_tab_type", "迅雷业务", "businessId", "000001053", "yprice", "10000", "paytype", "N1");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		banner.performClick();
		// 000009999 is not in the product list, yet it still opens PayActivity on the recharge
		// tab. A banner without a comma gives no paytype.
		extras(next(home, PayActivity.class), "pay_tab_type", "雷点充值", "businessId", "000009999", "paytype", "N2");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		banner.performClick();
		extras(next(home, PayActivity.class), "businessId", "000008888", "paytype", null);
	}

	@Test
	public void bannerAsksForProductsOnceWhenTheListIsEmpty() throws Exception {
		// With an empty product list, the click fetches once, finds nothing and starts no
		// activity. The sleep and the idle give any second request time to show up.
		server.setProducts();
		saveBanners(new Banner(2, "/img/b.png", "000001053,N1", "闪电"));
		HomeActivity home = home();
		int asked = server.params("/getProductInfo.do").size();
		home.findViewById(R.id.banner).performClick();
		waitFor(() -> AppConfig.productInfo != null);
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(asked + 1, server.params("/getProductInfo.do").size());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void payPasswordCheckSetsTheFlag() throws Exception {
		for (boolean has : new boolean[] { true, false }) {
			server.user("alice").hasPayPassword = has;
			// Each pass starts with the flag opposite to the server's value, so the wait ends only
			// after HomeActivity's check has written that value.
			AppConfig.hasPayPassword = !has;
			home();
			waitFor(() -> AppConfig.hasPayPassword == has);
		}
	}

	@Test
	public void silentUpdateCheckShowsDialogOnlyForAnotherVersion() throws Exception {
		// Version 1.0.0, the app's own, is checked without showing a dialog. Version 1.1.0 then
		// produces the single dialog counted below.
		server.setUpdate("1.0.0", Arrays.asList("x"), new byte[0]);
		int checks = server.params("/update/update.xml").size();
		home();
		waitFor(() -> server.params("/update/update.xml").size() > checks);
		server.setUpdate("1.1.0", Arrays.asList("x"), new byte[0]);
		home();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void savedOrdersStartTheMessageService() throws Exception {
		assertNull(shadowOf(home()).getNextStartedService());
		// Storing the value 1001*30*10 is what makes HomeActivity start the message service, which
		// the first opening did not do.
		SharedPrefsHelper.create(RuntimeEnvironment.getApplication()).putString("save_orders", "1001*30*10");
		Intent started = shadowOf(home()).getNextStartedService();
		assertEquals("com.cyvolio.mobilepay.messageservice", started.getAction());
		// a count past the tenth poll still waits between polls
		MessageService service = Robolectric.buildService(MessageService.class, started).create().get();
		Thread.sleep(1000);
		assertFalse(server.requests().contains("/queryOrder.do?onlyjson=1&orderid=1001"));
		service.onDestroy();
	}

	@Test
	public void backTwiceLogsOutAndEnds() throws Exception {
		HomeActivity home = home();
		// The first back press only toasts and keeps the activity open. The second finishes it,
		// and logout completes in the background.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		assertEquals("再按一次 退出程序", TestSupport.lastToast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
		waitFor(() -> !LoginManager.getInstance().isLogined());
	}

	@Test
	public void notSignedInStartsGoBackToLogin() throws Exception {
		LoginManager.getInstance().logout();
		waitFor(() -> !LoginManager.getInstance().isLogined());
		// Each screen built while signed out starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and
		// finishes itself. The html extra is given for WebPayActivity.
		for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, SettingActivity.class,
				HelpActivity.class, AboutActivity.class, WebPayActivity.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("html", server.baseUrl());
			Activity a = Robolectric.buildActivity(screen, intent).setup().get();
			assertTrue((next(a, LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(a.isFinishing());
		}
	}
}
