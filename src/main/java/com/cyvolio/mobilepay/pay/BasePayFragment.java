/*
 * Shared base for payment fragments: holds the loading dialog, the logged-in username and the fee,
 * pay-type and business-number values that the host sets through setters, and runs the two payment
 * paths. showPayTypeDialog lets the user choose net banking, which posts to the server in
 * requestOrder and then hands the decoded order info to launchSecurePay, or the other option,
 * which passes the order to StatReporter.reportOrder. handleOrderResponse interprets an order
 * reply either as an HTML redirect page opened in WebPayActivity or as a JSON reply shown as a
 * toast. The paying flag is shared with subclasses to block a second submission and is cleared on
 * each path that ends an attempt.
 */
package com.cyvolio.mobilepay.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.activitys.WebPayActivity;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.http.RequestParams;
import com.cyvolio.mobilepay.model.ResultInfo;
import com.cyvolio.mobilepay.model.StatReporter;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.ResponseParser;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.views.CustomDialog;
import com.cyvolio.mobilepay.views.LoadingDialog;
import com.cyvolio.mobilepay.zhifubao.MobileSecurePayHelper;
import com.cyvolio.mobilepay.zhifubao.MobileSecurePayer;
import com.cyvolio.mobilepay.zhifubao.ResultChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePayFragment extends Fragment {
    /**
     * Payment methods; subclasses map list indexes onto them in onPayTypeSelected.
     */
    public enum PayType {
        NETBANK, ONECARD, LEIDIAN, PHONECARDS
    }

    protected LoadingDialog loadingDialog;

    protected RadioGroup payTypeGroup;
    protected RadioButton netbankRadio;
    protected RadioButton cardRadio;

    protected String username;

    protected StatReporter payService = StatReporter.getInstance();
    /**
     * When true, a successful JSON order reply is saved locally and a message service is started;
     * defaults to false.
     */
    protected boolean autoPay = false;
    /**
     * Appended to the saved order string when not null.
     */
    protected String extraInfo;

    /**
     * Fee strings in hundredths of the shown amount; BusinessPayFragment divides them by 100, e.g.
     * "1500" shows as 15.0.
     */
    protected String monthlyFee;
    protected String yearlyFee;
    protected String payType;
    /**
     * Sent as "bizno"; when null, requestOrder and the dialog's second option store a fixed
     * default here, which later calls then reuse.
     */
    protected String bizNo;

    /**
     * Returns false when loadingDialog has not been created yet, that is before onCreate.
     */
    public boolean isDialogShowing() {
        if (loadingDialog != null) {
            return loadingDialog.isShowing();
        } else {
            return false;
        }
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
    public void setYearlyFee(String yearlyFee) {
        this.yearlyFee = yearlyFee;
    }

    public void setMonthlyFee(String monthlyFee) {
        this.monthlyFee = monthlyFee;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that every later show or dismiss call has a dialog to act on.
        loadingDialog = new LoadingDialog(getActivity());
        // username stays null when no member info is stored; subclasses check for null before
        // showing it.
        if (LoginManager.getInstance().getMemberInfo() != null) {
            this.username = LoginManager.getInstance().getMemberInfo()._username;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * BusinessPayFragment calls this right before starting a new order verification.
     */
    protected void cancelRequests() {
        ApiUrls.getInstance().cancelAll();
    }

    protected String extractUrl(String html) {
        String url;
        int start = html.indexOf("url=http:");
        String noheader = html.substring(start);
        url = noheader.substring("url=".length(), noheader.indexOf("\""));
        return url;
    }

    protected void handleOrderResponse(String response, String orderId) {
        // A reply starting with "<!DOCTYPE" is a page carrying a redirect URL, which is opened in
        // WebPayActivity through the "html" extra.
        if (response.startsWith("<!DOCTYPE")) {
            String url = extractUrl(response);
            Intent intent = new Intent();
            intent.putExtra("html", url);
            intent.setClass(getActivity(), WebPayActivity.class);
            startActivity(intent);
        } else if (response.startsWith("{\"")) {
            JSONObject result;
            try {
                result = new JSONObject(response);
                int rtn = result.getInt("rtn");
                if (rtn == 0) {
                    if (autoPay) {
                        // 支付完成，保存订单
                        String fee = orderId;
                        // 保存支付费用信息
                        if (extraInfo != null) {
                            // Saved string is orderId*extraInfo*0, e.g. "1001*abc*0"; without
                            // extraInfo only the orderId is saved.
                            fee = new StringBuilder().append(fee).append("*")
                                    .append(extraInfo).append("*0").toString();
                        }
                        CommonUtils.addSavedOrder(fee);
                        // 发送通知
                        Intent intent = new Intent();
                        intent.setAction("com.cyvolio.mobilepay.messageservice");
                        getActivity().startService(intent);
                    }
                }
                // The "msg" toast is shown for any rtn value; if "data" is missing, the
                // JSONException skips the toast and leaves paying unchanged.
                JSONObject object = result.getJSONObject("data");
                String msg = object.optString("msg");
                CommonUtils.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
                paying = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A reply that is neither HTML nor a JSON object only gets a generic error toast; the
            // loading dialog is dismissed after all three branches.
            CommonUtils.showToast(getActivity(), "对不起！订单生成出现问题，请稍后重试！",
                    Toast.LENGTH_SHORT);
        }
        CommonUtils.dismissDialog(loadingDialog);
    }

    protected boolean isNetworkAvailable() {
        boolean isNetworkConnected = CommonUtils.isNetworkConnected(getActivity());
        if (!isNetworkConnected) {
            CommonUtils.showToast(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
        }
        return isNetworkConnected;
    }

    /**
     * Guards against double submission: subclasses set it when a payment starts, and it is cleared
     * when the attempt ends by success, error or dialog dismissal.
     */
    protected boolean paying = false;
    /**
     * Receives the results of MobileSecurePayer.pay; the 1 passed in launchSecurePay matches the
     * case handled here.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String strRet = (String) msg.obj;
                switch (msg.what) {
                case 1:
                    try {
                        int i = strRet.indexOf("resultStatus=");
                        int j = strRet.indexOf("};memo=");
                        // Takes the text between "resultStatus={" and "};memo="; e.g.
                        // "resultStatus={9000};memo=..." gives i=0, j=18 and substring(14, 18),
                        // which is "9000". Any parse error in this block is swallowed.
                        String strStatus = strRet.substring("resultStatus={".length() + i, j);
                        ResultChecker resultChecker = new ResultChecker(strRet);
                        int retVal = resultChecker.checkSign();
                        if (retVal != 1) {
                            strStatus.equals("9000");
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * @param key
     *            用户签名key
     * @param orderId
     *            订单号
     * @param number
     *            月数
     */
    protected void requestOrder(String key, String orderId, String number) {
        // Dismissed again in onFinish, whatever the outcome of the post.
        CommonUtils.showDialog(loadingDialog, "正在加载数据...");

        RequestParams requestParams = new RequestParams();
        // paytype is always "N1" on this path; "t" carries the current time in milliseconds.
        requestParams.put("paytype", "N1");
        requestParams.put("month", number);
        if (bizNo == null) {
            bizNo = "000001027";
        }
        requestParams.put("bizno", bizNo);
        requestParams.put("orderid", orderId);
        requestParams.put("key", key);
        requestParams.put("t", System.currentTimeMillis() + "");

        ApiClient.post("https://m.pay.example/paybiz.do?onlyjson=1", requestParams, new HttpResponseHandler() {
            @Override
            public void onFinish() {
                CommonUtils.dismissDialog(loadingDialog);
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                super.onSuccess(statusCode, headers, content);
                // Null content shows nothing; only code 0 with a non-null message goes on to
                // secure pay, after URL-decoding it as UTF-8, e.g. "a%3Db" becomes "a=b".
                if (null != content) {
                    ResultInfo response = ResponseParser.parseSimpleResponse(content);
                    if (response.getCode() == 0) {
                        if (null != response.getMessage()) {
                            String info = null;
                            try {
                                info = URLDecoder.decode(response.getMessage(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            launchSecurePay(info);
                        }
                    } else {
                        // On a non-zero code the data field holds the error text; null or empty
                        // falls back to a generic message.
                        String message = response.getData();
                        if (null == message || "".equals(message)) {
                            message = "加载数据失败";
                        }
                        CommonUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                CommonUtils.showToast(getActivity(), "数据加载失败", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Does nothing when the helper reports the secure pay service unavailable; paying is cleared
     * in finally as soon as pay returns or throws, not when the result reaches resultHandler.
     */
    protected void launchSecurePay(String infor) {
        MobileSecurePayHelper mobileSecurePayHelper = new MobileSecurePayHelper(getActivity());
        // 检测安全支付服务
        if (mobileSecurePayHelper.detectMobile_sp()) {
            try {
                // 调用pay方法进行支付
                MobileSecurePayer msp = new MobileSecurePayer();
                msp.pay(infor, resultHandler, 1, getActivity());
            } catch (Exception e) {
                CommonUtils.showToast(getActivity(), getResources().getString(R.string.remote_call_failed), Toast.LENGTH_SHORT);
            } finally {
                paying = false;
            }
        }

    }

    /**
     * Net banking is preselected; the positive button routes the choice, and any dismissal of the
     * dialog clears paying so the pay button works again.
     */
    protected void showPayTypeDialog(final String key, final String orderId, final String month) {
        View dlgView = LayoutInflater.from(getActivity()).inflate(
                R.layout.alert_dialog_select_paytype, null);
        payTypeGroup = (RadioGroup)dlgView.findViewById(R.id.radioGroup);
        netbankRadio = (RadioButton)dlgView.findViewById(R.id.radiobutton1);
        cardRadio = (RadioButton)dlgView.findViewById(R.id.radiobutton2);
        payTypeGroup.check(R.id.radiobutton1);

        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(getActivity());
        builder.setView(dlgView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 网银支付
                if (netbankRadio.isChecked()) {
                    requestOrder(key, orderId, month);
                } else {
                    // Same fixed default as in requestOrder, stored in the field for later calls.
                    if (bizNo == null) {
                        bizNo = "000001027";
                    }
                    payService.reportOrder(key, orderId, month, bizNo);
                }
            }
        });

        android.app.AlertDialog payTypeDialog = builder.create();
        payTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                paying = false;
            }
        });
        payTypeDialog.show();
    }

    /**
     * Subclasses switch their layout for a list index here.
     */
    public abstract void onPayTypeSelected(int index);

}
