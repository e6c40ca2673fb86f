/*
 * Assembles a GET URL from a base address and query pairs, added in the order they are called.
 * Each append method adds "name=value&" exactly as given, with no escaping, and returns the
 * builder for chaining. build joins the base and the pairs, then appends onlyjson=1.
 */
package com.cyvolio.mobilepay.model;

public class UrlBuilder {
	
	private String baseUrl = "";
	private StringBuilder params = new StringBuilder(150);
	
	public UrlBuilder() {}
	
	public UrlBuilder(String baseUrl) {
		
		this.baseUrl = baseUrl;
	}
	
	public UrlBuilder appendTime(long timeInMills) {
		
		params.append("t=" + timeInMills + "&");
		
		return this;
	}
	
	public UrlBuilder appendPayType(String paytype) {
		
		// String concatenation writes a null value as the text "null".
		params.append("paytype=" + paytype + "&");
		
		return this;
	}
	
	public UrlBuilder appendBankNo(String bankNo) {
		
		params.append("bankno=" + bankNo + "&");
		
		return this;
	}
	
	public UrlBuilder appendMonth(String month) {
		
		params.append("month=" + month + "&");
		
		return this;
	}
	
	public UrlBuilder appendBizNo(String bizNo) {
		
		params.append("bizno=" + bizNo + "&");
		
		return this;
	}
	
	public UrlBuilder appendAutoPay(String onoff) {
		
		params.append("autopay=" + onoff + "&");
		
		return this;
	}
	
	public UrlBuilder appendOther1(String other1) {
		
		params.append("other1=" + other1 + "&");
		
		return this;
	}
	
	public UrlBuilder appendOther2(String other2) {
		
		params.append("other2=" + other2 + "&");
		
		return this;
	}
	
	public UrlBuilder appendOther3(String other3) {
		
		params.append("other3=" + other3 + "&");
		
		return this;
	}
	
	public UrlBuilder appendOrderId(String orderId) {
		
		params.append("orderid=" + orderId + "&");
		
		return this;
	}
	
	public UrlBuilder appendKey(String key) {
		
		params.append("key=" + key + "&");
		
		return this;
	}

	public String build() {
		
		String url;
		// A "?" is added unless the base already ends with one; for example, base "b" with
		// appendMonth("3") gives "b?month=3&" before the last step.
		if (baseUrl.endsWith("?"))
		
			url = baseUrl + params.toString();
		
		else
			
			url = baseUrl + "?" + params.toString();
		
		// With no pairs and base "b" the result is "b?&onlyjson=1", because only a trailing "&" is
		// reused.
		url = url.endsWith("&") ? url + "onlyjson=1" : url + "&onlyjson=1";
		
		return url;
				
	}

}
