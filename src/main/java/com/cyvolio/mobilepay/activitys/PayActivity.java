package com.cyvolio.mobilepay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.parser.PayHandlerFactory;
import com.cyvolio.mobilepay.pay.BasePayFragment;
import com.cyvolio.mobilepay.service.LoginManager;

/**
 * Pay screen: a tab row of pay channels above the pay fragment of the chosen type.
 */
public class PayActivity extends FragmentActivity {

	private TextView title_text;
	private ImageView title_left_image;
	private LinearLayout pay_tabs;
	private TextView[] tabViews;
	private BasePayFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		Intent data = getIntent();
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(data.getStringExtra("pay_tab_type_title"));
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		PayHandlerFactory.PayType type = "雷点充值".equals(data.getStringExtra("pay_tab_type"))
				? PayHandlerFactory.PayType.LEIDIAN_PAY : PayHandlerFactory.PayType.BUSINESS_PAY;
		String paytype = data.getStringExtra("paytype");
		fragment = PayHandlerFactory.getInstance().createPayHandler(type);
		fragment.setBizNo(data.getStringExtra("businessId"));
		fragment.setMonthlyFee(data.getStringExtra("price"));
		fragment.setYearlyFee(data.getStringExtra("yprice"));
		fragment.setPayType(paytype);
		getSupportFragmentManager().beginTransaction().add(R.id.pay_content, fragment).commit();

		pay_tabs = (LinearLayout) findViewById(R.id.pay_tabs);
		int[] titles = PayHandlerFactory.getInstance().getTabTitles(type);
		tabViews = new TextView[titles.length];
		for (int i = 0; i < titles.length; i++) {
			TextView tab = new TextView(this);
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 16, 0, 16);
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(tabClickListener);
			pay_tabs.addView(tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			tabViews[i] = tab;
		}
		// The fragment selects its first channel itself (from paytype); the row shows the same.
		int first = 0;
		if (type == PayHandlerFactory.PayType.LEIDIAN_PAY) {
			first = "S".equals(paytype) ? 1 : "J2".equals(paytype) ? 2 : 0;
		} else if ("A1".equals(paytype)) {
			first = 1;
		}
		highlightTab(first);
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			highlightTab(index);
			fragment.onPayTypeSelected(index);
		}
	};

	private void highlightTab(int index) {
		for (int i = 0; i < tabViews.length; i++) {
			boolean on = i == index;
			tabViews[i].setSelected(on);
			tabViews[i].setTextColor(getResources().getColor(on ? R.color.white : R.color.pay_text_color));
			if (i == 0) {
				tabViews[i].setBackgroundResource(on ? R.drawable.box_left_choice : R.drawable.box_left_normal);
			} else if (i == tabViews.length - 1) {
				tabViews[i].setBackgroundResource(on ? R.drawable.box_right_choice : R.drawable.box_right_normal);
			} else {
				tabViews[i].setBackgroundResource(on ? R.drawable.box_middle_choice : R.drawable.box_middle_normal);
			}
		}
	}
}
