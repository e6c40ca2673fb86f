/*
 * Runs a top-up screen with three payment channels. Online banking takes an amount, the one-card
 * channel takes a number and password, and phone recharge cards take a number and password plus a
 * carrier and a face value. onCreateView binds the views and opens the channel named by payType. A
 * pay-button press passes the paying, network and input checks, may show a one-time tip dialog,
 * and then submitOrder asks ApiUrls to verify an order. The answer comes back over EventBus as
 * OrderEvent, which triggers payByChannel, while PayEvent and ErrorEvent clear the shared paying
 * flag. Registration in onCreate and unregistration in onDestroy bound when those subscribers can
 * fire.
 */
package com.cyvolio.mobilepay.pay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.ApiUrls;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cyvolio.mobilepay.event.ErrorEvent;
import com.cyvolio.mobilepay.event.OrderEvent;
import com.cyvolio.mobilepay.event.PayEvent;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.Logger;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.views.CustomDialog.AlertDialogBuilder;

/**
 * Uses fields and helpers it does not declare (username, payType, autoPay, extraInfo, paying,
 * loadingDialog, payService, cancelRequests, showPayTypeDialog, handleOrderResponse), which come
 * from BasePayFragment.
 */
public class LdPayFragment extends BasePayFragment implements View.OnClickListener {

    private final String tag = "LDPayFragment";

    private View rootView;        // 支付方式布局
    private View topLayout;       // 顶部布局
    private View middleLayout;    // 中间充值卡布局
    private View bottomLayout;    // 最下面充值卡面值布局
    private TextView accountText;
    private EditText numberInput;  // 输入的充值卡号或一卡通卡号
    private EditText passwordInput; // 输入的充值卡密码或一卡通密码
    private EditText amountInput; // 输入的雷点数
    private View payMoneyTip;    // 用于充值方式更改时设置不显示人民币的view;
    /**
     * Inputs saved per card channel so that switching tabs and coming back restores them; onCreate
     * sets them to empty strings so the setText and length() calls in onPayTypeSelected never see
     * null.
     */
    private String oneCardNumber;
    private String oneCardPassword;
    private String phoneCardNumber;
    private String phoneCardPassword;
    /**
     * Picks both the validation rules in validateInput and the payment call in payByChannel; only
     * onPayTypeSelected assigns it.
     */
    private PayType payChannel;        // 当前三方支付类型
    /**
     * Index of the tapped carrier button. getCardTypeCode turns it into "1", "2" or "3", and
     * validateInput uses it to choose card and password lengths.
     */
    private int topTypeIndex = 0;      // 运营商支付类型索引
    /**
     * Starts outside getDenomination's 0 to 4 cases, but bindViews clicks the first face-value
     * button, which resets it to 0 before the screen is shown.
     */
    private int bottomTypeIndex = 10;   // 充值卡面值类型索引

    // 运营商卡支付类型
    private TextView[] topTypeViews;
    // 充值卡面值类型
    private TextView[] bottomTypeViews;

    private ViewGroup topTypeGroup;
    private ViewGroup bottomTypeGroup;
    /**
     * Starting at -1 makes the first onPayTypeSelected call always count as a change, so the
     * initial tab gets laid out.
     */
    private int lastTabIndex = -1;
    /**
     * Together with lastOrderId, lets onClick refuse a second submit of the same phone card while
     * its order id still appears in the "save_orders" preference string.
     */
    private String lastPayNumber;
    private String lastOrderId;


