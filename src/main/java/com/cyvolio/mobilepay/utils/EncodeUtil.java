package com.cyvolio.mobilepay.utils;

import android.util.Base64;

public class EncodeUtil {

	public static String encode(String s) throws Exception {
		return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String decode(String s) throws Exception {
		return new String(Base64.decode(s, Base64.NO_WRAP), "UTF-8");
	}
}
