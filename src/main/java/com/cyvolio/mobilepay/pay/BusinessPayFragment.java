/*
 * Payment screen where the user enters a month count from 1 to 12 and pays either by net banking
 * or with points, switched through onPayTypeSelected. Tapping the pay button validates input,
 * stores the month count in preferences under bizNo and calls ApiUrls.verifyOrder. Results arrive
 * as EventBus events: OrderEvent leads to startPay, PayEvent to handleOrderResponse and ErrorEvent
 * to cleanup. The inherited paying flag is set on the tap and cleared on the ending paths, and
 * EventBus registration spans onCreate to onDestroy. updateTotalMoney keeps the shown total in
 * step with the month count, using the monthly or the yearly fee.
 */
package com.cyvolio.mobilepay.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.ApiUrls;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cyvolio.mobilepay.event.ErrorEvent;
import com.cyvolio.mobilepay.event.OrderEvent;
import com.cyvolio.mobilepay.event.PayEvent;
import com.cyvolio.mobilepay.model.StatReporter;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BusinessPayFragment extends BasePayFragment implements OnClickListener {

    private final String TAG = "BusinessPayFragment";

    private View rootView;
    private TextView accountText;
    private EditText pwdEdit;
    private EditText numberEdit;
    private CheckBox autoCheckBox;
    private ViewGroup pwdLayout;
    private View autoLayout;
    private TextView moneyText;
    private TextView tipText;
    // 应付金额
    private TextView totalMoneyText;
    private TextView numberTip;
    private TextView payAmountLabel;

    /**
     * Set to NETBANK in onCreate; drives both validation and startPay.
     */
    private PayType selectedPayType;
    protected StatReporter payManager = StatReporter.getInstance();
    /**
     * Order id kept from a successful OrderEvent so that the later PayEvent, which carries only
     * the result text, is saved against it.
     */
    private String orderNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedPayType = PayType.NETBANK;
        // Registered here and unregistered in onDestroy, so the @Subscribe methods receive events
        // only while the fragment exists.
        EventBus.getDefault().register(this);

        // Listens for package-install broadcasts, whose data uses the "package" scheme; the
        // receiver is removed in onDestroy through the same activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        getActivity().registerReceiver(payResultReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        getActivity().unregisterReceiver(payResultReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView  = inflater.inflate(R.layout.business_pay_layout, null);
        // initPayType touches views found by initViews, so this order is required.
        initViews();
        initPayType();

        // Restores the month count that onClick last saved for the current bizNo, so bizNo must be
        // set before the view is created; setting the text fires the watcher, which recomputes the
        // total.
        String number = SharedPrefsHelper.create(getActivity()).getString(bizNo, "");
        if (!number.equals("")) {
            numberEdit.setText(number);
            moveCursorToEnd(numberEdit);
        }
        return rootView;
    }

    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
                return;
            }
        }
    };


    private void initViews() {
        accountText = (TextView) rootView.findViewById(R.id.business_pay_account);
        if (username != null) {
            accountText.setText(username);
        }

        rootView.findViewById(R.id.pay_button).setOnClickListener(this);

        moneyText = (TextView) rootView.findViewById(R.id.business_pay_money_text);

        numberEdit = (EditText) rootView.findViewById(R.id.business_pay_number_edit);
        // Clamps the month count to 1..12 while the user types: "15" becomes "12" and "0" becomes
        // "1", each with a toast. Replacing the text runs this watcher again with the clamped
        // value, which passes and recomputes the total; an empty field clears the total.
        numberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String month = numberEdit.getText().toString();
                if (!TextUtils.isEmpty(month)) {
                    int months = Integer.valueOf(month);
                    if (months > 12) {
                        numberEdit.setText("12");
                        numberEdit.setSelection(2);
                        CommonUtils.showToast(getActivity(), "最多可充值12个月", Toast.LENGTH_SHORT);
                    } else if (months <= 0) {
                        numberEdit.setText("1");
                        numberEdit.setSelection(1);
                        CommonUtils.showToast(getActivity(), "最少充值一个月", Toast.LENGTH_SHORT);
                    }
                    moveCursorToEnd(numberEdit);
                    updateTotalMoney();
                } else {
                    totalMoneyText.setText("");
                }
            }
        });

        // Same view id as moneyText, so both fields hold one TextView, and the "0" set in
        // onPayTypeSelected is overwritten by updateTotalMoney once months are entered.
        totalMoneyText = (TextView) rootView.findViewById(R.id.business_pay_money_text);
        pwdEdit = (EditText) rootView.findViewById(R.id.business_pay_pwd_edit);
        autoCheckBox = (CheckBox) rootView.findViewById(R.id.pay_money_auto_checkbox);
        // The checkbox state is kept under "auto_fee": 1 means checked and is the default when
        // unset, 0 means unchecked; startPay reads the same key for points payment.
        if (SharedPrefsHelper.create(getActivity()).getInt("auto_fee", 1) == 1) {
            autoCheckBox.setChecked(true);
        } else {
            autoCheckBox.setChecked(false);
        }

        autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPrefsHelper.create(getActivity()).putInt("auto_fee", 1);
                } else {
                    SharedPrefsHelper.create(getActivity()).putInt("auto_fee", 0);
                }
            }
        });

        tipText = (TextView) rootView.findViewById(R.id.pay_business_money_tip);
        autoLayout = rootView.findViewById(R.id.pay_auto_layout);
        numberTip = (TextView) rootView.findViewById(R.id.pay_number_tip);
        payAmountLabel = (TextView) rootView.findViewById(R.id.pay_money_tip);
        pwdLayout = (ViewGroup) rootView.findViewById(R.id.pay_pwd_layout);
        // Hidden until points payment is selected.
        pwdLayout.setVisibility(View.GONE);
    }

    /**
     * "A1" selects points (index 1); "N1", any other value or null selects net banking (index 0).
     */
    private void initPayType() {
        if (payType != null) {
            if ("N1".equals(payType)) {
                onPayTypeSelected(0);
            } else if ("A1".equals(payType)) {
                onPayTypeSelected(1);
            } else {
                onPayTypeSelected(0);
            }
        } else {
            onPayTypeSelected(0);
        }
    }

    /**
     * Puts the cursor after the last character, only when the text is Spannable.
     */
    private void moveCursorToEnd(EditText editText) {
        CharSequence text = editText.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    @Override
    public void onPayTypeSelected(int index) {
        switch (index) {
        case 0:
            selectedPayType = PayType.NETBANK;
            autoLayout.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.pay_bpwd_layout).setVisibility(View.GONE);
            payAmountLabel.setText("应付金额：");
            numberEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
            moneyText.setText("0");
            tipText.setVisibility(View.VISIBLE);
            tipText.setText("元");
            break;
        case 1:
            selectedPayType = PayType.LEIDIAN;
            autoLayout.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.pay_bpwd_layout).setVisibility(View.VISIBLE);
            pwdLayout.setVisibility(View.VISIBLE);
            payAmountLabel.setText("应付金额：");
            moneyText.setText("0");
            numberEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
            tipText.setVisibility(View.VISIBLE);
            tipText.setText("雷点");
            break;
        default:
            break;
        }
        updateTotalMoney();
    }

    /**
     * Continues after order verification: net banking opens the pay-type dialog with the current
     * month text, and points sends the password and auto_fee through reportAutoPay only when
     * AppConfig.hasPayPassword, otherwise it shows a toast and releases paying.
     */
    protected void startPay(String key, String orderId) {
        switch (selectedPayType) {
        case NETBANK:
            showPayTypeDialog(key, orderId, numberEdit.getText().toString());
            break;

        case LEIDIAN:
            if (AppConfig.hasPayPassword) {
                String pwd = pwdEdit.getText().toString();
                int autoFee = SharedPrefsHelper.create(getActivity()).getInt("auto_fee", 1);
                payManager.reportAutoPay(key, orderId, numberEdit.getText().toString(),
                        bizNo, pwd, autoFee);
            } else {
                CommonUtils.showToast(getActivity(),"请至pay.example设置您的支付密码",Toast.LENGTH_SHORT);
                paying = false;
            }
            break;

        case PHONECARDS:
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pay_button:
            // paying is checked first, so no network toast appears while a payment is running; it
            // is set before verifyOrder so that repeated taps are ignored until an event or the
            // dialog clears it.
            if (!paying && isNetworkAvailable()) {
                if (validatePayInput(selectedPayType)) {
                    CommonUtils.showDialogBlockingBack(loadingDialog, "正在进行操作，请稍候...", true);
                    paying = true;
                    // Saved per bizNo and restored in onCreateView.
                    SharedPrefsHelper.create(getActivity()).putString(bizNo, numberEdit.getText().toString());
                    cancelRequests();
                    ApiUrls.getInstance().verifyOrder();
                }
            }
            break;
        }
    }

    @Subscribe
    public void onVerifyOrderFinish(OrderEvent event) {
        CommonUtils.dismissDialog(loadingDialog);
        if (event.code == 0) {
            orderNo = event.orderId;
            startPay(event.key, event.orderId);
        } else {
            CommonUtils.showToast(getActivity(), "获取数据失败,请稍后再试!",
                    Toast.LENGTH_SHORT);
            paying = false;
        }
    }

    @Subscribe
    public void handlePay(PayEvent event) {
        handleOrderResponse(event.result, this.orderNo);
        paying = false;
    }

    @Subscribe
    public void handleError(ErrorEvent event) {
        if (event.message.equalsIgnoreCase("dismiss")) {
            CommonUtils.dismissDialog(loadingDialog);
            paying = false;
        } else {
            if (event.code != 0) {
                CommonUtils.showToast(getActivity(), "获取数据失败,请稍后再试!", Toast.LENGTH_SHORT);
                CommonUtils.dismissDialog(loadingDialog);
                paying = false;
            }
        }
    }

    /**
     * An empty field returns early and keeps the previous total; a missing fee leaves money at 0.
     */
    private void updateTotalMoney() {
        double money = 0;
        String number = numberEdit.getText().toString();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        int month = Integer.valueOf(number);

        // Twelve months use the yearly fee alone, e.g. yearlyFee "15000" gives 150.0, instead of
        // twelve monthly fees.
        if (month >= 12) {
            if (yearlyFee != null) {
                money = Double.parseDouble(yearlyFee) / 100;
            }
        } else {
            if (monthlyFee != null) {
                // Multiplies as int before dividing by 100.0: monthlyFee "1500" and 3 months give
                // 4500 / 100.0 = 45.0.
                money = Integer.valueOf(monthlyFee) * month / 100.0;
            }
        }

        // Rounds to two decimals with a dot separator, then parses back, so 45.0 formats as
        // "45.00" and shows as "45.0", and 0 shows as "0.0".
        totalMoneyText.setText(String.valueOf(Double.parseDouble(new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US)).format(money))));
    }

    /**
     * NETBANK needs a non-empty month count; LEIDIAN also needs a password of at least 6
     * characters when AppConfig.hasPayPassword; other types pass.
     */
    private boolean validatePayInput(PayType paytype) {
        switch (paytype) {
        case NETBANK:
            if (TextUtils.isEmpty(numberEdit.getText())) {
                CommonUtils.showToast(getActivity(), "充值数额不能为空", Toast.LENGTH_SHORT);
                return false;
            } else {
                return true;
            }
        case LEIDIAN:
            if (TextUtils.isEmpty(numberEdit.getText())) {
                CommonUtils.showToast(getActivity(), "充值数额不能为空", Toast.LENGTH_SHORT);
                return false;
            }
            if (AppConfig.hasPayPassword){
                if (TextUtils.isEmpty(pwdEdit.getText())) {
                    CommonUtils.showToast(getActivity(), "支付密码不能为空", Toast.LENGTH_SHORT);
                    return false;
                } else if (pwdEdit.getText().length() < 6) {
                    CommonUtils.showToast(getActivity(), "支付密码不能少于6个字符", Toast.LENGTH_SHORT);
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        default:
            break;
        }
        return true;
    }
}
