/*
 * Background service that polls the server for the payment status of saved recharge orders and
 * posts a notification when an order settles. onCreate prepares a notification template and starts
 * PollThread. Each loop rereads the save_orders preference in buildQueryUrl, which also sets the
 * shared fields orderInfo, rechargeAmount, lastOrderId and retryCount; it then sleeps for
 * getPollInterval and fetches the status through requestOrderStatus. Settled orders are removed,
 * and the service stops itself once no saved orders remain. onDestroy clears the loop flag and
 * writes the retry count back.
 */
package com.cyvolio.mobilepay.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.activitys.AccountListActivity;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service{

	private PollThread pollThread = null;
	private Intent notifyIntent = null;
	private PendingIntent pendingIntent = null;
	/**
	 * id值每次递增以不覆盖前一个通知
	 */
	private int notifyId = 1000;
	
	private Notification notification = null;
	private NotificationManager notificationManager = null;			
	
	/**
	 * Number of polls made for the current order. It is loaded from the saved entry when a new
	 * order comes up and incremented after every loop. It sets both the sleep time and the forced
	 * failure in requestOrderStatus.
	 */
	private int retryCount = 0;
	
	private String lastOrderId = "-1";
	private String orderInfo;
	private String rechargeAmount;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		
		// Each post builds its notification with this one's icon, ticker and sound, and its own text and id.
		notification = new Notification();
		notification.icon = R.drawable.small_logo;
		notification.tickerText = "新消息";
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notifyIntent = new Intent(this, AccountListActivity.class);
		notifyIntent.putExtra("type", 1);
		// Tapping a posted notification opens AccountListActivity with extra type 1.
		pendingIntent = 
				PendingIntent.getActivity(this, 0, notifyIntent, 0);
		
		pollThread = new PollThread();
		pollThread.running = true;
		pollThread.start();
		
		super.onCreate();
	}
	
	private String buildQueryUrl() {
		
		SharedPrefsHelper helper =  
				SharedPrefsHelper.create(MobilePayApplication.getInstance());
		// The preference holds "_"-separated entries shaped id*amount*count, and only the first is
		// queried: "A1*50*3_B2*20*0" queries A1 with amount "50", and sets retryCount to 3 when A1
		// differs from lastOrderId.
		String saveOrders = helper.getString("save_orders", null);
		// With no saved orders the URL ends in an empty orderid, and orderInfo keeps its previous
		// value.
		String url = ApiUrls.queryUrl + "&orderid=";
		if (saveOrders != null) {
			orderInfo = saveOrders.split("_")[0];
			String[] values = orderInfo.split("\\*");
			// An entry without "*" is sent whole as the id and leaves rechargeAmount and
			// lastOrderId unchanged.
			if(values.length>1){
				if(!values[0].equals(lastOrderId))
					retryCount = Integer.parseInt(values[2]);
				orderInfo = values[0];
				lastOrderId = orderInfo;
				rechargeAmount = values[1];
			}
			url = url + orderInfo;
		}
		
		return url;
	}
	
	private OrderResult parseResponse(String body) {
		
		OrderResult result = new OrderResult();
		try {
			// Both keys must be present. On any JSON error the result keeps code -1 and null data,
			// which the poll loop treats as still pending.
			JSONObject json = new JSONObject(body);
			int rtn = json.getInt("rtn");
			String data = json.getString("data");
			result.code = rtn;
			result.data = data;
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Counts 0-4 wait 20 s and 5-9 wait 60 s. Any other count, including 10 and above, also waits 60 s.
	 */
	private int getPollInterval(int retryCount) {
		
		int interval = 60 * 1000;
		switch (retryCount) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			interval = 20 * 1000;
			break;
			
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			interval = 60 * 1000;
			break;

		}
		
		return interval;
	}
	
	@Override
	public void onDestroy() {
		// Only ends the loop after its current sleep and request finish; the thread is not
		// interrupted.
		pollThread.running = false;
		updateSavedOrders();
		super.onDestroy();
	}
	
	/**
	 * 将当前订单的轮询次数写回已保存的订单列表
	 */
	private void updateSavedOrders() {
		
		if (null == lastOrderId || lastOrderId.equals("-1")) {
			return;
		}
		
		SharedPrefsHelper helper= 
				SharedPrefsHelper.create(MobilePayApplication.getInstance());
		String saveOrders = helper.getString(
				"save_orders", null);
		// Writes only after at least one poll, and only when the order id text appears somewhere
		// in the saved value.
		if (retryCount > 0 && saveOrders != null && saveOrders.contains(lastOrderId)) {
			
			String[] array = saveOrders.split("_");
			List<String> orders = new ArrayList<String>();
			for(String s: array) {
				orders.add(s);
			}
			String toReplace = null;
			int selectIndex = -1;
			for (int i = 0; i < orders.size(); i++) {
				
				String s = orders.get(i);
				if (s.startsWith(lastOrderId + "*")) {
					
					StringBuffer buffer = new StringBuffer(s);
					// Cuts everything after the last "*" and puts the count there: "A1*50*0" with
					// retryCount 4 becomes "A1*50*4".
					buffer.delete(buffer.lastIndexOf("*") + 1, buffer.length());
					buffer.append(retryCount);
					toReplace = buffer.toString();
					selectIndex = i;
					break;
					
				}
			}
			if(selectIndex >= 0 && toReplace != null){
				// The updated entry moves to the end, so "A1*50*0_B2*20*0" becomes
				// "B2*20*0_A1*50*4", and the next buildQueryUrl polls B2 first.
				orders.remove(selectIndex);
				orders.add(toReplace);
			}
			
			StringBuffer result = new StringBuffer();
			for (String s: orders) {
				result.append(s).append("_");
			}
			result.deleteCharAt(result.length() - 1);
			helper.putString("save_orders", result.toString());
		}
	}
	
	class OrderResult {
		
		int code = -1;
		String data;
	}
	
	/**
	 * 轮询订单支付状态
	 *
	 */
	class PollThread extends Thread {
		
		public volatile boolean running = true;
		
		@Override
		public void run() {
			
			String url;
			while (running) {
				
				try {
					
					// The URL is built before sleeping, so the order polled is the one that was
					// saved when the wait began.
					url = buildQueryUrl();
					
					Thread.sleep(getPollInterval(retryCount));
					
					OrderResult result = requestOrderStatus(url);
					
					if (result != null && orderInfo != null) {
						
						// 0 and 13 remove the order and notify; 13 shows the server's data as a
						// failure. 16 removes it silently. Any other code, or a null result, keeps
						// the order and polls again. With no saved order read, results are ignored.
						if (result.code == 0 || result.code == 13) {
							
							// buildQueryUrl cut orderInfo down to the id, so the amount is joined
							// back as id*amount before the saved entry is removed.
							if (!orderInfo.contains("\\*") && rechargeAmount != null) {
								orderInfo = orderInfo + "*" + rechargeAmount;
							}
							
							
							CommonUtils.removeSavedOrder(orderInfo);
							String title = "支付成功";
							String text = "尊敬的用户，您的星点账户已成功充值" + rechargeAmount + "元。感谢您对星云会员的支持!";
							if(result.code == 13) {
								title = "支付失败";
								text = result.data;
							}
							notification = new Notification.Builder(MessageService.this)
									.setSmallIcon(notification.icon).setTicker(notification.tickerText)
									.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent)
									.setAutoCancel(true).setDefaults(notification.defaults).build();
							
							notificationManager.notify(notifyId, notification);
							notifyId += 1;
							
							SharedPrefsHelper helper= 
									SharedPrefsHelper.create(MobilePayApplication.getInstance());
							String value = helper.getString(
									"save_orders", null);
							
							// Stops only when the preference is gone after the removal; otherwise
							// the next loop moves on to the new first entry.
							if (value == null) {
								running = false;
								MessageService.this.stopSelf();
							}
							
						} else if (result.code == 16) {

							if (!orderInfo.contains("\\*") && rechargeAmount != null) {
								orderInfo = orderInfo + "*" + rechargeAmount;
							}
							
							CommonUtils.removeSavedOrder(orderInfo);
							SharedPrefsHelper helper= 
									SharedPrefsHelper.create(MobilePayApplication.getInstance());
							String value = helper.getString("save_orders", null);
							
							if (value == null) {
								running = false;
								MessageService.this.stopSelf();
							}	
						}
					}
					
					// Counts every pass, including failed requests and passes with no saved order.
					retryCount++;
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * Returns null on a non-200 status, an HTTP error or an empty body. The session cookie, when
	 * present, is sent with the request.
	 */
	public OrderResult requestOrderStatus(String url) {
		
		HttpGet get = new HttpGet(url);
		
		String cookie = CommonUtils.getSessionCookie();
		if(cookie != null) {
			get.addHeader("Cookie", cookie);
		}
		String body = null;
		
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				
				body = EntityUtils.toString(response.getEntity());
			}
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		OrderResult result = null;
		if (body != null && !"".equals(body)) {
			result = parseResponse(body);			
		}	
		
		// When retryCount is exactly 9, any outcome other than 0 or 13, including no response,
		// becomes failure code 13, so the loop removes the order and shows the failure text.
		if (retryCount == 9) {
			if (result == null) {
				result = new OrderResult();
			}
			
			if (result.code == 0
					|| result.code == 13) {
			} else {
				result.code = 13;
				result.data = "支付失败";
			}
		}
		
		return result;
	}

}
