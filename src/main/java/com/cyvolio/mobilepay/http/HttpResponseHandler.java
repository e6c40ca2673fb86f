package com.cyvolio.mobilepay.http;

import org.apache.http.Header;

public class HttpResponseHandler {

	public void onStart() {
	}

	public void onSuccess(int statusCode, Header[] headers, String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish() {
	}
}
