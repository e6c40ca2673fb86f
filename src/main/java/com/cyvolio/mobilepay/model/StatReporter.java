/*
 * Sends payment statistics by building report URLs and passing them to the ApiUrls instance. Each
 * public method tags the request with its own paytype code, appends the current time in
 * milliseconds and sends the username as key.
 */
package com.cyvolio.mobilepay.model;

import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.parser.CacheKeyUtils;
import com.cyvolio.mobilepay.parser.ParamEncryptor;

public class StatReporter {
	
	private ApiUrls reporter;
	
	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and only
	 * once per class loader.
	 */
	private static class InstanceHolder {
		
		public static final StatReporter instance = new StatReporter();
	}
	
	private StatReporter() {
		reporter = ApiUrls.getInstance();		
	}
	
	public static StatReporter getInstance() {
		
		return InstanceHolder.instance;
	}
	
	public void reportOrder(String username, String orderId, String month, String bizNo) {
		
		String url = new UrlBuilder(ApiUrls.reportUrl)
		.appendPayType("N2").appendMonth(month)
		.appendTime(System.currentTimeMillis())
		.appendBizNo(bizNo).appendOrderId(orderId)
		.appendKey(username).build();
		
		reporter.report(url);
	}
	
	/**
	 * Unlike reportAutoPay, this method encodes sign and appends it without checking for null.
	 */
	public void reportSubscription(String username, String orderId, String month, String bizNo, String bankNo, String sign) {
		
		String url = new UrlBuilder(ApiUrls.reportUrl)
		.appendPayType("S").appendMonth(month)
		.appendBizNo(bizNo).appendTime(System.currentTimeMillis())
		.appendBankNo(bankNo).appendOther1(
				CacheKeyUtils.encode(sign))
		.appendOrderId(orderId)
		.appendKey(username).build();
		
		reporter.report(url);
	}
	
	public void reportPayment(String username, String orderId, String bizNo, String bankNo, String uid, String month, String sign) {
				
		UrlBuilder builder = new UrlBuilder(ApiUrls.reportUrl);
		
		// If encrypt throws, the chain stops before other1, so the report still goes out carrying
		// only paytype, bizno, month, t and bankno.
		try {
			builder.appendPayType("J2").appendBizNo(bizNo)
			.appendMonth(month).appendTime(System.currentTimeMillis())
			.appendBankNo(bankNo).appendOther1(
					ParamEncryptor.encrypt(uid, "changeme"))
			.appendOther2(month).appendOther3(sign)
			.appendOrderId(orderId)
			.appendKey(username);
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		String url = builder.build();
		
		reporter.report(url);
	}
	
	/**
	 * 是否自动缴费
	 */
	public void reportAutoPay(String username, String orderId, String month, String bizNo, String sign, int autoPay) {
		
		UrlBuilder builder = new UrlBuilder(ApiUrls.reportUrl);
		builder.appendPayType("A1").appendMonth(month).appendBizNo(bizNo)
		.appendOrderId(orderId).appendTime(System.currentTimeMillis())
		.appendAutoPay(String.valueOf(autoPay)).appendKey(username);
		
		// Here other1 lands after key, and it is left out entirely when sign is null.
		if (sign != null) 
			builder.appendOther1(CacheKeyUtils.encode(sign));
			
		String url = builder.build();
		reporter.report(url);
	}
	
}
