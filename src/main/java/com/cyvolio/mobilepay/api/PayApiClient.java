/*
 * Builds tracking URLs for install and login events and sends each as a GET request through
 * ApiClient. getInstance creates the single instance and, on its first call only, stores the
 * telephony device id, the OS release and the device model in static fields. buildUrl reads those
 * fields together with LoginManager and CommonUtils values to fill u1 to u9, then appends each
 * caller argument as u10, u11 and so on. The request methods pass their event name and arguments
 * to buildUrl and hand the result to sendRequest, whose handler only defers to its base class.
 */
package com.cyvolio.mobilepay.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.service.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.Header;

/**
 * 支付API客户端
 */
public class PayApiClient {
	
	private static String osVersion;
	
	private static String deviceId;
	
	private static String deviceModel;
	
	private static PayApiClient instance;
	
	
    public static PayApiClient getInstance() {
        if (instance == null) {
        	instance = new PayApiClient();
        	TelephonyManager tm = (TelephonyManager)MobilePayApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        	// Read once per process; when the telephony service returns null, a fixed string is
        	// stored instead, so u3 never carries null.
        	deviceId = tm.getDeviceId();
    		if (null==deviceId) {
    			deviceId = "00000000000";
    		}
        	osVersion = Build.VERSION.RELEASE;
        	// Spaces become hyphens because buildUrl appends this value without URL encoding.
        	deviceModel = Build.MODEL.replace(" ", "-");
        }
        return instance;
    }
    
    
	
	/**
	 * 获取最终url
     * @param url 请求地址
     * @param action 用户行为
	 * @param params 附加参数, 依次作为u10, u11...
	 * @return 带统计参数的完整url
	 */
	private String buildUrl(String url, String action, Object... params) {
		long time = System.currentTimeMillis();
		final StringBuilder sb = new StringBuilder(url);
		LoginManager loginManager = LoginManager.getInstance();
		//版本号&设备id&通信
		sb.append("?u=" + action);
		sb.append("&u1=" + CommonUtils.getVersionName());
		sb.append("&u2=" + loginManager.getDeviceId());
		sb.append("&u3=" + deviceId);
		sb.append("&u4=" + loginManager.getUserId());
		sb.append("&u5=" + time);
		sb.append("&u6=" + osVersion);
		sb.append("&u7=" + CommonUtils.getNetworkType(MobilePayApplication.getInstance()));
		sb.append("&u8=" + deviceModel);
		sb.append("&u9=" + CommonUtils.getPartnerId(MobilePayApplication.getInstance()));
		// Extra arguments are numbered from 10 in argument order; a null becomes "empty", and each
		// is URL-encoded as UTF-8, keeping the raw text if encoding throws. Example:
		// requestLogin(1, null, 5L, 2) adds u10=1&u11=empty&u12=5&u13=2.
		int i=10;
        for (Object param : params) {
        	if (null == param) {
        		param = "empty";
        	}
            String p = param.toString();
            try {
				p = URLEncoder.encode(p, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            sb.append("&u" + (i++) + "=" + p);
        }
        // A new random int on every call makes two otherwise identical requests produce different
        // URLs.
        sb.append("&rd=" + new Random().nextInt());
		return sb.toString();
	}
	
	
	/**
	 * 安装统计
	 */
	public void requestInstall(int type) {
		String url = buildUrl("http://m.pay.example/install.cs", "xl_mobilepay_install", type);
		sendRequest(url);
	}
	
	
	/**
	 * 登录统计
	 */
	public void requestLogin(Integer type, String reason, Long dtime, Integer price) {
		String url = buildUrl("http://m.pay.example/login.cs", "xl_mobilepay_dl", type, reason, dtime, price);
		sendRequest(url);
	}
	
	
    private void sendRequest(String url) {
        ApiClient.get(url, new HttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

        });
    }

}
