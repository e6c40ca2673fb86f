/*
 * Shows the logged-in user's account centre: a header image and names from the cached member info,
 * two score values from a user-info request, and a VIP expiry row from a VIP-info request.
 * onCreate checks the session, binds the views, then starts the product, user and VIP requests.
 * These run asynchronously and write into the views or into the shared AppConfig.vipInfo and
 * AppConfig.productInfo. The renew button reads both shared values in payMoney to open
 * PayActivity. The other buttons open AccountListActivity with a type extra, or SettingActivity.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.model.ProductParser;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.PayInfo;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.ResponseParser;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.views.LoadingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {

	private ImageView head_image;
	private TextView username;
	private TextView nickname;
	private TextView title_text;
	private TextView time_up_text;
	private TextView lei_score_text;
	private TextView sonsume_score_text;
	private Button continu_fee_btn;
	private Button lei_account_btn;
	private Button product_account_btn;
	private ImageView title_left_image;
	private ImageView title_right_image;
	/**
	 * Last parsed user-info response, written by the success callback in getUserInfo.
	 */
	private PayInfo accountInfo;
	private LinearLayout vip_layout;
	/**
	 * Created anew on each getUserInfo call and dismissed when that request finishes.
	 */
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Returning here skips view binding and all requests for a logged-out user; all
			// tracked activities are closed and the login screen is started instead.
			return;
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText("个人中心");
		head_image = (ImageView) findViewById(R.id.head_image);
		username = (TextView) findViewById(R.id.username);
		nickname = (TextView) findViewById(R.id.nickname);
		vip_layout = (LinearLayout) findViewById(R.id.vip_layout);
		title_right_image = (ImageView) findViewById(R.id.title_right_image);
		title_right_image.setOnClickListener(listener);
		title_right_image.setVisibility(View.VISIBLE);
		time_up_text = (TextView) findViewById(R.id.time_up_text);
		lei_score_text = (TextView) findViewById(R.id.lei_score_text);
		sonsume_score_text = (TextView) findViewById(R.id.sonsume_score_text);
		continu_fee_btn = (Button) findViewById(R.id.continu_fee_btn);
		lei_account_btn = (Button) findViewById(R.id.lei_account_btn);
		product_account_btn = (Button) findViewById(R.id.product_account_btn);
		continu_fee_btn.setOnClickListener(listener);
		lei_account_btn.setOnClickListener(listener);
		product_account_btn.setOnClickListener(listener);

		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The product list is cached in AppConfig and fetched only when absent or empty, so a list
		// already loaded is reused.
		if (AppConfig.productInfo == null || AppConfig.productInfo.products == null || AppConfig.productInfo.products.size() <= 0) {
			getProductInfo();
		}

		setHeaderImage();
		getUserInfo();// 获取用户信息
		getVipInfo();// 获取用户会员信息
	}

	/**
	 * Shared handler for the renew button, both account-list buttons and the settings image; the
	 * list buttons differ only in the type extra, 0 for lei_account_btn and 1 for
	 * product_account_btn.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.continu_fee_btn) {
				payMoney();
			} else if (v.getId() == R.id.lei_account_btn) {
				Intent intent = new Intent(AccountActivity.this, AccountListActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			} else if (v.getId() == R.id.product_account_btn) {
				Intent intent = new Intent(AccountActivity.this, AccountListActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			} else if (v.getId() == R.id.title_right_image) {
				Intent intent = new Intent(AccountActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		}
	};

	private void getVipInfo() {
		// Each request method calls keepAlive on the login session before issuing its request.
		LoginManager.getInstance().keepAlive();
		ApiClient.get("https://m.pay.example/getVipInfo.do?onlyjson=1&t=" + System.currentTimeMillis(), new HttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				// The parsed result replaces the shared AppConfig.vipInfo even when it carries an
				// error code, and payMoney reads it later.
				AppConfig.vipInfo = ResponseParser.parseVipInfo(content);
				if (AppConfig.vipInfo != null && AppConfig.vipInfo.getCode() == 0) {
					// With code 0 but no end time, the row is left untouched and no toast appears;
					// types 1, 2 and 5 show vip_layout and every other type hides it.
					if (AppConfig.vipInfo.getEndTime() != null && AppConfig.vipInfo.getEndTime().length() > 0) {
						if (AppConfig.vipInfo.getType() == 1 || AppConfig.vipInfo.getType() == 2
								|| AppConfig.vipInfo.getType() == 5) {
							vip_layout.setVisibility(View.VISIBLE);
						} else {
							vip_layout.setVisibility(View.GONE);
						}
						time_up_text.setText(timeFormat(AppConfig.vipInfo.getEndTime()));
					}
				} else {
					CommonUtils.showToast(AccountActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				CommonUtils.showToast(AccountActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
			}
		});
	}

	private void getUserInfo() {
		dialog = new LoadingDialog(this);
		CommonUtils.showDialog(dialog, "正在获取用户信息...");
		LoginManager.getInstance().keepAlive();
		ApiClient.get("https://m.pay.example/getUserInfo.do?onlyjson=1&t=" + System.currentTimeMillis(), new HttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				// The dialog is dismissed here rather than in onSuccess or onFailure so that
				// either outcome closes it.
				CommonUtils.dismissDialog(dialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				accountInfo = ResponseParser.parseAccountInfo(content);
				// A type of 0 marks a usable response; any other value shows the load-failure
				// toast and leaves the score labels as laid out.
				if (accountInfo.getType() == 0) {
					initAccountInfo(accountInfo);
				} else {
					CommonUtils.showToast(AccountActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				CommonUtils.showToast(AccountActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
			}
		});
	}

	private void initAccountInfo(PayInfo data) {

		// Appending an empty string turns the amount and the price into display text.
		lei_score_text.setText(data.getAmount() + "");
		sonsume_score_text.setText(data.getPrice() + "");
	}

	private void getProductInfo() {
		LoginManager.getInstance().keepAlive();
		ApiClient.get(ApiUrls.PRODUCT_INFO, new HttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				super.onSuccess(statusCode, headers, content);
				// Only a 200 response with a body is parsed; a JSON error or a failed request
				// leaves AppConfig.productInfo as it was and shows no message.
				if (statusCode == 200 && content != null) {
					try {
						JSONObject json = new JSONObject(content);
						AppConfig.productInfo = ProductParser.parse(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Opens PayActivity for the first product that matches the VIP type: 000001053 for types 1 and
	 * 5, 000001002 for type 2. With no match nothing opens and no message appears. The toast
	 * covers a missing VIP info and a missing or empty product list.
	 */
	private void payMoney() {
		// The VIP info and product list come from asynchronous requests started in onCreate, so
		// pressing the button before both have loaded shows the toast.
		if (AppConfig.vipInfo != null && AppConfig.productInfo != null && AppConfig.productInfo.products != null && AppConfig.productInfo.products.size() > 0) {
			for (final ProductParser.Product p : AppConfig.productInfo.products) {
				if ("000001053".equals(p.businessId) && (AppConfig.vipInfo.getType() == 1 || AppConfig.vipInfo.getType() == 5)) {
					Intent intent = new Intent();
					intent.putExtra("pay_tab_type_title", p.title);
					intent.putExtra("pay_tab_type", "闪电业务");
					intent.putExtra("businessId", p.businessId);
					intent.putExtra("price", p.price);
					intent.putExtra("yprice", p.yprice);
					intent.setClass(AccountActivity.this, PayActivity.class);
					startActivity(intent);
					break;
				} else if ("000001002".equals(p.businessId) && AppConfig.vipInfo.getType() == 2) {
					// This branch sends the same extras as the first one; only the matched product
					// differs.
					Intent intent = new Intent();
					intent.putExtra("pay_tab_type_title", p.title);
					intent.putExtra("pay_tab_type", "闪电业务");
					intent.putExtra("businessId", p.businessId);
					intent.putExtra("price", p.price);
					intent.putExtra("yprice", p.yprice);
					intent.setClass(AccountActivity.this, PayActivity.class);
					startActivity(intent);
					break;
				}
			}
		} else {
			CommonUtils.showToast(AccountActivity.this, "获取闪电会员产品信息失败", Toast.LENGTH_SHORT);
		}
	}

	private String timeFormat(String time) {
		// Converts an eight-digit yyyyMMdd string to yyyy-MM-dd; null comes back as null, and a
		// string that fails to parse comes back unchanged.
		String timeResult = time;
		if (time != null) {
			try {
				SimpleDateFormat smf = new SimpleDateFormat("yyyyMMdd");
				Date date = smf.parse(time);
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				timeResult = sf.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return timeResult;
	}

	private void setHeaderImage() {
		MemberInfo info = LoginManager.getInstance().getMemberInfo();
		if (info != null) {
			if (info.icon_url != null) {
				// icon_url is decoded as a local file path; if decoding yields null, the layout's
				// default image stays.
				Bitmap bitmap = BitmapFactory.decodeFile(info.icon_url);
				if (bitmap != null) {
					head_image.setImageBitmap(bitmap);
				}
			}
			// The username fills both labels, then a non-empty nickname overwrites the nickname
			// label, so that label shows the username only when there is no nickname.
			if (info._username != null && info._username.length() > 0) {
				username.setText(info._username);
				nickname.setText(info._username);
			}
			if (info._nickname != null && info._nickname.length() > 0) {
				nickname.setText(info._nickname);
			}
		}
	}
}
