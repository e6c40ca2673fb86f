/*
 * Shows one paged list of the signed-in user's records: point-account entries when the intent
 * extra type is 0, and product payments for any other type. The list sits under a header with the
 * member's avatar and names. onCreate sends users who are not logged in to LoginActivity;
 * otherwise it requests page 1. Each successful response either creates the record field or
 * appends its items to it, and then initView recomputes totalPage, adds or removes the load-more
 * footer, and builds or refreshes RecordAdapter. Tapping the footer advances currentPage and
 * fetches the next page, and tapping a row opens TradeDetailActivity with that row's item, all
 * through the shared fields type, currentPage, totalPage and the two records.
 */
package com.cyvolio.mobilepay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.mobilepay.MobilePayApplication;
import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.http.ApiClient;
import com.cyvolio.mobilepay.http.RequestParams;
import com.cyvolio.mobilepay.parser.CommonUtils;
import com.cyvolio.mobilepay.model.MemberInfo;
import com.cyvolio.mobilepay.model.GoodsListInfo;
import com.cyvolio.mobilepay.model.SubscribeListInfo;
import com.cyvolio.mobilepay.service.LoginManager;
import com.cyvolio.mobilepay.views.LoadingDialog;
import com.cyvolio.mobilepay.http.HttpResponseHandler;
import com.cyvolio.mobilepay.parser.ResponseParser;

import org.apache.http.Header;

/**
 * @描述：显示用户账户的收支明细
 **/
public class AccountListActivity extends Activity {

	private TextView title_text;
	private ImageView head_image;
	private TextView username;
	private TextView nickname;
	private LoadingDialog dialog;

	/**
	 * Last page requested. It starts at 1 to match the first fetch, the footer raises it, and a
	 * failed request sets it back by one.
	 */
	private int currentPage = 1;
	/**
	 * Page count that setTotalPage derives from the record's total and MaxPageSize.
	 */
	private int totalPage = 0;
	/**
	 * Load-more footer, inflated only the first time more pages remain.
	 */
	private View moreView;
	private RecordAdapter adapter;
	/**
	 * Accumulated records for type 0. It stays null until the first response arrives, and later
	 * pages are appended to its item list.
	 */
	private SubscribeListInfo thunderpayRecord;
	/**
	 * Accumulated records for the product list, filled the same way as thunderpayRecord.
	 */
	private GoodsListInfo productpayRecord;
	private ListView listview;

	/**
	 * Read once from the intent extra. 0 selects the point-account list, and every other value,
	 * including the default -1, selects the product list.
	 */
	private int type = -1;

	// 单个账户页面标题
	private LinearLayout userinfo_title;

