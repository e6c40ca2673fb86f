/*
 * Drives the login screen. It restores the saved user name and, when allowed, the saved password
 * from SharedPrefsHelper, reversing EncodeUtil.encode with EncodeUtil.decode, then checks the
 * input and hands the credentials to the LoginManager singleton. Results come back later as
 * Messages to the handler field, which LoginManager receives in onCreate and drops in onDestroy:
 * what=1 goes to loginCallBack and what=1000 opens HomeActivity. A successful callback runs
 * loginSuccess, which fills static AppConfig fields from the VIP and product requests and saves
 * the credentials and checkbox states. onStart logs in without user action when both stored values
 * were restored and auto login is on.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.model.ProductParser;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.utils.EncodeUtil;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.parser.ResponseParser;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.views.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Set only by initUI from decoded preferences. onStart reads them to decide on auto login, so
	 * they stay null unless a value was stored and decoded.
	 */
	private String username = null, password = null;
	private InputMethodManager imInputMethodManager;
	private EditText password_edit, username_edit;
	private LoadingDialog dialog;
	private CheckBox checkBoxSavePsw, checkBoxAutoLogin;
	/**
	 * Holds the auto-login preference as read at startup. Later checkbox changes write the
	 * preference but do not update this field.
	 */
	private boolean auto_login;

	/**
	 * Receives LoginManager notifications on the main thread. For what=1, arg1 carries the login
	 * type and arg2 the result code. The same handler is also given to ApiClient.requestAndNotify
	 * in loginSuccess.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1000:	// 登录成功
				Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
				LoginActivity.this.startActivity(intent);
				// Finishing removes the login screen, so Back from HomeActivity does not return
				// here.
				LoginActivity.this.finish();

				break;
			case 1:	// 登录回调

				loginCallBack(msg.arg1, msg.arg2);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Shared by both fields. The user name field is matched by id, and any other view falls to
	 * default, which is treated as the password field. Only a gain of focus swaps the icons, so
	 * the field losing focus needs no case of its own.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			switch (v.getId()) {
			case R.id.username_edit:
				if (hasFocus) {
					username_image.setImageResource(R.drawable.person_focus);

					password_image.setImageResource(R.drawable.key_default);
				}
				break;
			default:
				if (hasFocus) {
					password_image.setImageResource(R.drawable.key_press);

					username_image
							.setImageResource(R.drawable.person_default);

				}
				break;
			}

		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			login();

		}
	};

	private ImageView username_image, password_image;
	private Button login_btn;

	/**
	 * Keeps the password near maxLength (16). A change that leaves more than 18 characters, such
	 * as a long paste, clears the field and shows a toast. A change that leaves 17 or 18
	 * characters deletes the character before the cursor instead.
	 */
	private TextWatcher passwordTextWatcher = new TextWatcher() {
		private CharSequence lastText;
		private int selectionStart, selectionEnd, maxLength = 16;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			lastText = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			selectionStart = password_edit.getSelectionStart();
			selectionEnd = password_edit.getSelectionEnd();

			if (lastText != null && (lastText.length()) > 18) {
				Toast.makeText(LoginActivity.this, "密码不能超过16个字符", Toast.LENGTH_SHORT).show();
				password_edit.setText("");
			} else if (lastText != null && (lastText.length()) > maxLength) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				// setText re-enters this watcher, which then finds the text within the limit and
				// changes nothing.
				password_edit.setText(s);
				password_edit.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Uses the same scheme for the user name. More than 50 characters clears the field with a
	 * toast, while 41 to 50 trims the character before the cursor, so the kept limit is maxLength
	 * (40).
	 */
	private TextWatcher usernameTextWatcher = new TextWatcher() {
		private CharSequence lastText;
		private int selectionStart, selectionEnd, maxLength = 40;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			lastText = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(Editable s) {
			selectionStart = username_edit.getSelectionStart();
			selectionEnd = username_edit.getSelectionEnd();

			if (lastText != null && lastText.length() > 50) {
				username_edit.setText("");
				CommonUtils.showToast(LoginActivity.this, "用户名不能超过40个字符", Toast.LENGTH_SHORT);
			} else if (lastText != null && (lastText.length()) > maxLength) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				username_edit.setText(s);
				username_edit.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		MobilePayApplication.getInstance().addActivity(this);
		imInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		initUI();

		// Registration must precede any login() call so the result reaches this screen. onStart,
		// which can start a login, runs after onCreate.
		LoginManager.getInstance().addHandler(handler);

		dialog = new LoadingDialog(this);

		// Publishes the screen size to static AppConfig fields for other code to read.
		AppConfig.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		AppConfig.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	protected void onDestroy() {

		// After unregistering, LoginManager no longer posts to this finishing activity.
		LoginManager.getInstance().removeHandler(handler);
		super.onDestroy();
	}

	private void initUI() {

		username_image = (ImageView) findViewById(R.id.username_image);

		password_image = (ImageView) findViewById(R.id.password_image);

		password_edit = (EditText) findViewById(R.id.password_edit);
		username_edit = (EditText) findViewById(R.id.username_edit);

		checkBoxSavePsw = (CheckBox) findViewById(R.id.checkBoxSavePsw);
		checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);

		username_edit.addTextChangedListener(usernameTextWatcher);
		password_edit.addTextChangedListener(passwordTextWatcher);

		username_edit.setOnFocusChangeListener(focusListener);
		password_edit.setOnFocusChangeListener(focusListener);

		login_btn = (Button) findViewById(R.id.login_btn);

		login_btn.setOnClickListener(listener);

		// Both flags default to true when nothing is stored, so a first run starts with both boxes
		// checked.
		auto_login = SharedPrefsHelper.create(this).getBoolean("auto_login", true);
		// The boxes are set before their listeners are attached below, so restoring the state
		// neither writes the preferences back nor clears the stored password.
		checkBoxAutoLogin.setChecked(auto_login);

		boolean save_pass = SharedPrefsHelper.create(this).getBoolean("save_pad", true);

		checkBoxSavePsw.setChecked(save_pass);

		checkBoxAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) // 勾选自动登录时同时勾选记住密码
				{
					// Checking auto login also checks save password, whose own listener then
					// persists save_pad.
					checkBoxSavePsw.setChecked(isChecked);
				}

				SharedPrefsHelper.create(LoginActivity.this).putBoolean("auto_login", isChecked);
			}
		});

		checkBoxSavePsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPrefsHelper.create(LoginActivity.this).putBoolean("save_pad", isChecked);
				// Unchecking clears the stored password at once, not only at the next successful
				// login.
				if (isChecked == false)
					SharedPrefsHelper.create(LoginActivity.this).putString("password", null);
			}
		});

		username = SharedPrefsHelper.create(this).getString("user_name", null);
		// If decoding throws, the exception is printed and the fields after it are not restored.
		// password then stays null, so onStart does not auto login.
		try {
			if (username != null) {
				username = EncodeUtil.decode(username);
				username_edit.setText(username);
			}
			if (save_pass) {
				password = SharedPrefsHelper.create(this).getString("password", null);

				if (password != null) {
					password = EncodeUtil.decode(password);

					password_edit.setText(password);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		// onStart also runs each time the activity becomes visible again, so this check is made on
		// every return.
		if (username != null && password != null && auto_login) {
			// Hides the soft keyboard, since no typing is needed for an automatic login.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			login();
		}
		super.onStart();
	}

	private void login() {

		// The checks run in order: network, user name, password. Only the first failure is
		// reported, and focus moves to the offending field. A single space counts as empty, but
		// other whitespace-only input passes.
		if (!CommonUtils.isNetworkConnected(this))
			CommonUtils.showToast(this, "当前无可以用的网络", Toast.LENGTH_SHORT);
		else if (username_edit.getText().length() < 1
				|| username_edit.getText().toString().equals(" "))// 判断用户名是否合法
		{
			CommonUtils.showToast(this, "请输入您的星云帐号及密码", Toast.LENGTH_SHORT);
			username_edit.requestFocus();
		} else if (password_edit.getText().length() < 1
				|| password_edit.getText().toString().equals(" "))// 判断密码是否合法
		{
			CommonUtils.showToast(this, "请输入您的星云帐号及密码", Toast.LENGTH_SHORT);
			password_edit.requestFocus();

		} else
		// 用户名与密码都合法
		{
			// The dialog stays up until loginCallBack dismisses it when LoginManager answers.
			CommonUtils.showDialog(dialog, "正在登录...");

			LoginManager.getInstance().login(username_edit.getText().toString(),
					password_edit.getText().toString());
		}
	}

	/**
	 * keepAlive is called before the request. The t parameter appends the current time in
	 * milliseconds, so each request URL is distinct.
	 */
	private void getVipInfo() {

		LoginManager.getInstance().keepAlive();

		String vipInfoUrl = "http://m.pay.example/getVipInfo.do?onlyjson=1&t="
				+ System.currentTimeMillis();

		ApiClient.get(vipInfoUrl, new HttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);

				// A failed request leaves AppConfig.vipInfo at its previous value.
				AppConfig.vipInfo = ResponseParser.parseVipInfo(responseString);

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

			}

		});

	}

	private void loginSuccess() {

		// Starts the VIP, product and banner requests, saves the credentials, then hides the
		// keyboard from the password field's window.
		getVipInfo();

		getProductInfo();

		savePswd();

		ApiClient.requestAndNotify(ApiUrls.BANNER_INFO_URL, "banner_update_info", handler);

		imInputMethodManager.hideSoftInputFromWindow(password_edit
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Always stores the user name, and stores the password only when save password is checked; an
	 * empty field is stored as null. Both values go through EncodeUtil.encode, the counterpart of
	 * the decode in initUI. The checkbox states are written again so the preferences match the
	 * screen at login.
	 */
	private void savePswd() {

		try {

			String encode = username_edit.getText().toString();

			if (encode != null && encode.length() > 0) {

				encode = EncodeUtil.encode(encode);
			} else {

				encode = null;
			}

			SharedPrefsHelper.create(this).putString("user_name", encode);

			if (checkBoxSavePsw.isChecked()) {
				encode = password_edit.getText().toString();
				if (encode != null && encode.length() > 0) {

					encode = EncodeUtil.encode(encode);
				} else {

					encode = null;
				}

				SharedPrefsHelper.create(this).putString("password", encode);
			} else {
				SharedPrefsHelper.create(this).putString("password", null);
			}
			SharedPrefsHelper.create(this).putBoolean("auto_login", checkBoxAutoLogin.isChecked());

			SharedPrefsHelper.create(this).putBoolean("save_pad", checkBoxSavePsw.isChecked());
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public void loginCallBack(int loginType, int ret) {
		// The loading dialog is dismissed first for every type, including those that show nothing.
		CommonUtils.dismissDialog(dialog);

		switch (loginType) {
		case 0:
		case 1:
			if (loginType == 0) {
				// Only codes 0, -200 and -201 count as success. Any other code with type 0 shows
				// no message.
				if (ret == 0 || ret == -200 || ret == -201) {

					CommonUtils.showToast(this, "登录成功", Toast.LENGTH_SHORT);
					loginSuccess();
				}

			} else if (loginType == 1) {
				// Each known result code maps to its own toast. Any code not listed falls to the
				// server-busy message.
				if (ret == -1)
					CommonUtils.showToast(this, "登录失败,网络连接超时", Toast.LENGTH_LONG);
				else if (ret == 2)
					CommonUtils.showToast(this, "帐号不存在", Toast.LENGTH_LONG);
				else if (ret == 3)
					CommonUtils.showToast(this, "帐号或密码错误,请重新输入", Toast.LENGTH_LONG);
				else if (ret == 0x6BE)
					CommonUtils.showToast(this, "无网络连接,登录失败", Toast.LENGTH_LONG);
				else if (ret == 7)
					CommonUtils.showToast(this, "帐号被锁定", Toast.LENGTH_LONG);
				else
					CommonUtils.showToast(this, "服务器忙,请稍后重试", Toast.LENGTH_LONG);
			}

			break;

		// Types 3 and 4 only dismiss the dialog.
		case 3:
		case 4:
			break;

		default:

			// Returns early with an auto-login notice instead of the generic failure toast.
			if (ret == -106) {
				CommonUtils.showToast(LoginActivity.this, "正在自动登陆", Toast.LENGTH_LONG);
				return;
			}

			CommonUtils.showToast(this, "登录失败,请稍后重试", Toast.LENGTH_LONG);
			break;

		}
	}

	private void getProductInfo() {

		ApiClient.get(ApiUrls.PRODUCT_INFO, new HttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);

				// The body is parsed only for status 200 with a non-null body. Malformed JSON is
				// printed, and AppConfig.productInfo keeps its previous value.
				if (statusCode == 200 && responseString != null)
					try {
						AppConfig.productInfo = ProductParser.parse(new JSONObject(
								responseString));
					} catch (JSONException ex) {

						ex.printStackTrace();
					}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

			}

		});

	}

}
