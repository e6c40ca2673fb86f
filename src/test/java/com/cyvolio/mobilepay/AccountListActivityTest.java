package com.cyvolio.mobilepay;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.mobilepay.activitys.AccountListActivity;
import com.cyvolio.mobilepay.activitys.TradeDetailActivity;
import com.cyvolio.mobilepay.server.PayCenterServer;
import com.cyvolio.mobilepay.server.PayCenterServer.PointRecord;
import com.cyvolio.mobilepay.server.PayCenterServer.ProductRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

	private final Locale locale = Locale.getDefault();

	/** Amounts are read the same where the decimal separator is a comma. */
	@Before
	public void commaLocale() {
		Locale.setDefault(Locale.GERMANY);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static AccountListActivity open(int type) {
		return Robolectric.buildActivity(AccountListActivity.class,
				new Intent().putExtra("type", type)).setup().get();
	}

	private static ListView rowsOf(final AccountListActivity a, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.listview);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the row and starts the detail screen with the intent the list sent. */
	private static View tap(AccountListActivity a, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TradeDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TradeDetailActivity.class, next).setup().get().getWindow().getDecorView();
	}

	@Test
	public void pointRecordsPageByTenAndOpenDetail() throws Exception {
		PayCenterServer.User u = TestSupport.server().user("pat");
		for (int i = 0; i < 12; i++) {
			u.pointRecords.add(new PointRecord(i % 2 == 0 ? 1 : -1, 5 + i, 100 - i, "记录" + i,
					"2024-05-" + (10 + i) + " 10:20:30"));
		}
		TestSupport.signIn("pat");
		AccountListActivity a = open(0);
		ListView list = rowsOf(a, 11);
		assertEquals(1, list.getFooterViewsCount());
		ListAdapter rows = list.getAdapter();
		View income = rows.getView(0, null, list), spent = rows.getView(1, null, list);
		assertEquals("+5.0", text(income, R.id.inout));
		assertEquals(0xFF7DC03E, ((TextView) income.findViewById(R.id.inout)).getCurrentTextColor());
		assertEquals("2024-05-10", text(income, R.id.time));
		assertEquals("100.0", text(income, R.id.balance));
		assertEquals("-6.0", text(spent, R.id.inout));
		assertEquals(0xFFFF9000, ((TextView) spent.findViewById(R.id.inout)).getCurrentTextColor());
		assertEquals("99.0", text(spent, R.id.balance));

		TestSupport.server().setFailing("/getThunderpayRecord.do", true);
		rows.getView(10, null, list).performClick();
		TestSupport.waitFor(() -> "数据加载失败".equals(TestSupport.lastToast()));
		TestSupport.server().setFailing("/getThunderpayRecord.do", false);
		rows.getView(10, null, list).performClick();
		list = rowsOf(a, 12);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("2", TestSupport.server().params("/getThunderpayRecord.do").get(2).get("pageno"));
		assertEquals("10", TestSupport.server().params("/getThunderpayRecord.do").get(2).get("pagesize"));

		View d = tap(a, list, 11);
		assertEquals("支出：16.0", text(d, R.id.detail_amount));
		assertEquals("时间：2024-05-21 10:20:30", text(d, R.id.detail_time));
		assertEquals("余额：89.0", text(d, R.id.detail_balance));
		assertEquals("说明：记录11", text(d, R.id.detail_desc));
	}

	@Test
	public void productRecordsShowPaymentRefundAndPayType() throws Exception {
		PayCenterServer.User u = TestSupport.server().user("ron");
		u.productRecords.add(new ProductRecord("闪电会员", 10, "N1", "包月", "2024-06-01 08:00:00"));
		u.productRecords.add(new ProductRecord("白金会员", -12.5, "J2", "退款", "2024-06-02 09:00:00"));
		TestSupport.signIn("ron");
		AccountListActivity a = open(1);
		ListView list = rowsOf(a, 2);
		assertEquals(0, list.getFooterViewsCount());
		View paid = list.getAdapter().getView(0, null, list);
		View refund = list.getAdapter().getView(1, null, list);
		assertEquals("闪电会员", text(paid, R.id.name));
		assertEquals("2024-06-01", text(paid, R.id.time));
		assertEquals("支付金额:", text(paid, R.id.title_text));
		assertEquals("10.0", text(paid, R.id.balance));
		assertEquals("退款金额:", text(refund, R.id.title_text));
		assertEquals("12.5", text(refund, R.id.balance));

		View d = tap(a, list, 1);
		assertEquals("产品：白金会员", text(d, R.id.detail_name));
		assertEquals("退款金额：12.5", text(d, R.id.detail_amount));
		assertEquals("支付方式：捷迅无线充值卡", text(d, R.id.detail_paytype));
		assertEquals("说明：退款", text(d, R.id.detail_desc));
	}

	@Test
	public void emptyAndBusyAnswersAreToasted() throws Exception {
		TestSupport.signIn("eve");
		toasts(open(0), "该账户当前没有交易记录");
		TestSupport.server().setBusy(PayCenterServer.BUSY);
		try {
			toasts(open(1), PayCenterServer.BUSY);
		} finally {
			TestSupport.server().setBusy(null);
		}
	}

	private static void toasts(AccountListActivity a, final String text) throws Exception {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return text.equals(TestSupport.lastToast());
			}
		});
		assertEquals(null, ((ListView) a.findViewById(R.id.listview)).getAdapter());
	}
}