	private ImageView title_left_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_list);
		MobilePayApplication.getInstance().addActivity(this);
		// Without a login the activity stops here, so no views or requests are set up and none of
		// the fields below are assigned.
		if (!LoginManager.getInstance().isLogined()) {
			MobilePayApplication.getInstance().finishAllActivities();
			LoginManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}

		title_text = (TextView) findViewById(R.id.title_text);
		type = getIntent().getIntExtra("type", -1);

		head_image = (ImageView) findViewById(R.id.head_image);
		username = (TextView) findViewById(R.id.username);
		nickname = (TextView) findViewById(R.id.nickname);

		listview = (ListView) findViewById(R.id.listview);

		userinfo_title = (LinearLayout) findViewById(R.id.userinfo_title);
		// Both the title area and the left image simply close the screen.
		userinfo_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setHeaderImage();

		// The dialog must exist before the first fetch, because the fetch shows it at once.
		dialog = new LoadingDialog(this);
		if (type == 0) {
			title_text.setText("雷点账户明细");
			getLeiDianDetail(1);
		} else {
			title_text.setText("产品交易明细");
			getProductDetail(1);
		}
	}

	/**
	 * Sent as the requests' pagesize, so the page count matches what the server returns.
	 */
	public static final int MaxPageSize = 10;

	/**
	 * Must run only after a record list has items, because setTotalPage and the adapter read the
	 * record for the current type without a null check. The footer is added only while currentPage
	 * is below totalPage. For example, a total of 25 gives 3 pages, so pages 1 and 2 show the
	 * footer and page 3 removes it.
	 */
	private void initView() {

		setTotalPage();

		if (currentPage < totalPage) {
			if (moreView == null) {
				moreView = LayoutInflater.from(this).inflate(
						R.layout.activity_account_listview_footer, null);
				moreView.setOnClickListener(listener);
				// On the first load the footer is added before setAdapter runs, so it is already
				// in place when the adapter is attached.
				listview.addFooterView(moreView);
				listview.setOnItemClickListener(itemClickListener);
			}
		} else {
			listview.removeFooterView(moreView);
		}

		if (adapter == null) {
			adapter = new RecordAdapter();
			listview.setAdapter(adapter);
			// Covers the case where no footer was added, so rows stay clickable even when there is
			// only one page.
			if (listview.getOnItemClickListener() == null) {
				listview.setOnItemClickListener(itemClickListener);
			}
		} else {
			// Later pages are appended to the same item list the adapter reads, so a change
			// notification is enough to show them.
			adapter.notifyDataSetChanged();
		}
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes straight into the item list, the same way the adapter's getItem
			// does.
			Intent intent = new Intent(AccountListActivity.this,
					TradeDetailActivity.class);
			if (type == 0) {
				intent.putExtra("thunderPay",
						thunderpayRecord.getItems().get(position));
				intent.putExtra("type", 0);
			} else {
				intent.putExtra("productPay", productpayRecord.getItems().get(position));
				intent.putExtra("type", 1);
			}
			startActivity(intent);
		}
	};

	/**
	 * Reads directly from the accumulated record for the current type, so its count grows as pages
	 * are appended.
	 */
	class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return type == 0 ? thunderpayRecord.getItems().size() : productpayRecord
					.getItems().size();
		}

		@Override
		public Object getItem(int item) {
			return type == 0 ? thunderpayRecord.getItems().get(item) : productpayRecord
					.getItems().get(item);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (type == 0) {

				ThunderViewHolder holder;
				if (convertView == null) {
					holder = new ThunderViewHolder();
					convertView = LayoutInflater.from(
							AccountListActivity.this).inflate(
							R.layout.activity_account_listview_item, null);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.name);
					holder.inoutView = (TextView) convertView
							.findViewById(R.id.inout);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.time);
					holder.balanceView = (TextView) convertView
							.findViewById(R.id.balance);
					convertView.setTag(holder);
				} else {
					holder = (ThunderViewHolder) convertView.getTag();
				}

				// A positive count shows the price with a plus sign in one color. A zero or
				// negative count shows it with a minus sign in another color.
				if (thunderpayRecord.getItems().get(position).getCount() > 0) {
					holder.inoutView.setTextColor(0xFF7DC03E);
					holder.inoutView
							.setText("+"
									+ thunderpayRecord.getItems().get(position).getPrice());
				} else { // < 0支出
					holder.inoutView.setTextColor(0xFFFF9000);
					holder.inoutView
							.setText("-"
									+ thunderpayRecord.getItems().get(position).getPrice());
				}
				holder.nameView.setText("雷点");

				// The row date comes from the item's name value, cut at the first space by
				// convertTime.
				holder.timeView.setText(convertTime(thunderpayRecord.getItems()
						.get(position).getName()));

				holder.balanceView.setText(thunderpayRecord.getItems().get(position)
						.getDiscount()
						+ "");

				// Rows are framed as one box: the first row gets the top frame and the last row
				// the bottom frame. While more pages remain, the last row keeps the center frame
				// because the load-more footer follows it. A one-row list gets only the top frame,
				// since position 0 is tested first.
				if (position == 0) {
					convertView
							.setBackgroundResource(R.drawable.top_kuang_selector);
				} else if (position == (thunderpayRecord.getItems().size() - 1)) {
					if (currentPage < totalPage) {
						convertView
								.setBackgroundResource(R.drawable.center_kuang_selector);
					} else {
						convertView
								.setBackgroundResource(R.drawable.bottom_kuang_selector);
					}
				} else {
					convertView
							.setBackgroundResource(R.drawable.center_kuang_selector);
				}

			} else {

				ProductViewHolder holder;
				if (convertView == null) {
					holder = new ProductViewHolder();
					convertView = LayoutInflater.from(
							AccountListActivity.this).inflate(
							R.layout.activity_account_product_listview_item,
							null);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.name);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.time);
					holder.balanceView = (TextView) convertView
							.findViewById(R.id.balance);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.title_text);
					convertView.setTag(holder);
				} else {
					holder = (ProductViewHolder) convertView.getTag();
				}

				holder.nameView.setText(productpayRecord.getItems().get(position)
						.getName());

				// For products, the date is taken from the item's type value.
				holder.timeView.setText(convertTime(productpayRecord.getItems()
						.get(position).getType()));

				// The sign of the price picks the label: above zero is a payment, and zero or
				// below is a refund. The amount itself is shown without its sign, so -12.5 appears
				// as 12.5 under the refund label.
				if (productpayRecord.getItems().get(position).getPrice() > 0) {
					holder.titleView.setText("支付金额:");
				} else {
					holder.titleView.setText("退款金额:");
				}

				double amount = Math.abs(productpayRecord.getItems().get(position).getPrice());
				holder.balanceView.setText(amount + "");

				if (position == 0) {
					convertView
							.setBackgroundResource(R.drawable.top_kuang_selector);
				} else if (position == (productpayRecord.getItems().size() - 1)) {
					if (currentPage < totalPage) {
						convertView
								.setBackgroundResource(R.drawable.center_kuang_selector);
					} else {
						convertView
								.setBackgroundResource(R.drawable.bottom_kuang_selector);
					}
				} else {
					convertView
							.setBackgroundResource(R.drawable.center_kuang_selector);
				}

			}
			return convertView;
		}

	}

	class ThunderViewHolder {
		TextView nameView;
		TextView inoutView;
		TextView timeView;
		TextView balanceView;
	}

	class ProductViewHolder {
		TextView nameView;
		TextView timeView;
		TextView balanceView;
		TextView titleView;
	}

	/**
	 * Footer tap. currentPage is raised before the request so that it names the page being
	 * fetched, and a failure handler lowers it again. The request is sent only while the new page
	 * number is not above the record's getTotal().
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			currentPage++;

			if (type == 0) {
				if (currentPage <= thunderpayRecord.getTotal()) {
					getLeiDianDetail(currentPage);
				}
			} else {
				if (currentPage <= productpayRecord.getTotal()) {
					getProductDetail(currentPage);
				}
			}
		}
	};

	/**
	 * Ceiling division of the record total by MaxPageSize. A total of 30 gives 30/10 = 3 pages, 31
	 * gives 31/10 + 1 = 4, and 0 gives 0.
	 */
	private void setTotalPage() {
		if (type == 0) {
			if (thunderpayRecord.getTotal() % MaxPageSize == 0) {
				// 除以MaxPageSize整除，刚好是这些页
				totalPage = thunderpayRecord.getTotal() / MaxPageSize;
			} else {
				// 除以MaxPageSize不整除，还可能有更多页
				totalPage = thunderpayRecord.getTotal() / MaxPageSize + 1;
			}
		} else {
			if (productpayRecord.getTotal() % MaxPageSize == 0) {
				// 除以MaxPageSize整除，刚好是这些页
				totalPage = productpayRecord.getTotal() / MaxPageSize;
			} else {
				// 除以MaxPageSize不整除，还可能有更多页
				totalPage = productpayRecord.getTotal() / MaxPageSize + 1;
			}
		}
	}

	/**
	 * Keeps the text before the first space and returns input without spaces unchanged. A null
	 * argument throws.
	 */
	private String convertTime(String t) {
		if (t.contains(" ")) {
			return t.split(" ")[0];
		} else {
			return t;
		}
	}

	/**
	 * 产品交易明细
	 */
	private void getProductDetail(final int pageNumber) {

		LoginManager.getInstance().keepAlive();

		CommonUtils.showDialog(dialog, "正在加载数据...");

		String url = "https://m.pay.example/getPayRecord.do?onlyjson=1";
		RequestParams params = new RequestParams();
		// pagesize and pageno select the page. The date bounds are sent empty, and t carries the
		// current time in milliseconds so each request URL differs.
		params.put("pagesize", String.valueOf(MaxPageSize));
		params.put("pageno", pageNumber + "");
		params.put("fromdate", "");
		params.put("t", System.currentTimeMillis() + "");
		params.put("todate", "");

		ApiClient.get(url, params, new HttpResponseHandler() {

			@Override
			public void onFinish() {
				CommonUtils.dismissDialog(dialog);
				super.onFinish();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Puts the counter one below the failed page so the next footer tap asks for the
				// same page again. After a failed first load it becomes 0.
				currentPage = pageNumber - 1;
				CommonUtils.showToast(AccountListActivity.this, "数据加载失败",
						Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) { // 调用成功
				super.onSuccess(statusCode, headers, content);

				// The first successful response becomes the stored record. It is checked in turn
				// for the busy message, a nonzero code and an empty item list, and each of these
				// shows a toast and returns before initView.
				if (productpayRecord == null) {
					productpayRecord = ResponseParser.parsePayRecordList(content);

					if ("系统繁忙，请稍后再试！".equals(productpayRecord.getMessage())) {
						CommonUtils.showToast(AccountListActivity.this,
								"系统繁忙，请稍后再试！", Toast.LENGTH_SHORT);
						return;
					} else {
						if (productpayRecord.getCode() == 0) {

							if (productpayRecord.getItems() == null
									|| productpayRecord.getItems().size() == 0) {
								CommonUtils.showToast(AccountListActivity.this,
										"该账户当前没有交易记录",
										Toast.LENGTH_SHORT);
								return;
							}

						} else {
							CommonUtils.showToast(AccountListActivity.this,
									"数据加载失败", Toast.LENGTH_SHORT);
							return;
						}
					}
				} else {
					// A later page is parsed into a temporary object and only its items are
					// appended. Its code is not checked, and a page without items appends nothing.
					GoodsListInfo page = ResponseParser.parsePayRecordList(content);
					if ("系统繁忙，请稍后再试！".equals(page.getMessage())) {
						CommonUtils.showToast(AccountListActivity.this,
								"系统繁忙，请稍后再试！", Toast.LENGTH_SHORT);
						return;
					} else {
						if (page.getItems() != null)
							productpayRecord.getItems().addAll(page.getItems());
					}
				}

				// The view is built or refreshed only when at least one item is held.
				if (productpayRecord.getItems() != null
						&& productpayRecord.getItems().size() > 0) {
					initView();
				}
			}
		});
	}

	/**
	 * 雷点交易明细
	 */
	private void getLeiDianDetail(final int pageNumber) {

		LoginManager.getInstance().keepAlive();

		CommonUtils.showDialog(dialog, "正在加载数据...");

		String url = "https://m.pay.example/getThunderpayRecord.do?onlyjson=1";
		RequestParams params = new RequestParams();
		params.put("pagesize", String.valueOf(MaxPageSize));
		params.put("pageno", pageNumber + "");
		params.put("fromdate", "");
		params.put("t", System.currentTimeMillis() + "");
		params.put("todate", "");

		ApiClient.get(url, params, new HttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				CommonUtils.dismissDialog(dialog);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				currentPage = pageNumber - 1;
				CommonUtils.showToast(AccountListActivity.this, "数据加载失败",
						Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) { // 调用成功
				super.onSuccess(statusCode, headers, content);

				// Follows the same flow as getProductDetail, but parses with parseTransactionList
				// into the SubscribeListInfo record.
				if (thunderpayRecord == null) {
					thunderpayRecord = ResponseParser.parseTransactionList(content);

					if ("系统繁忙，请稍后再试！".equals(thunderpayRecord.getMessage())) {
						CommonUtils.showToast(AccountListActivity.this,
								"系统繁忙，请稍后再试！", Toast.LENGTH_SHORT);
						return;
					} else {
						if (thunderpayRecord.getCode() == 0) {

							if (thunderpayRecord.getItems() == null
									|| thunderpayRecord.getItems().size() == 0) {
								CommonUtils.showToast(AccountListActivity.this,
										"该账户当前没有交易记录",
										Toast.LENGTH_SHORT);
								return;
							}

						} else {
							CommonUtils.showToast(AccountListActivity.this,
									"数据加载失败", Toast.LENGTH_SHORT);
							return;
						}
					}
				} else {
					SubscribeListInfo page = ResponseParser.parseTransactionList(content);
					if ("系统繁忙，请稍后再试！".equals(page.getMessage())) {
						CommonUtils.showToast(AccountListActivity.this,
								"系统繁忙，请稍后再试！", Toast.LENGTH_SHORT);
						return;
					} else {
						if (page.getItems() != null)
							thunderpayRecord.getItems().addAll(page.getItems());
					}
				}

				if (thunderpayRecord.getItems() != null
						&& thunderpayRecord.getItems().size() > 0) {
					initView();
				}
			}
		});
	}

	/**
	 * Fills the header from the stored member info. The avatar is decoded from the icon_url file
	 * path and left unchanged if decoding returns null. The nickname view first shows _username as
	 * a fallback, which a non-empty _nickname then replaces.
	 */
	private void setHeaderImage() {
		MemberInfo info = LoginManager.getInstance().getMemberInfo();
		if (info != null) {
			if (info.icon_url != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(info.icon_url);
				if (bitmap != null) {
					head_image.setImageBitmap(bitmap);
				}
			}
			if (info._username != null && info._username.length() > 0) {
				username.setText(info._username);
				nickname.setText(info._username);
			}
			if (info._nickname != null && info._nickname.length() > 0) {
				nickname.setText(info._nickname);
			}
		}
	}
}
