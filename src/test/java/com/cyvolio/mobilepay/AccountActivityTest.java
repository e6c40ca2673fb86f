package com.cyvolio.mobilepay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.mobilepay.activitys.AccountActivity;
import com.cyvolio.mobilepay.activitys.AccountListActivity;
import com.cyvolio.mobilepay.activitys.SettingActivity;
import com.cyvolio.mobilepay.server.PayCenterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AccountActivity open(final String expiry) throws Exception {
		final AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return text(a, R.id.time_up_text).equals(expiry);
			}
		});
		return a;
	}

	@Test
	public void showsMemberBalanceVipAndLeadsOn() throws Exception {
		PayCenterServer.User u = TestSupport.server().user("ann");
		u.balance = 12.5;
		u.score = 300;
		u.vipType = 2;
		u.vipExpire = "20251231";
		TestSupport.signIn("ann");
		final AccountActivity a = open("2025-12-31");
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean holds() {
				return text(a, R.id.lei_score_text).length() > 0;
			}
		});
		assertEquals("ann", text(a, R.id.username));
		assertEquals("12.5", text(a, R.id.lei_score_text));
		assertEquals("300.0", text(a, R.id.sonsume_score_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.vip_layout).getVisibility());

		int[] buttons = { R.id.lei_account_btn, R.id.product_account_btn, R.id.title_right_image };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals((i < 2 ? AccountListActivity.class : SettingActivity.class).getName(),
					next.getComponent().getClassName());
			if (i < 2) {
				assertEquals(i, next.getIntExtra("type", -1));
			}
		}
	}

	@Test
	public void vipRowFollowsTypeAndFailedUserInfoIsToasted() throws Exception {
		PayCenterServer.User u = TestSupport.server().user("vic");
		u.vipExpire = "20260131";
		TestSupport.signIn("vic");
		int[] types = { 1, 5, 3 };
		for (int t : types) {
			u.vipType = t;
			AccountActivity a = open("2026-01-31");
			assertEquals("type " + t, t == 3 ? View.GONE : View.VISIBLE,
					a.findViewById(R.id.vip_layout).getVisibility());
		}

		TestSupport.server().setFailing("/getUserInfo.do", true);
		try {
			final AccountActivity a = open("2026-01-31");
			TestSupport.waitFor(new TestSupport.Condition() {
				public boolean holds() {
					return "数据加载失败".equals(TestSupport.lastToast());
				}
			});
			assertEquals("", text(a, R.id.lei_score_text));
		} finally {
			TestSupport.server().setFailing("/getUserInfo.do", false);
		}
	}
}
