/*
 * Supplies a fixed integer that callers read as the app version code.
 */
package com.cyvolio.mobilepay.parser;

public class Constants {

	/**
	 * 获取当前的App VersionCode
	 */
	public static int getVersionCode() {
		return 274726913;
	}
}
