/*
 * Tests MessageService, which reads the orders saved under "save_orders" as id*amount*count
 * entries joined by underscores, queries the order status for each on a PollThread, notifies paid
 * or failed orders and stops itself when none is left. ShortPolls makes a round take 50 ms so
 * several fit into waitFor's ten seconds. Each test waits either for stopSelf or for a repeated
 * request, and calls onDestroy itself when the service is still running. The @After hook clears
 * the running flag of every live PollThread and joins it, so a thread from one test cannot write
 * saved orders during the next.
 */
package com.cyvolio.mobilepay.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.TestSupport;
import com.cyvolio.mobilepay.activitys.AccountListActivity;
import com.cyvolio.mobilepay.activitys.HomeActivity;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.server.PayCenterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service polls every 50 ms here (ShortPolls) instead of every 20 or 60 s; 9 is the tenth poll,
 * which waits a second so that a test can act on the first round before it ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageServiceTest.ShortPolls.class, instrumentedPackages = "com.cyvolio.mobilepay.notify")
public class MessageServiceTest {

	@Implements(MessageService.class)
	public static class ShortPolls extends ShadowService {
		@Implementation
		protected int getPollInterval(int retryCount) {
			return retryCount == 9 ? 1000 : 50;
		}
	}

	private PayCenterServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.signIn("noticeuser");
	}

	/** A destroyed service's thread still ends its round; it must not reach the next test's storage. */
	@After
	public void endPollThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MessageService.PollThread) {
				((MessageService.PollThread) t).running = false;
				t.join();
			}
		}
	}

	@Test
	public void homeStartsTheServiceWhichNotifiesTheUnpaidOrder() throws Exception {
		// No status is set for U1, so the server's default answer applies; the service is expected
		// to end it as a failed payment with notification 1000 and nothing left saved.
		save("U1*30*10");
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// HomeActivity starts the service by action; the service is built from that same intent.
		Intent started = shadowOf(home).getNextStartedService();
		assertEquals("com.cyvolio.mobilepay.messageservice", started.getAction());
		final MessageService service = Robolectric.buildService(MessageService.class, started).create().get();
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(server.requests().contains("/queryOrder.do?onlyjson=1&orderid=U1"));
		assertNull(saved());
		Notification n = notifications().getNotification(1000);
		assertEquals("支付失败", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("支付失败", n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens AccountListActivity with the int extra type 1.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AccountListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("type", 0));
	}

	@Test
	public void paidThenFailedOrderEachNotifyAndTheServiceStopsWhenNoneIsLeft() throws Exception {
		server.setOrderStatus("P2", 0, "支付成功");
		server.setOrderStatus("F2", 13, "充值卡余额不足");
		// Notification ids follow the saved order: P2, notified first, gets 1000 and F2 gets 1001;
		// the success text carries P2's amount 30, the failure text is the server's message.
		final MessageService service = start("P2*30*10_F2*50*10");
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertNull(saved());
		Notification paid = notifications().getNotification(1000);
		assertEquals("支付成功", paid.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("尊敬的用户，您的星点账户已成功充值30元。感谢您对星云会员的支持!",
				paid.extras.getString(Notification.EXTRA_TEXT));
		Notification failed = notifications().getNotification(1001);
		assertEquals("支付失败", failed.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("充值卡余额不足", failed.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void code16RemovesSilentlyAndAnOpenOrderKeepsPolling() throws Exception {
		server.setOrderStatus("S3", 16, "");
		server.setOrderStatus("K3", 5, "处理中");
		final MessageService service = start("S3*30*10_K3*50*10");
		// K3 keeps the open status 5, so a later index than its first request proves a second
		// round ran, by which time S3 (code 16) is gone without a notification.
		TestSupport.waitFor(() -> server.requests().lastIndexOf("/queryOrder.do?onlyjson=1&orderid=K3")
				> server.requests().indexOf("/queryOrder.do?onlyjson=1&orderid=K3"));
		assertEquals("K3*50*10", saved());
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The service never stopped itself, so onDestroy is called directly to end it.
		service.onDestroy();
	}

	@Test
	public void tenthPollFailsAnyOpenStatusAndDestroyWritesTheCountBack() throws Exception {
		server.setOrderStatus("T4", 5, "处理中");
		server.setOrderStatus("T4paid", 0, "支付成功");
		server.setOrderStatus("T4fail", 13, "卡号错误");
		server.setOrderStatus("T4gone", 16, "");
		final MessageService service = start("T4*30*9_V4*50*0");
		// requestOrderStatus is called directly: once T4's round reaches the tenth, its open
		// status 5 comes back as code 13 with the failure text; a paid status stays 0, a failure
		// keeps the server's message and code 16 also comes back as 13.
		TestSupport.waitFor(() -> service.requestOrderStatus(url("T4")).code == 13);
		assertEquals("支付失败", service.requestOrderStatus(url("T4")).data);
		assertEquals(0, service.requestOrderStatus(url("T4paid")).code);
		assertEquals("卡号错误", service.requestOrderStatus(url("T4fail")).data);
		assertEquals(13, service.requestOrderStatus(url("T4gone")).code);
		service.onDestroy();
		// onDestroy writes the remaining entries back with their counts; V4 now comes before T4,
		// so the saved order is not kept.
		assertEquals("V4*50*0_T4*30*9", saved());
	}

	@Test
	public void withNoSavedOrderThePollsGoOnPastTheTenth() throws Exception {
		final MessageService service = Robolectric.buildService(MessageService.class,
				new Intent("com.cyvolio.mobilepay.messageservice")).create().get();
		// With nothing saved, the service queries with an empty order id and has no entry to
		// count, so it keeps polling past ten requests without notifying.
		TestSupport.waitFor(() -> server.requests().stream()
				.filter(r -> r.equals("/queryOrder.do?onlyjson=1&orderid=")).count() > 10);
		assertTrue(notifications().getAllNotifications().isEmpty());
		service.onDestroy();
	}

	private static String url(String orderId) {
		// Builds the same query address the service requests, so the result can be compared with
		// the paths the server recorded.
		return ApiUrls.queryUrl + "&orderid=" + orderId;
	}

	private static MessageService start(String orders) {
		save(orders);
		Intent intent = new Intent("com.cyvolio.mobilepay.messageservice");
		return Robolectric.buildService(MessageService.class, intent).create().get();
	}

	private static void save(String orders) {
		SharedPrefsHelper.create(MobilePayApplication.getInstance()).putString("save_orders", orders);
	}

	private static String saved() {
		return SharedPrefsHelper.create(MobilePayApplication.getInstance()).getString("save_orders", null);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) MobilePayApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
