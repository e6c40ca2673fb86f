/*
 * Gathers app-wide static helpers: device, version and storage queries, network classification, a
 * locally saved list of order ids, the session cookie string, and shared toast and loading-dialog
 * display. getNetworkType maps the active connection to a text label using getNetworkGeneration
 * and access-point checks. getNetworkBufferSize then turns that label into a byte count. The
 * static fields networkAvailable and networkType act as a cache: once getNetworkType finds no
 * usable network it sets both, and later calls return the cached "none" while networkAvailable
 * stays false. Saved order ids live in one SharedPrefsHelper string under "save_orders", joined by
 * "_", which addSavedOrder and removeSavedOrder read and rewrite.
 */
package com.cyvolio.mobilepay.parser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.activitys.HomeActivity;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.OrderListInfo;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.views.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonUtils {

    /**
     * Label that getNetworkType returns while networkAvailable is false; set to "none" when no
     * active usable network is found.
     */
    public static String networkType = "other";

    /**
     * While false, getNetworkType skips the ConnectivityManager query and returns networkType
     * directly.
     */
    public static boolean networkAvailable = true;
    
    /**
     * Set through setHomeCallback; holds a single callback reachable from any caller of this
     * class.
     */
    public static HomeActivity.HomeCallback homeCallback;
    /**
     * One Toast instance shared by every showToast call, created on first use.
     */
    private static Toast toast = null;

    // 得到当前版本号
    public static String getVersionName() {
        PackageInfo pi = null;
	      String text = null;
        try {
            pi = MobilePayApplication.getInstance().getPackageManager().getPackageInfo(MobilePayApplication
					.getInstance().getPackageName(), 0);
            text = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    // 得到可用的存储空间
    public static long getAvailableSdcardSize() {
        // Both stay 0 when external storage is not mounted, so the method then reports 0 MB.
        long blockSize = 0, availableBlocks = 0; 
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) 
        {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath()); 
            // The product is taken in long arithmetic and divided twice by 1024 to give MB; e.g.
            // 4096-byte blocks times 262144 free blocks is 1073741824 bytes, which is 1024 MB.
            blockSize = sf.getBlockSize();
            availableBlocks = sf.getAvailableBlocks();
        }
        //MB
        return blockSize * availableBlocks / 1024 /1024;
    }

    // 判断网络状态是否连接
    public static boolean isNetworkConnected(Context context) {
        // True only when an active network exists and reports isConnected; a missing service or no
        // active network gives false.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (null != info) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    // 将订单号保存到本地
    public static void addSavedOrder(String orderid) {
        // A null id is ignored and nothing is written.
        if (orderid == null) return;
        
        String orders = SharedPrefsHelper.create(MobilePayApplication.getInstance()).getString("save_orders", null);
        if (orders != null) {
            // Duplicates are skipped by exact match on each "_"-separated entry; e.g. stored "A_B"
            // plus "C" becomes "A_B_C", while adding "B" writes "A_B" back unchanged.
            if (!Arrays.asList(orders.split("_")).contains(orderid)) {
                orders += "_"+orderid;
            }
        } else {
            // The first id is stored alone, with no separator.
            orders = orderid;
        }
        SharedPrefsHelper.create(MobilePayApplication.getInstance()).putString("save_orders", orders);
    }
    
    /**
     * 删除保存订单号
     */
    public static void removeSavedOrder(String orderid) {
        if (orderid == null) return;
        
        String orders = SharedPrefsHelper.create(MobilePayApplication.getInstance()).getString("save_orders", null);
        // This substring check exits early when the id appears nowhere. Passing it does not mean
        // an entry matches; the loop below decides that.
        if (orders == null || !orders.contains(orderid)) {
            return;
        }

        String[] orderlist = orders.split("_");
        List<String> list = new ArrayList<String>();
        for(String str : orderlist) {
            list.add(str);
        }
        
        //移除现有的该订单
        int index = -1;
        // An entry matches when it is orderid itself or orderid followed by "*" and more fields.
        for(int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            // Only the first matching entry is removed; e.g. "A_B*x_C" with orderid "B" removes
            // "B*x" and stores "A_C".
            if (item.equals(orderid) || item.startsWith(orderid + "*")) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            list.remove(index);
        }
        
        //重新组装保存到本地
        StringBuffer buffer = new StringBuffer();
        for (String item : list) {
            buffer.append(item).append("_");
        }
        
        // The buffer is empty only when the removed entry was the sole one. Storing null then
        // removes the key, so addSavedOrder later starts a new list.
        if (buffer.length() > 0) {
            //去掉最后一个_
            buffer.delete(buffer.length()-1, buffer.length());
            SharedPrefsHelper.create(MobilePayApplication.getInstance()).putString("save_orders", buffer.toString());
        } else {
            SharedPrefsHelper.create(MobilePayApplication.getInstance()).putString("save_orders", null);
        }
        
    }

    // 获得缓存文件
    public static File getBannerCacheFile() {
        String url = "http://banner.example/1.0/js/banner.js";
        // The name is the cache key of a fixed script address, so every call returns the same file
        // inside bannerCacheDir.
        String cacheFileName = CacheKeyUtils.getCacheKey(url);
        File cacheFile = new File(AppConfig.bannerCacheDir
                + cacheFileName);

        return cacheFile;
    }

    // 创建缓存目录
    public static void createCacheDirs() {
        // mkdirs also creates missing parent directories; each directory is created only when
        // absent.
        File rootCacheDir = new File(AppConfig.rootCacheDir);
        if (!rootCacheDir.exists()) {
            rootCacheDir.mkdirs();
        }

        File tempCacheDir = new File(AppConfig.tempCacheDir);
        if (!tempCacheDir.exists()) {
            tempCacheDir.mkdirs();
        }

        File bannerCacheDir = new File(AppConfig.bannerCacheDir);
        if (!bannerCacheDir.exists()) {
            bannerCacheDir.mkdirs();
        }
    }

    public static String getCacheRootPath() {
        String cacheDir = "";
        // Uses the external storage root when mounted, otherwise the app's internal cache
        // directory. The result always ends with the file separator, so a name can be appended
        // directly.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            cacheDir = Environment.getExternalStorageDirectory().getPath();
        } else {
            cacheDir = MobilePayApplication.getInstance().getCacheDir().getPath();
        }
        cacheDir += java.io.File.separator;

        return cacheDir;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Unlike isNetworkConnected, this checks one transport type and also counts a connection
        // that is still being set up.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /***
     * 功能描述：获取安装客户端的版本号
     */
    public static String getPackageVersion() {
        // Looks up the package by its literal name and returns "" rather than null if the lookup
        // fails.
        String version = "";
        try {
            PackageInfo packInfo = MobilePayApplication.getInstance().getPackageManager()
                    .getPackageInfo("com.cyvolio.mobilepay", 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /***
     * 获取手机信息
     */
    public static String getDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        // Result has the form sdk_manufacturer_model, joined by "_".
        builder.append(Build.VERSION.SDK);
        builder.append("_");
        builder.append(Build.MANUFACTURER);
        builder.append("_");
        builder.append(android.os.Build.MODEL);
        return builder.toString();
    }

    public static String getTelephonyDeviceId() {
        String devId = "";
        TelephonyManager tm = (TelephonyManager) MobilePayApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        devId = tm.getDeviceId();
        // A null id is replaced by a fixed fallback string, so callers never receive null.
        if (devId == null) {
            devId = "000000000000000";
        }
        return devId;
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) MobilePayApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // Fills dm with the default display's size and density.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static String getPartnerId(Context context) {
        return context.getString(R.string.partner_id);
    }
    
    /**
     * 根据网络选择缓冲区大小
     * 
     * 2G-128KB (2G WAP-64KB)
     * 3G-256KB
     * WiFi-512KB
     * 4G及其他-32KB
     */
    public static int getNetworkBufferSize(Context context) {
        // Stays 0 for "none" and for any label not listed, so callers get 0 while offline.
        int bufferSize = 0;
        String network_type = getNetworkType(context);
        if (network_type.equalsIgnoreCase("none")) {
            
        } else if(network_type.equalsIgnoreCase("wifi")){
            bufferSize = 512*1024;
        } else if (network_type.equalsIgnoreCase("2g_net")) {
            bufferSize = 128*1024;
        }else if (network_type.equalsIgnoreCase("2g_wap")) {
            bufferSize = 64*1024;
        } else if (network_type.equalsIgnoreCase("3g")) {
            // E.g. "3g" gives 256*1024 = 262144 bytes.
            bufferSize = 256*1024;
        } else if (network_type.equalsIgnoreCase("other")) {
            bufferSize = 32*1024;
        } else if(network_type.equalsIgnoreCase("4g")) {
            bufferSize = 32*1024;
        }
        return bufferSize;
    }
    
    public static String getNetworkType(Context context) {
        String network = "none";
        // The cached offline state short-circuits the whole lookup and returns the stored label.
        if (networkAvailable == false) {
            return CommonUtils.networkType;
        }
        //取出当前网络类型
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            // The subtype is classified before the type check, but a WiFi connection wins whatever
            // the subtype gives.
            int gennetwork = getNetworkGeneration(info.getSubtype());
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                network = "wifi"; 
            } else if (gennetwork == 1) {
                try {
                    /*获取接入点信息*/
                    String proxyHost = info.getExtraInfo();
                    // Known WAP access-point names in the extra info mean "2g_wap". A null extra
                    // info throws here and is caught, so the method falls through to "2g_net".
                    if(proxyHost.equals("cmwap") || proxyHost.equals("3gwap") || proxyHost.equals("uniwap")){
                        return "2g_wap";
                    }
                    String APN = null;
                    // Otherwise the preferred access point's "user" column is read. A value
                    // starting with "ctwap" also gives "2g_wap", and the cursor is closed on both
                    // paths.
                    final Uri PREFER_APN_URI = Uri
                            .parse("content://telephony/carriers/preferapn");
                    Cursor mCursor = context.getContentResolver().query(
                            PREFER_APN_URI, null, null, null, null);
                    if (mCursor != null) {
                        if (mCursor.moveToFirst())
                            APN = mCursor.getString(mCursor.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(APN)) {
                            if (APN.startsWith("ctwap")) {
                                mCursor.close();
                                return "2g_wap";
                            }
                        }
                        mCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for any first-generation subtype not classified as WAP, including after
                // a caught exception.
                network = "2g_net";
            } else if (gennetwork == 2){
                network = "3g";
            } else if (gennetwork == 3){
                network = "4g";
            } else {
                network = "other";
            }    
        } else {
            // No active or available network also sets the shared cache, so later calls return
            // "none" without querying.
            networkAvailable = false;
            CommonUtils.networkType = "none";
            return CommonUtils.networkType;
        }
        return network;
    }
    
    /**
     * Maps TelephonyManager subtype constants to 1 (2G), 2 (3G) or 3 (LTE). Any other subtype
     * gives 0, which getNetworkType reports as "other".
     */
    private static int getNetworkGeneration(int networkType) {
        int type = 0;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = 3;
                break;
            default:
                type = 0;
        }
        return type;
    }
    
    public static String getSessionCookie() {
        String coks = null;
        //只有登录时才拼装cookie
        Logger.log("getCookieInfo", LoginManager.getInstance().getLoginState() + "");
        MemberInfo memberInfo = LoginManager.getInstance().getMemberInfo();
        // The cookie is built only for a member with a session id and a positive userid; otherwise
        // null is returned. E.g. session "s1", userid 7 and username "u" give
        // "sessionid=s1;userid=7;usrname=u;clientoperationid=" followed by
        // AppConfig.clientOperationId.
        if (memberInfo != null && memberInfo.session_id != null && memberInfo.userid > 0) {
            String cookie_sessionid = "sessionid=" + memberInfo.session_id;
            String cookie_userid = "userid=" + memberInfo.userid;
            String userName = "usrname=" + memberInfo._username;
            coks = cookie_sessionid + ";" + cookie_userid + ";" + userName + ";"
                    +"clientoperationid=" + AppConfig.clientOperationId;
        }
        return coks;
    }
    
    /**
     * 显示Toast
     */
	public static void showToast(Context ctx, 
			String text,
			int duration) {
		// Takes the application context of ctx, falling back to the application instance when ctx
		// is null.
		Context context = ctx == null ? null : ctx.getApplicationContext();
		if (context == null) {
			context = MobilePayApplication.getInstance();
		}
		
		// Reused after the first call, but each call still inflates a fresh message view and sets
		// gravity and duration again.
		if (toast == null) {
			toast = new Toast(context);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View msgView = inflater.inflate(R.layout.transient_notification, null);
		TextView msgText = (TextView) msgView.findViewById(R.id.message);
		msgText.setText(text);

		toast.setView(msgView);
		toast.setDuration(duration);
		toast.show();
	}
	
	public static boolean showDialog(LoadingDialog dialog, String message) {
		return showDialogBlockingBack(dialog, message, false);
	}
	
	/**
	 * Returns false only when dialog is null. Otherwise the dialog is dismissed first, so one
	 * already showing is reset, and then it is shown again with the new message.
	 */
	public static boolean showDialogBlockingBack(LoadingDialog dialog, String message, boolean isBlockBack) {
		boolean ret = false;
		if(dialog != null) {
			CommonUtils.dismissDialog(dialog);
			dialog.setLoadingMessage(message);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			// 屏蔽所有按键（包括返回键）
			if (isBlockBack) {
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returning true consumes every key event, including back, so keys cannot
						// close the dialog.
						return true;
					}
				});
			} else {
				// Clears any blocking listener left by an earlier blocking call on the same
				// dialog.
				dialog.setOnKeyListener(null);
			}
			
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
			dialog.show();
			ret = true;
		}
		return ret;
	}

	public static void dismissDialog(LoadingDialog dialog) {
		if(dialog != null) {
			try {
				// Any exception from dismiss is printed and not passed on to the caller.
				dialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取文件名
	 */
	public static String getFileName(String filename) {
		// With no "/", lastIndexOf gives -1 and the whole string is returned; "a/b/c.png" gives
		// "c.png". A null argument throws.
		int start = filename.lastIndexOf("/");
		filename = filename.substring(start + 1, filename.length());
		return filename;
	}
	
	public static String getPayChannelName(String payChannel) {
	    // Maps a channel code to its display label; unknown codes and null give null.
	    if ("A1".equals(payChannel)) {
	        return "雷点账户支付（需要支付密码）";
	    } else if ("N1".equals(payChannel)) {
	        return "支付宝安全支付";
	    } else if ("N2".equals(payChannel)) {
	        return "支付宝WAP支付";
	    } else if ("J2".equals(payChannel)) {
	        return "捷迅无线充值卡";
	    } else if ("S".equals(payChannel)) {
	        return "示例支付（一卡通）";
	    }
	    
	    return null;
	}
	
    public static void saveObjectToFile(OrderListInfo output) {
        // Writes to the same file that getBannerCacheFile returns. An existing file is deleted
        // first, and opening the stream creates it again before the object is serialized into it.
        File cacheFile = CommonUtils.getBannerCacheFile();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {

            if (cacheFile.exists()) {
                cacheFile.delete();
            } else {
                cacheFile.createNewFile();
            }

            fos = new FileOutputStream(cacheFile, true);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(output);
            oos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void setHomeCallback(HomeActivity.HomeCallback callback) {
        homeCallback = callback;
    }
    
    public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
        // Returns the 16-byte MD5 digest of the whole array; the declared exception comes from
        // getInstance when the algorithm is unavailable.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);
        return md.digest();
    }
}
