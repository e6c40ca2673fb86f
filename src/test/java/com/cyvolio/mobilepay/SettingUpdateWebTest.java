/*
 * Drives the settings screen, its update check and the web payment page through Robolectric
 * against the shared PayCenterServer. setUp reuses the one server per JVM, signs a member in only
 * when none is, then builds SettingActivity. The helpers click a row or button, run the main
 * looper until a toast or dialog appears, and inspect the screen that was started. The update
 * tests change the server's update answer and failure flag between steps, so each step depends on
 * the state the step before left.
 */
package com.cyvolio.mobilepay;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.cyvolio.mobilepay.activitys.*;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.service.LoginManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.Arrays;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingUpdateWebTest {

	private PayCenterServer server;
	private SettingActivity setting;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// LoginManager is a singleton that outlives a test, so an earlier test's member may still
		// be signed in; then no new sign-in is made.
		if (!LoginManager.getInstance().isLogined()) {
			TestSupport.signIn("bob");
		}
		setting = Robolectric.setupActivity(SettingActivity.class);
	}

	/**
	 * Clicks a settings row, takes the intent it started for the given screen class through
	 * HomeActivityTest.next, builds that screen from the intent and returns the text of the view
	 * with the given id.
	 */
	private String open(int row, Class<? extends Activity> screen, int id) {
		setting.findViewById(row).performClick();
		Intent intent = HomeActivityTest.next(setting, screen);
		return text(Robolectric.buildActivity(screen, intent).setup().get(), id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingRowsOpenHelpAndAbout() {
		assertEquals(setting.getString(R.string.help_info), open(R.id.setting_help, HelpActivity.class, R.id.textView));
		assertEquals("版本号:1.0.0", open(R.id.setting_about, AboutActivity.class, R.id.version));
	}

	/**
	 * With a toast text, waits until that exact text is the latest toast; with null, waits until
	 * the latest dialog differs from the one shown before the click, so a dialog left by an
	 * earlier check does not end the wait. Either way the latest dialog is returned.
	 */
	private AlertDialog check(String toast) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		setting.findViewById(R.id.setting_update).performClick();
		TestSupport.waitFor(() -> toast != null ? toast.equals(TestSupport.lastToast())
				: ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper lets the work posted by the button's handler run before the
		// caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void updateCheckAnswersSameUnreachableAndNewer() throws Exception {
		// The same version the About screen shows answers with the up-to-date toast, a failing
		// update file with the fetch-failed toast, and 1.1.0 with a dialog.
		server.setUpdate("1.0.0", Arrays.asList("x"), new byte[0]);
		check("当前已是最新版本");
		server.setFailing("/update/update.xml", true);
		check("升级信息获取失败");
		server.setFailing("/update/update.xml", false);
		server.setUpdate("1.1.0", Arrays.asList("修复支付问题", "新增扫码"), new byte[0]);
		AlertDialog dialog = check(null);
		assertEquals("新增扫码", ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).getText().toString());
		click(dialog, BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateDownloadsAndInstallsOnlyAnArchiveOfThisPackage() throws Exception {
		// Storage is reported mounted and given 1000 blocks of each kind, so the storage the
		// download reads is present and not empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		byte[] own = Files.readAllBytes(Paths.get("target/resources.ap_"));
		byte[] other = Files.readAllBytes(Paths.get("src/test/resources/other-package.apk"));
		// Three payloads: the app's own resource archive, an APK of another package and plain
		// bytes; each is saved byte for byte, but an install intent is expected only for the
		// first.
		for (byte[] apk : new byte[][] { own, other, "no apk".getBytes() }) {
			server.setUpdate("1.1.0", Arrays.asList("x"), apk);
			click(check(null), BUTTON_POSITIVE);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog closes when the download ends; its text must read 100% even for
			// the bytes that are no APK.
			TestSupport.waitFor(() -> !progress.isShowing());
			assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
			File saved = new File(AppConfig.APK_SAVE_DIR, "app.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			Intent install = shadowOf(setting).getNextStartedActivity();
			assertEquals(apk == own, install != null);
			if (install != null) {
				assertEquals("file://" + saved.getPath(), install.getDataString());
				assertEquals("application/vnd.android.package-archive", install.getType());
			}
		}
	}

	/**
	 * Builds WebPayActivity through its whole lifecycle with the address in the "html" extra and
	 * the title in "name".
	 */
	private static WebPayActivity web(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPayActivity.class);
		return Robolectric.buildActivity(WebPayActivity.class, intent.putExtra("html", url).putExtra("name", "活动"))
				.setup().get();
	}

	private static void back(Activity page) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The shadow WebView keeps no history and calls no client by itself; pushing the last loaded
	 * address and firing the success callbacks plays the engine finishing a load.
	 */
	private static void engineLoads(ShadowWebView shadow) {
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shadow.performSuccessfulPageLoadClientCallbacks();
	}

	@Test
	public void webPayLoadsWebAddressesOnlyAndGoesBackInHistory() {
		String start = server.baseUrl() + "/wappay.do";
		WebPayActivity page = web(start);
		assertEquals("活动", text(page, R.id.title_text));
		WebView view = (WebView) page.findViewById(R.id.web_view);
		ShadowWebView shadow = shadowOf(view);
		engineLoads(shadow);
		// A link inside the page goes through the client; after the next engine load there are two
		// history entries, so the first back returns to the start page and only the second
		// finishes the activity.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + "/wappay.do?orderid=2");
		engineLoads(shadow);
		back(page);
		assertEquals(start, view.getUrl());
		assertFalse(page.isFinishing());
		back(page);
		assertTrue(page.isFinishing());
		// Script, file, scheme-less and null addresses each make the page finish right after
		// setup.
		for (String url : new String[] { "javascript:alert(1)", "file:///sdcard/pay.html", "pay.example/a", null }) {
			assertTrue(url, web(url).isFinishing());
		}
	}
}
