/*
 * Lists purchasable business products and opens PayActivity with the chosen product's title, id,
 * price and yprice. Products come from the cached AppConfig.productInfo when it holds items.
 * Otherwise a loading dialog is shown and ApiUrls requests them, and the result is handled by
 * onProductGetFinish or onBusinessError through EventBus. The activity registers on the default
 * EventBus in onCreate and unregisters in onDestroy. The adapter is attached only once dataList
 * holds data, because BusinessAdapter reads dataList without a null check.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cyvolio.mobilepay.image.ImageDownloader;
import com.cyvolio.mobilepay.event.ErrorEvent;
import com.cyvolio.mobilepay.model.ProductParser;
import com.cyvolio.mobilepay.http.ApiUrls;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.parser.AppConfig;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.parser.Logger;
import com.cyvolio.mobilepay.views.CustomDialog;
import com.cyvolio.mobilepay.views.LoadingDialog;

import java.util.ArrayList;

/**
 * @描述：显示业务列表，点击后进入支付页面
 */
public class BusinessActivity extends Activity implements OnClickListener {
	private final String TAG = "BusinessActivity";
	/**
	 * Holds either the cached product list or the list from the latest successful response, and
	 * stays null until one is available.
	 */
	private ArrayList<ProductParser.Product> dataList;
	private ListView mList;
	private BusinessAdapter adapter;
	/**
	 * Created only when products must be fetched, which is why the event handlers check it for
	 * null.
	 */
	private LoadingDialog dialog;
	private ImageDownloader imageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_layout);
		MobilePayApplication.getInstance().addActivity(this);
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (AppConfig.productInfo != null && AppConfig.productInfo.products != null
				&& AppConfig.productInfo.products.size() > 0) {
			dataList = AppConfig.productInfo.products;
		} else {
			dialog = new LoadingDialog(this);
			CommonUtils.showDialog(dialog, "正在加载数据...");
			ApiUrls.getInstance().requestProducts();
		}
		EventBus.getDefault().register(this);
		imageDownloader = new ImageDownloader();
		initView();
	}

	/**
	 * Shown instead of the payment screen when the member's monthly state is 1. Its button handler
	 * does nothing further.
	 */
	private void showNotPayDialog()
	{
		CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
		builder.setMessage("您已是手机包月会员，不能继续购买会员");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {		
			}
		});
		builder.show();
	}
	
	private void initView() {
		findViewById(R.id.title_left_image).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText("云帆业务");
		mList = (ListView) findViewById(R.id.business_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A monthly state of 1 blocks purchase. Any other state, or missing vip info,
				// proceeds to payment.
				if(AppConfig.vipInfo!=null && AppConfig.vipInfo.getMonthlyState()==1){
					showNotPayDialog();
				}else{
				Intent intent = new Intent();

				intent.putExtra("pay_tab_type_title",
						adapter.getBusiness(position).title);
				intent.putExtra("pay_tab_type", "云帆业务");
				intent.putExtra("businessId",
						adapter.getBusiness(position).businessId);
				intent.putExtra("price",
						adapter.getBusiness(position).price);
				intent.putExtra("yprice",
						adapter.getBusiness(position).yprice);

				intent.setClass(BusinessActivity.this, PayActivity.class);
				startActivity(intent);
			}
			}
		});

		// The adapter object is made here but set on the list only when cached data exists.
		// Otherwise onProductGetFinish attaches it after loading.
		adapter = new BusinessAdapter();
		if (dataList != null && dataList.size() > 0) {
			mList.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A response with code 0 replaces the cached product info and the list contents. Any other
	 * code is only logged and leaves the list without an adapter.
	 */
	@Subscribe
	public void onProductGetFinish(ProductParser product) {
		Logger.log(TAG, product.toString());
		if (dialog != null)
			CommonUtils.dismissDialog(dialog);
		if (product.code == 0) {
			AppConfig.productInfo = product;
			dataList = product.products;
			mList.setAdapter(adapter);
		} else {
			Logger.log(TAG, product.code + "");
		}
	}

	@Subscribe
	public void onBusinessError(ErrorEvent error) {
		if (dialog != null) {
			CommonUtils.dismissDialog(dialog);
		}
		if (error.code != 0) {
			CommonUtils.showToast(BusinessActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_image:
			finish();
			break;
		}
	}

	private class BusinessAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return getBusiness(position);
		}

		public ProductParser.Product getBusiness(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BusinessViewHolder holder;
			if (convertView == null) {
				convertView = BusinessActivity.this.getLayoutInflater().inflate(
						R.layout.business_list_item, null);
				holder = new BusinessViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.b_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.b_icon);
				holder.price = (TextView) convertView
						.findViewById(R.id.b_price);
				convertView.setTag(holder);
			} else {
				holder = (BusinessViewHolder) convertView.getTag();
			}

			// The first row gets the top frame, the last row the bottom frame, and the others the
			// center frame. A single row gets only the top frame.
			if (position == 0) {
				convertView
						.setBackgroundResource(R.drawable.top_kuang_selector);
			} else if (position == (getCount() - 1)) {
				convertView
						.setBackgroundResource(R.drawable.bottom_kuang_selector);
			} else {
				convertView
						.setBackgroundResource(R.drawable.center_kuang_selector);
			}


			// The placeholder is set first so that a recycled row starts from the default image
			// rather than the previous product's icon.
			holder.icon.setImageResource(R.drawable.avatar);
			imageDownloader.download(getBusiness(position).iconUrl, holder.icon);

			holder.name.setText(getBusiness(position).title);

			// price is a string in hundredths, so "1500" becomes 15.0 and is shown as 15.0元/月. A
			// non-numeric price throws NumberFormatException.
			float p = Float.valueOf(getBusiness(position).price) / 100;
			holder.price.setText(p + "元/月");

			return convertView;
		}

		class BusinessViewHolder {
			public TextView name;
			public TextView price;
			public ImageView icon;
		}
	}
}
