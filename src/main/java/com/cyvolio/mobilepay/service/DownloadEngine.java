/*
 * Wraps native download and account libraries behind a lazily created single instance. Its
 * constructor starts a background HandlerThread, gathers app version, device, screen and partner
 * data, and passes them to the native initEtm; it then sets the network type and marks the engine
 * ready. Native code calls back through jniCall_loginCallBack, which forwards login results to the
 * registered EventListener. It also calls jniCall_switchThread, which queues a message that the
 * handler thread turns back into a native sendMessageHandler call. The device id is cached in a
 * static field.
 */
package com.cyvolio.mobilepay.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.base.EventListener;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.Constants;
import com.cyvolio.mobilepay.parser.Logger;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.PointHolder.Point3D;

import java.text.MessageFormat;

public class DownloadEngine {

	/**
	 * Starts as the literal string "null", which getDeviceId treats like a null reference, so the
	 * first call resolves a real id.
	 */
	private static String deviceId;

	static {
		// The native libraries must be loaded before any native method here runs, and ready stays
		// false until the constructor finishes.
		System.loadLibrary("common");
		System.loadLibrary("download_engine");
		System.loadLibrary("xunlei_share_android");
		handler = null;
		ready = false;
		deviceId = "null";
	}

	private static DownloadEngine instance;
	private final int capacity = 100;
	/**
	 * MessageFormat fills {0} with the package name, so com.cyvolio.mobilepay becomes
	 * /data/data/com.cyvolio.mobilepay/Thunder/.
	 */
	private final String pathTemplate = "/data/data/{0}/Thunder/";
    private MemberInfo memberInfo = new MemberInfo();

	private EventListener listener;
	private Context context;
	private HandlerThread handlerThread;
	private static Handler handler;
	public static boolean ready;

	private native int initEtm(Context context, DownloadEngine engine,
			String filePath, String app_version, int partner_id, int isVip,
			String osver, String platform, int widthPex, int heigthPex);

	public native int userLogin(String userName, String password);

	public native int setNetType(int type);

	public native int userLogout();

	public native int getMemberInfo();
	
	public native int keepMemberAlive();

	public native String getPeerId();

	public static native String getAccountKey();

	public void resetMemberInfo() {
        memberInfo = new MemberInfo();
    }
    
    public MemberInfo getCachedMemberInfo() {
        return memberInfo;
    }
    
    public void clearMemberInfo() {
        memberInfo = new MemberInfo();
    }

	public String getDeviceId() {
		// The id is resolved once, from the native peer id on Wi-Fi and from the telephony device
		// id otherwise; later calls return the cached static value.
		if (deviceId == null || deviceId.equals("null")) {
			if (CommonUtils.isWifiConnected(context)) {
				deviceId = getPeerId();
			} else {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// This local shadows the static field, so the result is written back through the
				// class name below.
				String deviceId = tm.getDeviceId();
				if (deviceId == null) {
					deviceId = "000000000000000";
				}
				DownloadEngine.deviceId = deviceId;
			}
		}
		return deviceId;
	}

	private DownloadEngine() {
		context = MobilePayApplication.getContext();
		handlerThread = new HandlerThread("DownloadEngine_HandlerThread");
		handlerThread.start();
		// The handler is created before initEtm so that jniCall_switchThread calls made during
		// native initialisation can already be queued.
		initHandler();
		String app_version = CommonUtils.getPackageVersion();
		String osver = CommonUtils.getDeviceInfo();
		String platform = CommonUtils.getTelephonyDeviceId();
		String filePath = MessageFormat.format(pathTemplate,
				context.getPackageName());
		DisplayMetrics metrics = CommonUtils.getDisplayMetrics();
		int partner_id = Constants.getVersionCode();
		// The partner id is read as hex after removing 0x, so 0x1A gives 26; if it is missing or
		// cannot be parsed, the version code stays in place.
		try {
			// 获取渠道号并转换为int
			String partner = CommonUtils.getPartnerId(context);
			if (partner != null) {
				partner = partner.replace("0x", "");
				partner_id = Integer.parseInt(partner, 16);
			}
		} catch (Exception e) {
		}
		initEtm(context, this, filePath, app_version, partner_id,
				AppConfig.productFlag, osver, platform, metrics.widthPixels,
				metrics.heightPixels);
		int net_type = CommonUtils.getNetworkBufferSize(context);
		setNetType(net_type);
		ready = true;
	}

	private void initHandler() {
		// Only what 100 is handled: the callback and user data packed by jniCall_switchThread are
		// handed back to native code on this thread.
		handler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					Bundle data = msg.getData();
					int callBack = data.getInt("callBack");
					int userData = data.getInt("userData");
					sendMessageHandler(callBack, userData);
					break;
				}
			}
		};
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The first call runs the full native initialisation in the constructor.
	 */
	public static DownloadEngine getInstance() {
		if (instance == null) {
			instance = new DownloadEngine();
		}
		return instance;
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	public void jniCall_loginCallBack(int event, int errorCode, int data) {
		Logger.log("jniCall_loginCallBack", "event=" + event + ",errorCode=" + errorCode);
		if (listener != null) {
			// The Point3D holds event, errorCode and data in that order, and
			// LoginManager.onLoginEvent reads the first two as x and y.
			listener.onLoginEvent(new Point3D(event, errorCode, data));
		}
	}

	public void jniCall_switchThread(int callBack, int userData) {
		// Until the handler exists, the request is dropped.
		if (handler != null) {
			Message msg = handler.obtainMessage(100);
			Bundle data = new Bundle();
			data.putInt("callBack", callBack);
			data.putInt("userData", userData);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	private static native void sendMessageHandler(int callBack, int userData);
}
