package com.cyvolio.mobilepay.parser;

import com.cyvolio.mobilepay.entity.VipInfo;
import com.cyvolio.mobilepay.model.ProductParser;

import java.io.File;

public class AppConfig {

	public static String rootCacheDir = CommonUtils.getCacheRootPath() + "MobilePay" + File.separator;
	public static String tempCacheDir = rootCacheDir + "temp" + File.separator;
	public static String bannerCacheDir = rootCacheDir + "banner" + File.separator;
	public static String APK_SAVE_DIR = rootCacheDir + "apk" + File.separator;

	public static String clientOperationId = "1";
	public static int productFlag = 0;
	public static boolean hasPayPassword = false;
	public static int screenWidth;
	public static int screenHeight;
	public static VipInfo vipInfo;
	public static ProductParser productInfo;
}
