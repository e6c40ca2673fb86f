/*
 * Builds the home screen: it sends the user to login when no session exists, restores cached
 * banner data from a serialized file, shows a four-entry grid and a banner strip, and checks the
 * pay-password state in the background. Grid taps open fixed activities. Banner taps go through
 * switchPay, which may first fetch product info and then run switchPay again from the response
 * callback. Banner auto-scroll is started and stopped across the lifecycle callbacks, and banner
 * views are built lazily in onResume while the banner has no children. Pressing back twice within
 * the wait window logs out, stops the message service and kills the process.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.Logger;
import com.cyvolio.mobilepay.parser.SharedPrefsHelper;
import com.cyvolio.mobilepay.image.ImageDownloader;
import com.cyvolio.mobilepay.model.ProductParser;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.OrderListInfo;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.update.UpdateManager;
import com.cyvolio.mobilepay.views.BannerLayout;
import com.cyvolio.mobilepay.views.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页面板
 */
public class HomeActivity extends Activity {
	
	/**
	 * Fallback top margin that dueToScreen uses when the screen width is below 480.
	 */
	private final static int DEFAULT_MARGIN_TOP = 48;
	private final static int DEFAULT_IMAGE_HEIGHT = 150;
	
	private GridView gridView;
	private LinearLayout userinfo_title;
	
	private ImageView title_left_image;
	private ImageView head_image;
	private TextView username;
	private TextView nickname;
	private TextView title_text;
	private ImageView title_right_image;
	
	private LoadingDialog dialog;
	
	private BannerLayout bannerLayout;
	private ImageDownloader imageDownloader;
	private OrderListInfo homeBanner;
	/**
	 * types and drawables are parallel arrays indexed by grid position; the adapter's count comes
	 * from types, so both arrays must keep the same length.
	 */
	private String[] types = { "雷点充值", "迅雷业务", "个人中心", "二维码扫描"};
	private Integer[] drawables = { R.drawable.leidian_pay_click, R.drawable.xunlei_yewu_click, R.drawable.geren_center_click, R.drawable.scan_camer_click};
	
	/**
	 * marginTop and height are set by dueToScreen; a value of zero makes initBannerViews keep the
	 * banner layout's own value.
	 */
	private int marginTop;
	private int height;
	/**
	 * Index of the last clicked banner item, read by switchPay; it stays -1 until a banner is
	 * clicked.
	 */
	private int pos = -1;
	
