/*
 * Exercises the membership product list, the pay screen and the renewal paths against a
 * PayCenterServer whose products, failures and user records each test sets up. setUp clears the
 * cached AppConfig product, VIP and pay-password values and signs in user biz, so every test
 * begins with an empty cache and the app must ask the server again. Activities are opened through
 * start, which records their controllers so tearDown can close them. Server replies arrive
 * asynchronously, so tests poll with TestSupport.waitFor on requests the server has logged or on
 * the last toast.
 */
package com.cyvolio.mobilepay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.mobilepay.activitys.AccountActivity;
import com.cyvolio.mobilepay.activitys.BusinessActivity;
import com.cyvolio.mobilepay.activitys.CameraActivity;
import com.cyvolio.mobilepay.activitys.HomeActivity;
import com.cyvolio.mobilepay.activitys.PayActivity;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.views.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusinessPayTest {

	private PayCenterServer server;
	/**
	 * Controllers of every activity opened by start during one test. tearDown walks this list so
	 * that no activity outlives its test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// Both endpoints are reset to succeed, so a failure flag set by another test on this
		// server does not carry over.
		server.setFailing("/getProductInfo.do", false);
		server.setFailing("/getVipInfo.do", false);
		// Product 0 costs 1000 a month and product 1 costs 1500 a month and 15000 a year. The
		// tests below rely on this order and these prices.
		server.setProducts(new PayCenterServer.Product("000001053", "闪电会员", "1000", "10000"),
				new PayCenterServer.Product("000001002", "白金会员", "1500", "15000"));
		// Clearing these makes BusinessActivity and AccountActivity fetch afresh instead of
		// reusing earlier results. With hasPayPassword false, points payment starts at the
		// missing-password branch.
		AppConfig.productInfo = null;
		AppConfig.vipInfo = null;
		AppConfig.hasPayPassword = false;
		TestSupport.signIn("biz");
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			// Each activity goes through pause, stop and destroy in lifecycle order before the
			// next test runs.
			c.pause().stop().destroy();
		}
	}

	/**
	 * Builds and fully sets up the activity with the given intent, which may be null, and records
	 * its controller for tearDown.
	 */
	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/**
	 * Supplies the extras PayActivity reads: tab title, tab type, product id, monthly price and
	 * yearly price, all as strings.
	 */
	private Intent payIntent(String id, String price, String yprice) {
		return new Intent().putExtra("pay_tab_type_title", "白金会员").putExtra("pay_tab_type", "云帆业务")
				.putExtra("businessId", id).putExtra("price", price).putExtra("yprice", yprice);
	}

	/**
	 * The two overloads read a TextView from either an activity or a single list row.
	 */
	private static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	private static TextView text(android.view.View v, int id) {
		return (TextView) v.findViewById(id);
	}

	/**
	 * Blocks until the server has logged at least n requests to path. Callers pass a count taken
	 * before the action plus one, so an older request is never mistaken for the new one.
	 */
	private static void waitRequest(final PayCenterServer s, final String path, final int n) throws Exception {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return s.params(path).size() >= n;
			}
		});
	}

	/**
	 * Blocks until the most recent toast equals text. This is for messages posted after a
	 * background request completes.
	 */
	private static void waitToast(final String text) throws Exception {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return text.equals(TestSupport.lastToast());
			}
		});
	}

	@Test
	public void listRequestedShowsRowsAndOpensPayForTheRow() throws Exception {
		final BusinessActivity a = start(BusinessActivity.class, null);
		// Both rows must be laid out before they are read. Row 1 shows the second product, with
		// 1500 divided by 100 displayed as 15.0 per month.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				ListView l = (ListView) a.findViewById(R.id.business_list);
				return l.getAdapter() != null && l.getChildCount() == 2;
			}
		});
		ListView list = (ListView) a.findViewById(R.id.business_list);
		assertEquals("白金会员", text(list.getChildAt(1), R.id.b_name).getText().toString());
		assertEquals("15.0元/月", text(list.getChildAt(1), R.id.b_price).getText().toString());
		final ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.b_icon);
		// The row icon starts as the avatar placeholder, so a change of drawable means the product
		// image has finished loading.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.avatar;
			}
		});
		// The click on row 1 must pass that row's id, prices and title to PayActivity unchanged.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("000001002", pay.getStringExtra("businessId"));
		assertEquals("1500", pay.getStringExtra("price"));
		assertEquals("15000", pay.getStringExtra("yprice"));
		assertEquals("白金会员", pay.getStringExtra("pay_tab_type_title"));
		// a second opening uses AppConfig.productInfo without a request
		int asked = server.params("/getProductInfo.do").size();
		ListView again = (ListView) start(BusinessActivity.class, null).findViewById(R.id.business_list);
		// The new list is filled at once with 2 rows. The request count still equals the one taken
		// beforehand, which shows no fetch was made.
		assertEquals(2, again.getAdapter().getCount());
		assertEquals(asked, server.params("/getProductInfo.do").size());
	}

	@Test
	public void listFailureToastsAndMonthlyByPhoneGetsTheNotice() throws Exception {
		// While the product request fails, the list screen toasts a load failure and never sets an
		// adapter.
		server.setFailing("/getProductInfo.do", true);
		ListView list = (ListView) start(BusinessActivity.class, null).findViewById(R.id.business_list);
		waitToast("数据加载失败");
		assertNull(list.getAdapter());
		server.setFailing("/getProductInfo.do", false);
		// payByPhone 1 marks the member as paying monthly by phone. Opening AccountActivity
		// reloads both VIP and product info into AppConfig before the list is opened again.
		server.user("biz").payByPhone = 1;
		start(AccountActivity.class, null);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return AppConfig.vipInfo != null && AppConfig.productInfo != null;
			}
		});
		BusinessActivity a = start(BusinessActivity.class, null);
		list = (ListView) a.findViewById(R.id.business_list);
		// For such a member a row click starts no activity. It shows an alert instead, saying the
		// member cannot buy another membership.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您已是手机包月会员，不能继续购买会员", shadowOf(notice).getMessage().toString());
	}

	@Test
	public void bankPayVerifiesTheOrderThenOffersPayTypesAndRemembersMonths() throws Exception {
		PayActivity a = start(PayActivity.class, payIntent("000001002", "1500", "15000"));
		assertEquals("biz", text(a, R.id.business_pay_account).getText().toString());
		// 3 months at 1500 gives 3 × 1500 / 100 = 45.0 in the total field.
		text(a, R.id.business_pay_number_edit).setText("3");
		assertEquals("45.0", text(a, R.id.business_pay_money_text).getText().toString());
		// The request count before paying, so the new order is the logged entry at index n.
		int n = server.params("/paybiz.do").size();
		a.findViewById(R.id.pay_button).performClick();
		// A LoadingDialog shows right after the click while the order is checked with the server.
		// Once the pay-type alert appears, the loading dialog is gone.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(types.isShowing() && !loading.isShowing());
		// Confirming submits the order. Its bizno, month and orderid must match the product, the 3
		// months entered and the id the server last issued.
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRequest(server, "/paybiz.do", n + 1);
		Map<String, String> order = server.params("/paybiz.do").get(n);
		assertEquals("000001002", order.get("bizno"));
		assertEquals("3", order.get("month"));
		assertEquals(server.lastOrderId(), order.get("orderid"));
		// months are kept per product
		assertEquals("3", text(start(PayActivity.class, payIntent("000001002", "1500", "15000")),
				R.id.business_pay_number_edit).getText().toString());
		// A different product opened afterwards starts with an empty month field, so the
		// remembered value belongs to businessId 000001002.
		assertEquals("", text(start(PayActivity.class, payIntent("000001053", "1000", "10000")),
				R.id.business_pay_number_edit).getText().toString());
	}

	@Test
	public void monthsAreClampedAndTheYearCostsYprice() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // totals read the same with a decimal comma
		// A yprice of 14000 differs from 12 × 1500, so the 12-month total shows 140.0 instead of
		// 180.0.
		PayActivity a = start(PayActivity.class, payIntent("000001002", "1500", "14000"));
		TextView months = text(a, R.id.business_pay_number_edit);
		TextView total = text(a, R.id.business_pay_money_text);
		// 13 is clamped to the maximum of 12 with a toast, and the total switches to the yearly
		// price.
		months.setText("13");
		assertEquals("12", months.getText().toString());
		assertEquals("最多可充值12个月", TestSupport.lastToast());
		assertEquals("140.0", total.getText().toString());
		// 0 is raised to the minimum of 1 with a toast, and 1 × 1500 / 100 gives 15.0.
		months.setText("0");
		assertEquals("1", months.getText().toString());
		assertEquals("最少充值一个月", TestSupport.lastToast());
		assertEquals("15.0", total.getText().toString());
		// 11 months stays on the monthly price: 11 × 1500 / 100 = 165.0, which is more than the
		// 140.0 a full year costs.
		months.setText("11");
		assertEquals("165.0", total.getText().toString());
		// Clearing the field empties the total, and paying then stops at the empty-amount check.
		months.setText("");
		assertEquals("", total.getText().toString());
		a.findViewById(R.id.pay_button).performClick();
		assertEquals("充值数额不能为空", TestSupport.lastToast());
		// Restores the default so later tests format numbers in the original locale.
		Locale.setDefault(locale);
	}

	@Test
	public void pointsPayChecksThePasswordThenReportsA1() throws Exception {
		PayActivity a = start(PayActivity.class, payIntent("000001002", "1500", "15000"));
		((LinearLayout) a.findViewById(R.id.pay_tabs)).getChildAt(1).performClick();
		text(a, R.id.business_pay_number_edit).setText("2");
		// AppConfig.hasPayPassword is still false from setUp, so this attempt ends with a toast
		// telling the user to set a pay password.
		a.findViewById(R.id.pay_button).performClick();
		waitToast("请至pay.example设置您的支付密码");
		server.user("biz").hasPayPassword = true;
		// Opening HomeActivity runs the pay-password check against the server, and the test waits
		// until AppConfig.hasPayPassword turns true.
		start(HomeActivity.class, null);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return AppConfig.hasPayPassword;
			}
		});
		// The password field is validated next, first for being empty and then for having fewer
		// than 6 characters.
		a.findViewById(R.id.pay_button).performClick();
		assertEquals("支付密码不能为空", TestSupport.lastToast());
		text(a, R.id.business_pay_pwd_edit).setText("12345");
		a.findViewById(R.id.pay_button).performClick();
		assertEquals("支付密码不能少于6个字符", TestSupport.lastToast());
		// A 6-character password passes. The server has not yet been told to accept A1, so the
		// payment fails, and the report carries paytype A1, 2 months, the product, autopay 1 and
		// the password in other1.
		text(a, R.id.business_pay_pwd_edit).setText("123456");
		a.findViewById(R.id.pay_button).performClick();
		waitToast("雷点支付未成功");
		Map<String, String> report = server.params("/report.do").get(0);
		assertEquals("A1", report.get("paytype"));
		assertEquals("2", report.get("month"));
		assertEquals("000001002", report.get("bizno"));
		assertEquals("1", report.get("autopay"));
		assertEquals("123456", report.get("other1"));
		// Clicking the auto-pay box unchecks it, so the next report sends autopay 0. server.accept
		// makes this attempt succeed.
		a.findViewById(R.id.pay_money_auto_checkbox).performClick();
		server.accept("A1", true);
		a.findViewById(R.id.pay_button).performClick();
		waitToast("支付成功");
		assertEquals("0", server.params("/report.do").get(1).get("autopay"));
	}

	@Test
	public void renewOpensPayForTheMembersProduct() throws Exception {
		// With the VIP request failing, products still load. Renewal then has no member type to
		// match and toasts a product-info failure.
		server.setFailing("/getVipInfo.do", true);
		final AccountActivity noVip = start(AccountActivity.class, null);
		waitToast("数据加载失败");
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return AppConfig.productInfo != null;
			}
		});
		noVip.findViewById(R.id.continu_fee_btn).performClick();
		assertEquals("获取闪电会员产品信息失败", TestSupport.lastToast());
		server.setFailing("/getVipInfo.do", false);
		// vipType 2 maps renewal to product 000001002 with yearly price 15000, and PayActivity
		// titles itself with that product's name.
		server.user("biz").vipType = 2;
		final AccountActivity account = start(AccountActivity.class, null);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return AppConfig.vipInfo != null && AppConfig.productInfo != null;
			}
		});
		account.findViewById(R.id.continu_fee_btn).performClick();
		Intent pay = shadowOf(account).getNextStartedActivity();
		assertEquals("000001002", pay.getStringExtra("businessId"));
		assertEquals("15000", pay.getStringExtra("yprice"));
		PayActivity p = start(PayActivity.class, pay);
		assertEquals("白金会员", text(p, R.id.title_text).getText().toString());
		// vipType 1 maps to 000001053. The wait checks for the refreshed type because
		// AppConfig.vipInfo holds the previous one until the new reply arrives.
		server.user("biz").vipType = 1;
		final AccountActivity again = start(AccountActivity.class, null);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return AppConfig.vipInfo.getType() == 1;
			}
		});
		again.findViewById(R.id.continu_fee_btn).performClick();
		assertEquals("000001053", shadowOf(again).getNextStartedActivity().getStringExtra("businessId"));
		// MediaPlayer gets stub media info, a duration of 100 with no preparation delay, so
		// CameraActivity can be set up. Its right title image opens PayActivity for 000001002 at
		// 1500 even though the member type is now 1.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		CameraActivity camera = start(CameraActivity.class, null);
		camera.findViewById(R.id.title_right_image).performClick();
		pay = shadowOf(camera).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("000001002", pay.getStringExtra("businessId"));
		assertEquals("1500", pay.getStringExtra("price"));
	}
}
