package com.cyvolio.mobilepay.http;

import com.cyvolio.mobilepay.parser.CacheKeyUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(CacheKeyUtils.encode(e.getKey())).append('=').append(CacheKeyUtils.encode(e.getValue()));
		}
		return sb.toString();
	}
}