	/**
	 * The position is stored in a field rather than passed in, because switchPay may run again
	 * later from the product-info callback and reads pos at that time.
	 */
	private BannerLayout.OnBannerClickListener bannerClick = new BannerLayout.OnBannerClickListener() {
		@Override
		public void onBannerClick(int position, View view) {
			pos = position;
			switchPay();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		MobilePayApplication.getInstance().addActivity(this);
		
		// The login redirect does not return, so the rest of onCreate still runs and the views
		// below are initialized either way.
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		// The cache must be read before initUI, which hides the banner when homeBanner is still
		// null.
		getBannerCacheFromSdcard();
		
		imageDownloader = new ImageDownloader();
		// The sizes computed here are applied later, in initBannerViews, which runs from onResume.
		dueToScreen();
		initUI();
		
		UpdateManager.getInstance(this).checkUpdate(false);
		CommonUtils.setHomeCallback(new EmptyCallback());
		
		getPayPassword();
		
		// This dialog is shared by both request callbacks, which dismiss it in onFinish.
		dialog = new LoadingDialog(this);
		// A non-empty "save_orders" preference starts the message service by its action string;
		// closeService stops it by the same action.
		String saveOrders = SharedPrefsHelper.create(MobilePayApplication.getInstance()).getString("save_orders", null);
		if (null != saveOrders && saveOrders.length()>0) {
			Intent intent = new Intent();
			intent.setAction("com.cyvolio.mobilepay.messageservice");
			startService(intent);
		}
	}
	
	/**
	 * Deserializes a single OrderListInfo from the cache file; any read or class failure is
	 * printed and leaves homeBanner null, which hides the banner.
	 */
	private void getBannerCacheFromSdcard() {
		File cacheFile = CommonUtils.getBannerCacheFile();
		if (cacheFile.exists()) {
			ObjectInputStream is = null;
			InputStream in = null;
			try {
				in = new FileInputStream(cacheFile);
				is = new ObjectInputStream(in);

				homeBanner = (OrderListInfo) is.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void initUI() {
		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setVisibility(View.GONE);
		userinfo_title= (LinearLayout) findViewById(R.id.userinfo_title);
		userinfo_title.setOnClickListener(listener);
		title_text= (TextView) findViewById(R.id.title_text);
		head_image = (ImageView) findViewById(R.id.head_image);
		username = (TextView) findViewById(R.id.username);
		nickname = (TextView) findViewById(R.id.nickname);
		
		title_text.setText("星云支付中心");
		
		gridView = (GridView) findViewById(R.id.mainGridView);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		BannerGridAdapter adapter = new BannerGridAdapter();
		gridView.setAdapter(adapter);
		
		bannerLayout = (BannerLayout) findViewById(R.id.banner);
		bannerLayout.setOnBannerClickListener(bannerClick);
		
		// The banner is hidden only when nothing was cached; a cached object with no orders stays
		// visible, but initBannerViews then adds no children.
		if (null == homeBanner) {
			bannerLayout.setVisibility(View.GONE);
		}
		setHeaderImage();
	}
	
	/**
	 * Only userinfo_title is registered with this listener, so the SettingActivity branch is
	 * reached only if another view gets attached to it.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.userinfo_title:
				intent = new Intent(HomeActivity.this,AccountActivity.class);
				break;
			default:
				intent = new Intent(HomeActivity.this,SettingActivity.class);
				break;
			}
			startActivity(intent);
		}
	};
	
	private View.OnClickListener imageButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the grid position set in getView, so t also indexes types.
			int t = (Integer) v.getTag();
			switch (t) {
			case 0:
				startActivity(types[t], PayActivity.class);
				break;
			case 1:
				startActivity(types[t], BusinessActivity.class);
				break;
			case 2:
				startActivity("迅雷业务", AccountActivity.class);
				break;
			case 3:
				startActivity("迅雷业务", CameraActivity.class);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * The id of the clicked order picks the path. Id 1 opens WebPayActivity with getTime as html,
	 * but only when that string is longer than six characters. Any other id treats getTime as a
	 * comma-separated list: the first element is matched against product businessId and the
	 * second, if present, becomes paytype. For example, "A,B" looks up the product with businessId
	 * "A" and sends paytype "B", while "A" alone sends a null paytype.
	 */
	private void switchPay() {
		if (null != homeBanner && null != homeBanner.getOrders() && homeBanner.getOrders().size() > 0) {
			if (homeBanner.getOrders().get(pos).getId()==1) {
				if (null != homeBanner.getOrders().get(pos).getTime()
						&& homeBanner.getOrders().get(pos).getTime().length() > 6) {
					Intent intent = new Intent(HomeActivity.this,WebPayActivity.class);
					intent.putExtra("html",homeBanner.getOrders().get(pos).getTime());
					intent.putExtra("name", homeBanner.getOrders().get(pos).getStatus());
					startActivity(intent);
				}
			}else {
				String businessIds = homeBanner.getOrders().get(pos).getTime();
				if (null != businessIds && businessIds.length()>0) {
					String[] strs = businessIds.split(",");
					// When the product list is not loaded yet, this shows the dialog and fetches
					// it; getProductInfo calls switchPay again on success, so the click completes
					// only after the response arrives.
					if (null == AppConfig.productInfo || null == AppConfig.productInfo.products || AppConfig.productInfo.products.size() <= 0) {
						CommonUtils.showDialog(dialog, "正在获取产品信息...");
						getProductInfo();
					}else {
						ProductParser.Product p = null;
						for (ProductParser.Product product : AppConfig.productInfo.products) {
							if (product.businessId.equals(strs[0])) {
								p = product;
								break;
							}
						}
						Intent intent = new Intent();
						if (null != p) {
							intent.putExtra("pay_tab_type_title", p.title);
							intent.putExtra("pay_tab_type", "迅雷业务");
							intent.putExtra("businessId", p.businessId);
							intent.putExtra("price", p.price);
							intent.putExtra("yprice", p.yprice);
						}else {
							intent.putExtra("pay_tab_type_title", "雷点充值");
							intent.putExtra("pay_tab_type", "雷点充值");
							intent.putExtra("businessId", strs[0]);
						}
						intent.putExtra("paytype", strs.length > 1 ? strs[1] : null);
						intent.setClass(HomeActivity.this, PayActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Sets AppConfig.hasPayPassword from rtn: 0 means true and anything else means false. A
	 * non-200 status or a parse error leaves the previous value.
	 */
	private void getPayPassword() {
		LoginManager.getInstance().keepAlive();
		ApiClient.get(ApiUrls.CHECK_PAY_PASSWORD, new HttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
				CommonUtils.dismissDialog(dialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				if (statusCode == 200 && responseString != null) {
					try {
						JSONObject object = new JSONObject(responseString);
						int rtn = object.getInt("rtn");
						if (rtn == 0) {
							AppConfig.hasPayPassword = true;
						}else {
							AppConfig.hasPayPassword = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();						
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
			
		});
	}
	
	private void getProductInfo() {
		LoginManager.getInstance().keepAlive();
		ApiClient.get(ApiUrls.PRODUCT_INFO, new HttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
				CommonUtils.dismissDialog(dialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				if (statusCode == 200 && responseString != null) {
					try {
						JSONObject object = new JSONObject(responseString);
						AppConfig.productInfo = ProductParser.parse(object);
						// The re-entry into switchPay uses the pos stored at click time; it
						// happens only for a non-empty list, because an empty list would make
						// switchPay fetch again in a loop.
						if (AppConfig.productInfo.products.size() > 0) {
							switchPay();
						}
					} catch (JSONException e) {
						e.printStackTrace();						
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
			
		});
	}
	
	class BannerGridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return types[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;
			// Uses the view holder pattern: lookups run only when a view is inflated, and a
			// recycled view reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new GridItemHolder();
				convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.activity_home_gridview_item, null);
				holder.imageButton = (ImageButton) convertView.findViewById(R.id.imageButton);
				holder.textView = (TextView) convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			}else {
				holder = (GridItemHolder) convertView.getTag();
			}
			holder.imageButton.setImageResource(drawables[position]);
			holder.textView.setText(types[position]);
			// The listener and tag are set on every bind because a recycled view can be bound to a
			// different position.
			holder.imageButton.setOnClickListener(imageButtonListener);
			holder.imageButton.setTag(position);
			return convertView;
		}
		
	}
	
	class GridItemHolder {
		ImageButton imageButton;
		TextView textView;
	}
	
	/**
	 * icon_url is decoded as a local file path; a null bitmap leaves the current image. The
	 * nickname field shows the username first and is overwritten only when _nickname is non-empty.
	 */
	private void setHeaderImage(){
		MemberInfo memberInfo = LoginManager.getInstance().getMemberInfo();
		if (memberInfo != null) {
			if (memberInfo.icon_url != null) {
				Logger.log("HomeActivity", "icon_url:" + memberInfo.toString());
				Bitmap bitmap = BitmapFactory.decodeFile(memberInfo.icon_url);
				if (bitmap != null) {
					head_image.setImageBitmap(bitmap);
				}
			}
			if (memberInfo._username != null && memberInfo._username.length() > 0) {
				username.setText(memberInfo._username);
				nickname.setText(memberInfo._username);
			}else {
				username.setText("");
			}
			if (memberInfo._nickname != null && memberInfo._nickname.length() > 0) {
				nickname.setText(memberInfo._nickname);
			}
		}
	}
	
	/**
	 * For example, width 540 gives marginTop 70 and height 285. Width 1080 gives marginTop 95 and
	 * leaves height at 0, so initBannerViews keeps the layout's height.
	 */
	private void dueToScreen(){
		if (AppConfig.screenWidth >= 720) {
			marginTop = 95;
		}else if (AppConfig.screenWidth >= 640 && AppConfig.screenWidth < 720) {
			marginTop = 95;
			height = 300;
		}else if (AppConfig.screenWidth >= 480 && AppConfig.screenWidth < 640) {
			marginTop = 70;
			height = 285;
		}else {
			marginTop = DEFAULT_MARGIN_TOP;
			height = DEFAULT_IMAGE_HEIGHT;
		}
	}
	
	/**
	 * Adds one ImageView per order, showing the default drawable until imageDownloader loads the
	 * image named by getTitle; the tag holds getTime. onResume calls this only while the banner
	 * has no children, so repeated resumes do not duplicate views.
	 */
	private void initBannerViews() {
		if (null == homeBanner || null==homeBanner.getOrders() || homeBanner.getOrders().size()<=0) {
			return;
		}else {
			LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
			if (marginTop > 0) {
				headParams.topMargin = marginTop;
			}
			if (height > 0) {
				headParams.height = height;
			}
			bannerLayout.setLayoutParams(headParams);
			for (int i = 0; i < homeBanner.getOrders().size(); i++) {
				ImageView imageView = new ImageView(this);
				ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(R.drawable.banner_default);
				imageView.setTag(homeBanner.getOrders().get(i).getTime());
				imageDownloader.download(homeBanner.getOrders().get(i).getTitle(), imageView);
				bannerLayout.addView(imageView, lParams);
			}
		}
	}
	
	/**
	 * Sends the same string as both the tab title and the tab type.
	 */
	private void startActivity(String type_title, Class<?> cls) {
		Intent intent = new Intent();
		intent.putExtra("pay_tab_type_title", type_title);
		intent.putExtra("pay_tab_type", type_title);
		intent.setClass(HomeActivity.this, cls);
		startActivity(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Auto-scroll is stopped whenever the screen leaves the foreground and restarted in
		// onRestart and onResume.
		bannerLayout.stopAutoScroll();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		// The guard matters because onRestart is always followed by onResume, which also tries to
		// start scrolling.
		if (!bannerLayout.isAutoScrolling()) {
			bannerLayout.startAutoScroll();
		}
		super.onRestart();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		if (!bannerLayout.isAutoScrolling()) {
			bannerLayout.startAutoScroll();
		}
		if (bannerLayout.getChildCount() == 0) {
			initBannerViews();
		}
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		bannerLayout.stopAutoScroll();
		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		bannerLayout.stopAutoScroll();
		super.onDestroy();
	}
	
	/**
	 * 双击返回键退出系统
	 */
	private long waitTime = 2000;
	private long touchTime = 0;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, a first press at 10000 ms shows the toast and sets touchTime to 10000.
			// A press at 11500 ms is 1500 ms later, under the 2000 ms wait, so releaseAll runs. A
			// press at 12500 ms would show the toast again and reset touchTime. Back key-down
			// events are always consumed; other events go to super.
			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= waitTime) {
				CommonUtils.showToast(HomeActivity.this, "再按一次 退出程序", Toast.LENGTH_SHORT);
				touchTime = currentTime;
			} else {
				releaseAll();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private Handler handler = new Handler();
	
	/**
	 * Logs out, stops the service and finishes the activity, then kills the process 1000 ms later
	 * through the handler so the finish can proceed first.
	 */
	private void releaseAll(){
		LoginManager.getInstance().logout();
		closeService();
		finish();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 1000);
	}
	
	private void closeService(){
		Intent intent = new Intent();
		intent.setAction("com.cyvolio.mobilepay.messageservice");
		stopService(intent);
	}
	
	/**
	 * An implementation with no members, registered through CommonUtils.setHomeCallback in
	 * onCreate.
	 */
	public class EmptyCallback implements HomeCallback {
	}
	
	public interface HomeCallback{
	}
}