    /**
     * Clamps the typed amount to the range 1..200 while amountWatcherEnabled is true, which
     * onPayTypeSelected sets only for channel 0. The setText calls re-enter this method, but the
     * new value is already in range, so it stops. For example, typing "250" becomes "200" with the
     * cursor at position 3, the end of the text.
     */
    private TextWatcher amountWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if (!amountWatcherEnabled) {
                return;
            }
            String str = s.toString();
            if ((str != null) && (str.length() > 0)) {
                int amount = Integer.parseInt(str);
                if (amount > 200) {
                    amountInput.setText("200");
                    amountInput.setSelection(3);
                    CommonUtils.showToast(getActivity(), "一次最多只能充值200个雷点", Toast.LENGTH_SHORT);
                } else if (amount <= 0) {
                    amountInput.setText("1");
                    amountInput.setSelection(1);
                    CommonUtils.showToast(getActivity(), "一次最少充值1个雷点", Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    /**
     * Declared after the watcher, but it is read only when text changes, long after field
     * initialisation. It stays false until the online-banking tab is chosen.
     */
    private boolean amountWatcherEnabled = false;

    public LdPayFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Subscriber methods below can run any time between this call and the matching unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
        phoneCardPassword = "";
        phoneCardNumber = "";
        oneCardPassword = "";
        oneCardNumber = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before selectInitialChannel, because onPayTypeSelected works on the
        // fields and child views that bindViews looks up.
        rootView = inflater.inflate(R.layout.ld_pay_layout, null);
        // 绑定各控件
        bindViews();
        // 根据用户选择的支付类型进行界面填充
        selectInitialChannel();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews() {
        amountInput = (EditText) rootView.findViewById(R.id.ld_pay_web);
        amountInput.addTextChangedListener(amountWatcher);
        topLayout = rootView.findViewById(R.id.ld_top_layout);
        middleLayout = rootView.findViewById(R.id.ld_middle_layout);
        bottomLayout = rootView.findViewById(R.id.ld_bottom_layout);
        accountText = (TextView) rootView.findViewById(R.id.ld_pay_account);
        if (username != null) {
            accountText.setText(username);
        }
        numberInput = (EditText) rootView.findViewById(R.id.ld_pay_number);
        // Card numbers are capped at 25 characters; the longest length validateInput accepts is
        // 19.
        numberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        passwordInput = (EditText) rootView.findViewById(R.id.ld_pay_passwd);
        passwordInput.addTextChangedListener(amountWatcher);
        payMoneyTip = rootView.findViewById(R.id.pay_money_tip);
        rootView.findViewById(R.id.pay_button).setOnClickListener(this);

        topTypeGroup = (ViewGroup) rootView.findViewById(R.id.ld_middle_type);
        // Each carrier and face-value button is tagged with its position, so the shared click
        // listeners read the index back from the tag instead of comparing views.
        topTypeViews = new TextView[topTypeGroup.getChildCount()];
        for (int i = 0; i < topTypeViews.length; i++) {
            topTypeViews[i] = (TextView) topTypeGroup.getChildAt(i);
            topTypeViews[i].setTag(Integer.valueOf(i));
            topTypeViews[i].setOnClickListener(topTypeClickListener);
        }

        bottomTypeGroup = (ViewGroup) rootView.findViewById(R.id.ld_bottom_type);
        bottomTypeViews = new TextView[bottomTypeGroup.getChildCount()];
        for (int i = 0; i < bottomTypeViews.length; i++) {
            bottomTypeViews[i] = (TextView) bottomTypeGroup.getChildAt(i);
            bottomTypeViews[i].setTag(Integer.valueOf(i));
            bottomTypeViews[i].setOnClickListener(bottomTypeClickListener);
        }
        // Simulated clicks select the first carrier and the first face value, so both indexes are
        // 0 and the first buttons are highlighted before any user input.
        topTypeViews[0].performClick();
        bottomTypeViews[0].performClick();
    }

    /**
     * 根据用户选择的支付方式进行界面填充
     */
    private void selectInitialChannel() {
        // Maps the payType code to a tab: "N2" to 0, "S" to 1, "J2" to 2. A null or unknown code
        // falls back to 0.
        if (payType != null) {
            if ("N2".equals(payType)) {
                onPayTypeSelected(0);
            } else if ("S".equals(payType)) {
                onPayTypeSelected(1);
            } else if ("J2".equals(payType)) {
                onPayTypeSelected(2);
            } else {
                onPayTypeSelected(0);
            }
        } else {
            onPayTypeSelected(0);
        }
    }

    /**
     * 支付方式切换，保存当前输入并记录新的支付方式
     *
     * @param channel 对应的支付方式
     * @return 支付方式是否发生变化
     */
    private boolean checkTabChanged(int channel) {
        // Before switching, copies the visible number and password into the fields of the tab
        // being left (1 for one-card, 2 for phone card); tab 0's amount is not saved. Returns
        // false when the same tab is chosen again, so onPayTypeSelected leaves the fields
        // untouched.
        boolean changed = false;
        if (channel != lastTabIndex) {
            if (lastTabIndex == 1) {
                oneCardNumber = numberInput.getText().toString();
                oneCardPassword = passwordInput.getText().toString();
            } else if (lastTabIndex == 2) {
                phoneCardNumber = numberInput.getText().toString();
                phoneCardPassword = passwordInput.getText().toString();
            } else lastTabIndex = 0;
            lastTabIndex = channel;
            changed = true;
        }
        return changed;
    }

    @Override
    public void onPayTypeSelected(int channel) {
        // Choosing the tab that is already active does nothing.
        if (!checkTabChanged(channel)) {
            return;
        }
        switch (channel) {
            // Online banking shows the amount row (pay_number_layout) and hides the card number,
            // password, carrier and face-value rows; the amount clamp turns on only here.
            case 0:
                // 网银
                autoPay = false;
                amountWatcherEnabled = true;
                payChannel = PayType.NETBANK;
                rootView.findViewById(R.id.ld_pay_number).setVisibility(View.GONE);
                rootView.findViewById(R.id.tip_text).setVisibility(View.GONE);
                middleLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                payMoneyTip.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pay_number_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pay_password_layout).setVisibility(View.GONE);
                break;
            // One-card shows the number and password fields but hides both button rows, so carrier
            // and face value play no part in this channel.
            case 1:
                // 一卡通
                autoPay = false;
                amountWatcherEnabled = false;
                payChannel = PayType.ONECARD;
                rootView.findViewById(R.id.ld_pay_number).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pay_password_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tip_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.pay_number_layout).setVisibility(View.GONE);

                middleLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                numberInput.setHint("请输入一卡通卡号");
                passwordInput.setHint("请输入一卡通密码");
                payMoneyTip.setVisibility(View.GONE);
                // 切换后让卡号输入框获取焦点，并恢复之前的输入
                numberInput.setFocusable(true);
                numberInput.setFocusableInTouchMode(true);
                numberInput.requestFocus();
                numberInput.setText(oneCardNumber);
                // Places the cursor at the end of the restored text, for example 16 for a
                // 16-character number; an empty value gives 0.
                numberInput.setSelection((oneCardNumber.length() > 1) ? oneCardNumber.length() : 0);
                passwordInput.setText(oneCardPassword);
                passwordInput.setSelection((oneCardPassword.length() > 1) ? oneCardPassword.length() : 0);
                break;
            // Phone cards are the only channel that shows the carrier and face-value rows and the
            // only one that sets autoPay to true.
            case 2:
                // 充值卡
                autoPay = true;
                amountWatcherEnabled = false;
                payChannel = PayType.PHONECARDS;
                rootView.findViewById(R.id.ld_pay_number).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pay_password_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tip_text).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pay_number_layout).setVisibility(View.GONE);
                middleLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                numberInput.setHint("手机充值卡序列号");
                passwordInput.setHint("手机充值卡密码");
                payMoneyTip.setVisibility(View.GONE);
                // 切换后让卡号输入框获取焦点，并恢复之前的输入
                numberInput.setFocusable(true);
                numberInput.setFocusableInTouchMode(true);
                numberInput.requestFocus();
                numberInput.setText(phoneCardNumber);
                numberInput.setSelection((phoneCardNumber.length() > 1) ? phoneCardNumber.length() : 0);
                passwordInput.setText(phoneCardPassword);
                passwordInput.setSelection((phoneCardPassword.length() > 1) ? phoneCardPassword.length() : 0);
                break;
        }

    }

    /**
     * 改变按钮背景
     *
     * @param views    按钮组
     * @param curFocus 按钮索引
     * @param selected 是否选中
     */
    private void setTabBackground(TextView[] views, int curFocus, boolean selected) {
        // Chooses the drawable by position: index 0 gets the left pair, the last index the right
        // pair, and all others the middle pair. In a one-button group, index 0 is checked first,
        // so it gets the left pair.
        if (curFocus == 0) {
            views[curFocus].setBackgroundResource(
                    selected ? R.drawable.box_left_choice : R.drawable.box_left_normal);
        } else if (curFocus == (views.length - 1)) {
            views[curFocus].setBackgroundResource(
                    selected ? R.drawable.box_right_choice : R.drawable.box_right_normal);
        } else {
            views[curFocus].setBackgroundResource(
                    selected ? R.drawable.box_middle_choice : R.drawable.box_middle_normal);
        }
    }

    /**
     * Resets every carrier button to unselected text colour and background, then highlights the
     * tapped one, using the index stored in its tag by bindViews.
     */
    private class TopTypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < topTypeViews.length; i++) {
                topTypeViews[i].setTextColor(getResources().getColor(R.color.pay_text_color));
                setTabBackground(topTypeViews, i, false);
            }

            topTypeIndex = (int) v.getTag();
            setTabBackground(topTypeViews, topTypeIndex, true);
            topTypeViews[topTypeIndex].setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Field initialisers run at construction, so this listener already exists when onCreateView
     * calls bindViews.
     */
    private TopTypeClickListener topTypeClickListener = new TopTypeClickListener();

    /**
     * Same selection logic as the carrier row, applied to the face-value row and bottomTypeIndex.
     */
    private class BottomTypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < bottomTypeViews.length; i++) {
                bottomTypeViews[i].setTextColor(getResources().getColor(R.color.pay_text_color));
                setTabBackground(bottomTypeViews, i, false);
            }
            bottomTypeIndex = (int) v.getTag();
            setTabBackground(bottomTypeViews, bottomTypeIndex, true);
            bottomTypeViews[bottomTypeIndex].setTextColor(getResources().getColor(R.color.white));
        }
    }



    private BottomTypeClickListener bottomTypeClickListener = new BottomTypeClickListener();

    /**
     * Maps face-value index 0..4 to "10", "20", "30", "50" and "100"; any other index returns
     * null. For example, the third button gives index 2 and "30". It also writes the result into
     * extraInfo, so every call from validateInput or payByChannel updates that inherited field.
     */
    private String getDenomination() {
        String cardWorth = null;
        // 根据选择类型的索引给出卡内真实面额的数值
        switch (bottomTypeIndex) {
            case 0:
                cardWorth = "10";
                break;
            case 1:
                cardWorth = "20";
                break;
            case 2:
                cardWorth = "30";
                break;
            case 3:
                cardWorth = "50";
                break;
            case 4:
                cardWorth = "100";
                break;
            default:
                break;
        }
        extraInfo = cardWorth;
        return cardWorth;
    }

    /**
     * Returns null for any carrier index outside 0..2.
     */
    private String getCardTypeCode() {
        String cardType = null;
        // 卡种类型代码，如移动对应1，联通对应2，电信对应3
        switch (topTypeIndex) {
            case 0:
                cardType = "1";
                break;
            case 1:
                cardType = "2";
                break;
            case 2:
                cardType = "3";
                break;

            default:
                break;
        }
        return cardType;
    }

    @Override
    public void onClick(View v) {
        // The pay button is the only view that registers this fragment as its click listener.
        switch (v.getId()) {
            case R.id.pay_button: {
                // paying stays true from submitOrder until an OrderEvent failure, a PayEvent or an
                // ErrorEvent arrives, so presses in between are ignored.
                if (paying) {
                    return;
                }
                if (!isNetworkAvailable()) {
                    return;
                }
                if (!validateInput(payChannel)) {
                    return;
                }
                // The flag is written before the dialog opens, so the tip appears only once; after
                // a cancel, the next press submits directly.
                boolean showTips = SharedPrefsHelper.create(getActivity()).getBoolean("show_tips", false);
                if (payChannel == PayType.PHONECARDS && showTips == false) {
                    SharedPrefsHelper.create(getActivity()).putBoolean("show_tips", true);
                    showPhoneCardTipDialog();
                } else {
                    // The duplicate guard applies only when the card number matches the last
                    // phone-card payment and the last order id occurs as a substring of the saved
                    // "save_orders" string; lastPayNumber is set only for phone cards.
                    String orders = SharedPrefsHelper.create(MobilePayApplication.getInstance()).getString("save_orders", null);
                    if (lastPayNumber != null
                            && lastOrderId != null && orders != null && orders.contains(lastOrderId)
                            && lastPayNumber.equals(numberInput.getText().toString())) {
                        CommonUtils.showToast(getActivity(), "支付请求处理中，请勿重复操作", Toast.LENGTH_SHORT);
                        return;
                    }
                    submitOrder();
                }
                break;
            }
        }
    }

    /**
     * Confirm dismisses the dialog and submits; cancel only dismisses it, leaving paying false so
     * the user can press pay again.
     */
    private void showPhoneCardTipDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(getActivity());
        dialog.setMessage("充值卡不支持分次充值，卡实际面值必须和您所选的面值一致");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitOrder();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void submitOrder() {
        // Setting paying first blocks re-entry from onClick while the loading dialog and the
        // verification request are pending.
        paying = true;
        CommonUtils.showDialogBlockingBack(loadingDialog, "正在进行操作，请稍候...", true);
        // 将用户输入的密码存储到Preferences中
        SharedPrefsHelper.create(getActivity()).putString("000001027", passwordInput.getText().toString());
        cancelRequests();
        // The answer is delivered as an OrderEvent to onVerifyOrderFinish.
        ApiUrls.getInstance().verifyOrder();
    }

    @Subscribe
    public void onVerifyOrderFinish(OrderEvent event) {
        Logger.log(tag, "onVerifyOrderFinish");
        CommonUtils.dismissDialog(loadingDialog);
        if (event.code == 0) {
            lastOrderId = event.orderId;
            payByChannel(event.key, event.orderId);
        } else {
            CommonUtils.showToast(getActivity(), "获取数据失败,请稍后再试!",
                    Toast.LENGTH_SHORT);
            paying = false;
        }
    }

    @Subscribe
    public void handlePay(PayEvent event) {
        handleOrderResponse(event.result, lastOrderId);
        paying = false;
    }

    @Subscribe
    public void handleError(ErrorEvent event) {
        if ("dismiss".equalsIgnoreCase(event.message)) {
            CommonUtils.dismissDialog(loadingDialog);
            paying = false;
        } else if (event.code != 0) {
            CommonUtils.showToast(getActivity(), "获取数据失败,请稍后再试!",
                    Toast.LENGTH_SHORT);
            CommonUtils.dismissDialog(loadingDialog);
            paying = false;
        }
    }

    protected void payByChannel(String key, String orderId) {
        Logger.log(tag, "payByTab");
        // Online banking opens showPayTypeDialog with the typed amount. One-card calls
        // reportSubscription with the number and password. Phone cards call reportPayment with the
        // face value and carrier codes, then record the card number for the duplicate guard in
        // onClick.
        switch (payChannel) {
            case NETBANK:
                showPayTypeDialog(key, orderId, amountInput.getText().toString());
                break;
            case ONECARD:
                payService.reportSubscription(key, orderId, "1", "000001027", numberInput.getText().toString(),
                        passwordInput.getText().toString());
                break;
            case PHONECARDS:
                payService.reportPayment(key, orderId, "000001027", numberInput.getText().toString(),
                        passwordInput.getText().toString(), getDenomination(), getCardTypeCode());
                lastPayNumber = numberInput.getText().toString();
                break;
            default:
                break;
        }
    }

    private boolean validateInput(PayType payType) {
        // Online banking needs a non-empty amount that does not start with "0"; the watcher has
        // already kept it within 1..200. One-card needs exactly 16 characters for both number and
        // password. Phone cards need non-empty fields, then carrier-specific lengths
        // (number/password): index 0 17/18, index 1 15/19, index 2 19/18. For example, carrier 1
        // with a 15-character number and an 18-character password gets the password message.
        switch (payType) {
            case NETBANK:
                if (TextUtils.isEmpty(amountInput.getText())) {
                    CommonUtils.showToast(getActivity(), "输入金额不能为空", Toast.LENGTH_SHORT);
                    return false;
                }
                String tempStr = amountInput.getText().toString();
                if (tempStr.startsWith("0")) {
                    CommonUtils.showToast(getActivity(),
                            "输入金额不能以0开始", Toast.LENGTH_SHORT);
                    return false;
                }
                break;
            case ONECARD:
                if (numberInput.getText().length() != 16) {
                    CommonUtils.showToast(getActivity(), "请输入正确长度的卡号", Toast.LENGTH_SHORT);
                    return false;
                }
                if (passwordInput.getText().length() != 16) {
                    CommonUtils.showToast(getActivity(), "请输入正确长度的密码", Toast.LENGTH_SHORT);
                    return false;
                }

                break;
            case PHONECARDS:
                if (TextUtils.isEmpty(numberInput.getText())) {
                    CommonUtils.showToast(getActivity(), "充值卡号不能为空", Toast.LENGTH_SHORT);
                    return false;
                }

                if (TextUtils.isEmpty(passwordInput.getText())) {
                    CommonUtils.showToast(getActivity(), "充值密码不能为空", Toast.LENGTH_SHORT);
                    return false;
                }

                String alertText = null;
                switch (topTypeIndex) {
                    case 0:// 移动
                        if (numberInput.getText().length() != 17) {
                            alertText = "请输入正确长度的移动充值卡卡号";
                        } else if (passwordInput.getText().length() != 18) {
                            alertText = "请输入正确长度的移动充值卡密码";
                        }
                        break;
                    case 1:// 联通
                        if (numberInput.getText().length() != 15) {
                            alertText = "请输入正确长度的联通充值卡卡号";
                        } else if (passwordInput.getText().length() != 19) {
                            alertText = "请输入正确长度的联通充值卡密码";
                        }
                        break;
                    case 2:// 电信
                        if (numberInput.getText().length() != 19) {
                            alertText = "请输入正确长度的电信充值卡卡号";
                        } else if (passwordInput.getText().length() != 18) {
                            alertText = "请输入正确长度的电信充值卡密码";
                        }
                        break;
                    default:
                        break;
                }
                if (alertText != null) {
                    CommonUtils.showToast(getActivity(), alertText, Toast.LENGTH_SHORT);
                    return false;
                }
                // Carrier index 0 skips this face-value check; the other carriers call
                // getDenomination, which also sets extraInfo.
                if (topTypeIndex != 0) {
                    if (Integer.parseInt(getDenomination()) == 0) {
                        CommonUtils.showToast(getActivity(), "请选择正确的充值面额", Toast.LENGTH_SHORT);
                        return false;
                    }
                }
                break;
        }
        return true;
    }
}
