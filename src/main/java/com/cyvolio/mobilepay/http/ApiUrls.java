package com.cyvolio.mobilepay.http;

import com.cyvolio.mobilepay.event.ErrorEvent;
import com.cyvolio.mobilepay.event.OrderEvent;
import com.cyvolio.mobilepay.event.PayEvent;
import com.cyvolio.mobilepay.model.ProductParser;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's addresses, and the requests whose answers go out on the EventBus. The JVM property
 * mobilepay.server, when set, replaces the scheme and host of every address.
 */
public class ApiUrls {

	public static final String CHECK_UPDATE = route("http://m.pay.example/update/update.xml");
	public static final String CHECK_PAY_PASSWORD = route("http://m.pay.example/checkPayPwd.do?onlyjson=1");
	public static final String PRODUCT_INFO = route("http://m.pay.example/getProductInfo.do?onlyjson=1");
	public static final String BANNER_INFO_URL = route("http://banner.example/1.0/js/banner.js");
	public static final String ORDER_URL = route("https://m.pay.example/getOrderId.do?onlyjson=1");
	public static String reportUrl = route("https://m.pay.example/report.do?");
	public static String queryUrl = route("https://m.pay.example/queryOrder.do?onlyjson=1");

	private static final ApiUrls instance = new ApiUrls();
	private int generation;

	public static ApiUrls getInstance() {
		return instance;
	}

	public static String route(String url) {
		String server = System.getProperty("mobilepay.server");
		int start = url == null ? -1 : url.indexOf("://");
		if (server == null || start < 0) {
			return url;
		}
		int end = url.indexOf('/', start + 3);
		return server + (end < 0 ? "" : url.substring(end));
	}

	/** Drops the answers of the requests still running. */
	public synchronized void cancelAll() {
		generation++;
	}

	public void report(String url) {
		request(url, new Reply() {
			Object event(String content) {
				return new PayEvent(content);
			}
		});
	}

	public void requestProducts() {
		request(PRODUCT_INFO, new Reply() {
			Object event(String content) throws JSONException {
				return ProductParser.parse(new JSONObject(content));
			}
		});
	}

	public void verifyOrder() {
		request(ORDER_URL, new Reply() {
			Object event(String content) throws JSONException {
				JSONObject json = new JSONObject(content);
				JSONObject data = json.optJSONObject("data");
				return new OrderEvent(json.getInt("rtn"), data == null ? null : data.optString("orderid"),
						data == null ? null : data.optString("key"));
			}
		});
	}

	private abstract static class Reply {
		abstract Object event(String content) throws JSONException;
	}

	private void request(String url, final Reply reply) {
		final int sent;
		synchronized (this) {
			sent = generation;
		}
		ApiClient.get(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				if (sent != generation) {
					return;
				}
				try {
					EventBus.getDefault().post(reply.event(content));
				} catch (JSONException e) {
					EventBus.getDefault().post(new ErrorEvent(-1, e.getMessage()));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (sent == generation) {
					EventBus.getDefault().post(new ErrorEvent(-1, error.getMessage()));
				}
			}
		});
	}
}
