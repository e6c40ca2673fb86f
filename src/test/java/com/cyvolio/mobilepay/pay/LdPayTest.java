/*
 * Drives the top-up screen PayActivity through its three channel tabs against the PayCenterServer:
 * bank or web payment, a one-card channel and phone recharge cards. Because the server is shared
 * and keeps every earlier request, each test notes how many requests a path had before acting and
 * waits for exactly one more, then checks the last parameter map. pay resets the dialog shadow
 * before clicking, so a null latest dialog means the click opened none, and returns the latest
 * toast, which covers checks answered on the main thread during the click. tearDown destroys the
 * activity after every test.
 */
package com.cyvolio.mobilepay.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.TestSupport;
import com.cyvolio.mobilepay.activitys.PayActivity;
import com.cyvolio.mobilepay.activitys.WebPayActivity;
import com.cyvolio.mobilepay.parser.ParamEncryptor;
import com.cyvolio.mobilepay.server.PayCenterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LdPayTest {

	private PayCenterServer server;
	private ActivityController<PayActivity> controller;
	private PayActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.signIn("ldpay");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
		intent.putExtra("pay_tab_type_title", "雷点充值");
		intent.putExtra("pay_tab_type", "雷点充值");
		controller = Robolectric.buildActivity(PayActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void tab(int i) {
		((ViewGroup) activity.findViewById(R.id.pay_tabs)).getChildAt(i).performClick();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void click(int group, int i) {
		((ViewGroup) activity.findViewById(group)).getChildAt(i).performClick();
	}

	private String pay() {
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.pay_button).performClick();
		return TestSupport.lastToast();
	}

	private String card(String number, String password) {
		type(R.id.ld_pay_number, number);
		type(R.id.ld_pay_passwd, password);
		return pay();
	}

	/**
	 * count is absolute, so callers pass the size before the action plus one; requiring equality
	 * rather than at least makes an extra request time out instead of passing.
	 */
	private Map<String, String> awaitLast(final String path, final int count) throws Exception {
		TestSupport.waitFor(() -> server.params(path).size() == count);
		return server.params(path).get(count - 1);
	}

	/**
	 * Gives the first n characters of a 25-character digit string, for example chars(16) =
	 * "1234567890123456"; n above 25 throws StringIndexOutOfBoundsException.
	 */
	private static String chars(int n) {
		return "1234567890123456789012345".substring(0, n);
	}

	@Test
	public void bankChannelSecurePayAndWapPay() throws Exception {
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.pay_tabs);
		assertEquals(3, tabs.getChildCount());
		assertEquals("手机充值卡", ((TextView) tabs.getChildAt(2)).getText().toString());
		int orders = server.params("/getOrderId.do").size();
		type(R.id.ld_pay_web, "50");
		pay();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm button makes the app fetch an order id and then post paybiz; one more
		// getOrderId request shows exactly one order was made for it.
		Map<String, String> p = awaitLast("/paybiz.do", server.params("/paybiz.do").size() + 1);
		assertEquals(orders + 1, server.params("/getOrderId.do").size());
		assertEquals(server.lastOrderId(), p.get("orderid"));
		assertEquals("N1", p.get("paytype"));
		assertEquals("50", p.get("month"));
		assertEquals("000001027", p.get("bizno"));
		// A condition that is already true idles the main looper once, delivering pending work, so
		// a null toast means the bank payment showed none.
		TestSupport.waitFor(() -> true);
		assertNull(TestSupport.lastToast());

		pay();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second radio button takes the web path: the report carries paytype N2 and
		// WebPayActivity opens at the server's wappay address for the new order.
		dialog.findViewById(R.id.radiobutton2).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPayActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/wappay.do?orderid=" + server.lastOrderId(), web.getStringExtra("html"));
		assertEquals("N2", server.params("/report.do").get(server.params("/report.do").size() - 1).get("paytype"));
	}

	@Test
	public void oneCardChannelReportsAndShowsTheAnswer() throws Exception {
		tab(1);
		int n = server.params("/report.do").size();
		// A 16-character number and password pass the one-card length checks; unlike the
		// phone-card channel, the password is sent as typed in other1.
		card(chars(16), "abcdefghijklmnop");
		Map<String, String> p = awaitLast("/report.do", n + 1);
		assertEquals("S", p.get("paytype"));
		assertEquals(chars(16), p.get("bankno"));
		assertEquals("abcdefghijklmnop", p.get("other1"));
		assertEquals(server.lastOrderId(), p.get("orderid"));
		TestSupport.waitFor(() -> "一卡通支付未成功，请核对卡号和密码".equals(TestSupport.lastToast()));
	}

	@Test
	public void phoneCardChannelSavesTheOrderAndRefusesARepeat() throws Exception {
		tab(2);
		click(R.id.ld_bottom_type, 3);
		int n = server.params("/report.do").size();
		// The default operator accepts a 17-digit number and an 18-digit password, so this card
		// passes the length checks and the face-value tip dialog comes first.
		card(chars(17), chars(18));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("充值卡不支持分次充值，卡实际面值必须和您所选的面值一致", shadowOf(tip).getMessage().toString());
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Map<String, String> p = awaitLast("/report.do", n + 1);
		assertEquals("J2", p.get("paytype"));
		assertEquals(chars(17), p.get("bankno"));
		// The card password goes through ParamEncryptor, so the same input is encrypted here to
		// compare with other1.
		assertEquals(ParamEncryptor.encrypt(chars(18), "changeme"), p.get("other1"));
		assertEquals("50", p.get("other2"));
		assertEquals("1", p.get("other3"));
		TestSupport.waitFor(() -> "充值卡已提交，请稍后查看充值结果".equals(TestSupport.lastToast()));
		String orderId = server.lastOrderId();
		// The submitted order is saved as id*50*0 and the message service is started, which is how
		// the order reaches the polling MessageServiceTest covers.
		assertEquals(orderId + "*50*0", activity.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE)
				.getString("save_orders", null));
		assertEquals("com.cyvolio.mobilepay.messageservice", shadowOf(activity).getNextStartedService().getAction());

		// While the order is pending, a second pay is refused by toast: no dialog, no new report
		// and no new order id.
		assertEquals("支付请求处理中，请勿重复操作", pay());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.waitFor(() -> true);
		assertEquals(n + 1, server.params("/report.do").size());
		assertEquals(orderId, server.lastOrderId());
	}

	@Test
	public void amountAndCardChecksStopThePay() throws Exception {
		int orders = server.params("/getOrderId.do").size();
		// Empty and leading-zero amounts are refused on pay, while 0 and 201 are answered as the
		// text changes; 201 is also cut to 200 in the field.
		assertEquals("输入金额不能为空", pay());
		type(R.id.ld_pay_web, "05");
		assertEquals("输入金额不能以0开始", pay());
		type(R.id.ld_pay_web, "0");
		assertEquals("一次最少充值1个雷点", TestSupport.lastToast());
		type(R.id.ld_pay_web, "201");
		assertEquals("一次最多只能充值200个雷点", TestSupport.lastToast());
		assertEquals("200", ((EditText) activity.findViewById(R.id.ld_pay_web)).getText().toString());

		tab(1);
		// One-card checks: a 15-digit number is refused first, then a 17-character password.
		assertEquals("请输入正确长度的卡号", card(chars(15), chars(16)));
		assertEquals("请输入正确长度的密码", card(chars(16), chars(17)));

		tab(2);
		assertEquals("充值卡号不能为空", card("", chars(18)));
		assertEquals("充值密码不能为空", card(chars(17), ""));
		// The accepted lengths differ by operator in the middle group; for example a 17-digit
		// number passes for the first operator but is refused for the other two.
		assertEquals("请输入正确长度的移动充值卡卡号", card(chars(16), chars(18)));
		assertEquals("请输入正确长度的移动充值卡密码", card(chars(17), chars(17)));
		click(R.id.ld_middle_type, 1);
		assertEquals("请输入正确长度的联通充值卡卡号", card(chars(17), chars(19)));
		assertEquals("请输入正确长度的联通充值卡密码", card(chars(15), chars(18)));
		click(R.id.ld_middle_type, 2);
		assertEquals("请输入正确长度的电信充值卡卡号", card(chars(17), chars(18)));
		assertEquals("请输入正确长度的电信充值卡密码", card(chars(19), chars(19)));
		// None of the refused inputs opened a dialog or asked the server for an order id.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.waitFor(() -> true);
		assertEquals(orders, server.params("/getOrderId.do").size());
	}

	@Test
	public void failedOrderRequestAndNoNetwork() throws Exception {
		tab(1);
		// The flag is reset in finally because every later test shares this server.
		server.setFailing("/getOrderId.do", true);
		try {
			card(chars(16), chars(16));
			TestSupport.waitFor(() -> "获取数据失败,请稍后再试!".equals(TestSupport.lastToast()));
		} finally {
			server.setFailing("/getOrderId.do", false);
		}
		int orders = server.params("/getOrderId.do").size();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, pay answers by toast before any request, so the order-id count
		// does not change.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("当前网络不可用", pay());
		TestSupport.waitFor(() -> true);
		assertEquals(orders, server.params("/getOrderId.do").size());
	}
}
