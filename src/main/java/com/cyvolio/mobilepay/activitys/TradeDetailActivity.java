package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.model.GoodsListInfo;
import com.cyvolio.mobilepay.model.SubscribeListInfo;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.service.LoginManager;

/**
 * One account record: a Thunder-point record (type 0, "thunderPay") or a product payment ("productPay").
 */
public class TradeDetailActivity extends Activity {

	private TextView title_text;
	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_detail);

		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("交易详情");
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (getIntent().getIntExtra("type", -1) == 0) {
			SubscribeListInfo.SubscribeItem item = (SubscribeListInfo.SubscribeItem) getIntent()
					.getSerializableExtra("thunderPay");
			show(R.id.detail_name, "名称：", "雷点");
			show(R.id.detail_amount, item.getCount() > 0 ? "收入：" : "支出：", item.getPrice() + "");
			show(R.id.detail_time, "时间：", item.getName());
			show(R.id.detail_balance, "余额：", item.getDiscount() + "");
			show(R.id.detail_paytype, null, null);
			show(R.id.detail_desc, "说明：", item.getDesc());
		} else {
			GoodsListInfo.GoodsItem item = (GoodsListInfo.GoodsItem) getIntent()
					.getSerializableExtra("productPay");
			show(R.id.detail_name, "产品：", item.getName());
			show(R.id.detail_amount, item.getPrice() > 0 ? "支付金额：" : "退款金额：",
					Math.abs(item.getPrice()) + "");
			show(R.id.detail_time, "时间：", item.getType());
			show(R.id.detail_balance, null, null);
			show(R.id.detail_paytype, "支付方式：", CommonUtils.getPayChannelName(item.getMemo()));
			show(R.id.detail_desc, "说明：", item.getImageUrl());
		}
	}

	/** A row with no label is hidden; a missing value shows as empty. */
	private void show(int id, String label, String value) {
		TextView view = (TextView) findViewById(id);
		if (label == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(label + (value == null ? "" : value));
		}
	}
}
