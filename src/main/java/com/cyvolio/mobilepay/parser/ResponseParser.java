/*
 * Turns server responses into model objects. One XML update description is read with a pull
 * parser, and several JSON bodies share an envelope holding an integer "rtn" and a "data" member.
 * Every method is static and keeps no state, and returns null for null input. JSONException, and
 * in the XML method number-format and I/O errors too, is caught and printed rather than thrown.
 * Callers therefore get a result object after a failed parse and must judge success from its
 * fields.
 */
package com.cyvolio.mobilepay.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.cyvolio.mobilepay.entity.VipInfo;
import com.cyvolio.mobilepay.model.GoodsListInfo;
import com.cyvolio.mobilepay.model.GoodsListInfo.GoodsItem;
import com.cyvolio.mobilepay.model.OrderListInfo;
import com.cyvolio.mobilepay.model.OrderListInfo.OrderItem;
import com.cyvolio.mobilepay.model.PayInfo;
import com.cyvolio.mobilepay.model.ResultInfo;
import com.cyvolio.mobilepay.model.SubscribeListInfo;
import com.cyvolio.mobilepay.model.SubscribeListInfo.SubscribeItem;
import com.cyvolio.mobilepay.update.UpdateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParser {

	/**
	 * Remembers in tag which known element opened last, so the next text event is stored in the
	 * matching UpdateInfo field. tag is cleared after one use, which makes later whitespace text
	 * be ignored. An empty element leaves tag set, so the following text, even whitespace, is
	 * taken as its value.
	 */
	public static UpdateInfo parseUpdateInfo(InputStream is) {
		if (is == null) {
			return null;
		}

		UpdateInfo result = null;

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();
			String tag = null;
			List<String> changeLog = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("update".equals(name)) {

						// The update element must open before any field element, because the TEXT
						// branch calls setters on result.
						result = new UpdateInfo();
					} else if ("versioncode".equals(name)) {
						tag = "versioncode";
					} else if ("updatetype".equals(name)) {
						tag = "updatetype";
					} else if ("apkurl".equals(name)) {
						tag = "apkurl";
					} else if ("apksize".equals(name)) {
						tag = "apksize";
					} else if ("updatemsg".equals(name)) {
						// Each updatemsg starts a fresh list, dropping items from an earlier one;
						// the list is only attached when the update element closes.
						changeLog = new ArrayList<String>();
						tag = "updatemsg";
					} else if ("item".equals(name)) {
						tag = "item";
					}
					break;

				case XmlPullParser.END_TAG:
					if ("update".equals(name)) {
						result.setChangeLog(changeLog);
					}
					break;

				case XmlPullParser.TEXT:
					String text = parser.getText();
					if ("versioncode".equals(tag)) {
						result.setVersion(text);
						tag = null;
					} else if ("updatetype".equals(tag)) {
						// For example, updatetype text "2" becomes 2 and apksize text "12.5"
						// becomes 12.5f; malformed text throws NumberFormatException and stops the
						// loop.
						result.setUpdateType(Integer.parseInt(text));
						tag = null;
					} else if ("apkurl".equals(tag)) {
						result.setUrl(text);
						tag = null;
					} else if ("apksize".equals(tag)) {
						result.setSize(Float.parseFloat(text));
						tag = null;
					} else if ("item".equals(tag)) {
						changeLog.add(text);
						tag = null;
					}
					break;
				}

				eventType = parser.next();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Missing or JSON-null keys keep their defaults: rtn -1, expiredate null and the other ints 0.
	 * The setters run only after every read succeeds, so a JSON error returns a VipInfo with none
	 * of them set.
	 */
	public static VipInfo parseVipInfo(String content) {
		if (content == null) {
			return null;
		}
		VipInfo vipInfo = new VipInfo();
		try {
			JSONObject json = new JSONObject(content);
			int rtn = -1;
			String expiredate = null;
			int paybyphone = 0;
			int totalgrowth = 0;
			int vipdetail = 0;
			int vipgrowth = 0;
			int viplevel = 0;
			int isyearvip = 0;
			// org.json's isNull is true both for an absent key and for an explicit null.
			if (!json.isNull("rtn")) {
				rtn = json.getInt("rtn");
			}
			if (!json.isNull("data")) {
				JSONObject data = (JSONObject) json.get("data");
				if (!data.isNull("expiredate")) {
					expiredate = data.getString("expiredate");
				}
				if (!data.isNull("isyearvip")) {
					isyearvip = data.getInt("isyearvip");
				}
				if (!data.isNull("paybyphone")) {
					paybyphone = data.getInt("paybyphone");
				}
				if (!data.isNull("totalgrowth")) {
					totalgrowth = data.getInt("totalgrowth");
				}
				if (!data.isNull("vipdetail")) {
					vipdetail = data.getInt("vipdetail");
				}
				if (!data.isNull("vipgrowth")) {
					vipgrowth = data.getInt("vipgrowth");
				}
				if (!data.isNull("viplevel")) {
					viplevel = data.getInt("viplevel");
				}
			}
			vipInfo.setCode(rtn);
			vipInfo.setExpireDate(expiredate);
			vipInfo.setYearVip(isyearvip);
			vipInfo.setPayByPhone(paybyphone);
			vipInfo.setTotalGrowth(totalgrowth);
			vipInfo.setVipDetail(vipdetail);
			vipInfo.setVipGrowth(vipgrowth);
			vipInfo.setVipLevel(viplevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vipInfo;
	}

	public static PayInfo parseAccountInfo(String content) {
		if (content == null) {
			return null;
		}
		PayInfo accountInfo = new PayInfo();
		try {
			JSONObject json = new JSONObject(content);
			int rtn = -1;
			double point = 0;
			String lastpay = null;
			double jifen = 0;
			double icepoint = 0;
			String lastconsume = null;
			if (!json.isNull("rtn")) {
				rtn = json.getInt("rtn");
			}
			if (!json.isNull("data")) {
				JSONObject data = (JSONObject) json.get("data");
				if (!data.isNull("point")) {
					point = data.getDouble("point");
				}
				if (!data.isNull("icepoint")) {
					icepoint = data.getDouble("icepoint");
				}
				if (!data.isNull("jifen")) {
					jifen = data.getDouble("jifen");
				}
				if (!data.isNull("lastconsume")) {
					lastconsume = data.getString("lastconsume");
				}
				if (!data.isNull("lastpay")) {
					lastpay = data.getString("lastpay");
				}
			}
			// Values land in PayInfo setters under other names: rtn to type, jifen to price,
			// icepoint to discount, point to amount, lastconsume to orderId and lastpay to bankNo.
			accountInfo.setType(rtn);
			accountInfo.setPrice(jifen);
			accountInfo.setDiscount(icepoint);
			accountInfo.setAmount(point);
			accountInfo.setOrderId(lastconsume);
			accountInfo.setBankNo(lastpay);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accountInfo;
	}

	public static OrderListInfo parseAdList(String content) {
		if (content == null) {
			return null;
		}
		OrderListInfo items = new OrderListInfo();
		try {
			// Strips a leading byte order mark, because JSONObject would otherwise not find '{' as
			// the first character.
			if (content != null && content.startsWith("\uFEFF")) {
				content = content.substring(1);
			}
			JSONObject json = new JSONObject(content);
			int rtn = -1;
			if (!json.isNull("rtn")) {
				rtn = json.getInt("rtn");
			}
			ArrayList<OrderItem> lists = null;
			if (!json.isNull("data")) {
				JSONArray values = json.getJSONArray("data");
				lists = new ArrayList<OrderItem>();
				// fields missing from an entry keep the values of the entry before
				int type = -1;
				String imgsrc = null;
				String url = null;
				String name = null;
				// For example, if entry 0 has type 2 and entry 1 omits type, entry 1 also gets 2;
				// an omission in the first entry leaves -1 or null.
				for (int i = 0; i < values.length(); i++) {
					OrderItem info = new OrderItem();
					JSONObject value = (JSONObject) values.get(i);
					if (!value.isNull("type")) {
						type = value.getInt("type");
					}
					if (!value.isNull("imgsrc")) {
						imgsrc = value.getString("imgsrc");
					}
					if (!value.isNull("url")) {
						url = value.getString("url");
					}
					if (!value.isNull("name")) {
						name = value.getString("name");
					}
					// type goes to id, name to status, imgsrc to title and url to time.
					info.setId(type);
					info.setStatus(name);
					info.setTitle(imgsrc);
					info.setTime(url);
					lists.add(info);
				}
			}
			// rtn is stored as the count; orders stay null when data is absent, and become an
			// empty list when data is an empty array.
			items.setCount(rtn);
			items.setOrders(lists);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	public static ResultInfo parseSimpleResponse(String content) {
		if (content == null) {
			return null;
		}
		ResultInfo payResult = new ResultInfo();
		try {
			JSONObject json = new JSONObject(content);
			int rtn = -1;
			if (!json.isNull("rtn")) {
				rtn = json.getInt("rtn");
			}
			String msg = null;
			String record = null;
			if (!json.isNull("data")) {
				JSONObject data = json.getJSONObject("data");
				// ext1 becomes the message and msg the data; both stay null without a data object,
				// and code stays -1 without rtn.
				if (!data.isNull("ext1")) {
					msg = data.getString("ext1");
				}
				if (!data.isNull("msg")) {
					record = data.getString("msg");
				}
			}
			payResult.setMessage(msg);
			payResult.setData(record);
			payResult.setCode(rtn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payResult;
	}

	/**
	 * Reads msg, total and the records array from data. Unlike the envelope fields, each record's
	 * fields are read with plain getters and must be present. A single missing field throws
	 * JSONException, which skips every setter below and returns a SubscribeListInfo with nothing
	 * set.
	 */
	public static SubscribeListInfo parseTransactionList(String content) {
		if (content == null) {
			return null;
		}
		SubscribeListInfo items = new SubscribeListInfo();
		try {
			JSONObject json = new JSONObject(content);

			int code = -1;
			String message = null;
			int total = 0;
			ArrayList<SubscribeItem> lists = null;
			if (!json.isNull("rtn")) {
				code = json.getInt("rtn");
			}
			if (!json.isNull("data")) {
				JSONObject jsonObject = json.getJSONObject("data");
				if (!jsonObject.isNull("msg")) {
					message = jsonObject.getString("msg");
				}
				if (!jsonObject.isNull("total")) {
					total = jsonObject.getInt("total");
				}
				if (!jsonObject.isNull("records")) {
					lists = new ArrayList<SubscribeItem>();
					JSONArray values = jsonObject.getJSONArray("records");
					for (int i = 0; i < values.length(); i++) {
						JSONObject value = (JSONObject) values.get(i);
						// Rounds amounts to two decimals with US symbols, so the separator is
						// always a dot that Double.parseDouble accepts in any default locale. For
						// example, 7.456 formats as "7.46", and 0.5 formats as ".50" because the
						// integer digits are optional; both parse back cleanly.
						java.text.DecimalFormat df = new java.text.DecimalFormat(
								"###.00", new java.text.DecimalFormatSymbols(java.util.Locale.US));
						SubscribeItem item = new SubscribeItem();
						// balance goes to discount, orderamt to price, the key "sucesstime"
						// (spelled as read here) to name, and inout to count.
						item.setDiscount(Double.parseDouble(df.format(value
								.getDouble("balance"))));
						item.setDesc(value.getString("desc"));
						item.setPrice(Double.parseDouble(df.format(value
								.getDouble("orderamt"))));
						item.setName(value.getString("sucesstime"));
						item.setCount(value.getInt("inout"));
						lists.add(item);
					}
				}
			}
			// code stays -1 without rtn, total stays 0 without total, and items stays null when
			// records is absent.
			items.setMessage(message);
			items.setCode(code);
			items.setItems(lists);
			items.setTotal(total);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Uses the same envelope and record handling as parseTransactionList, but fills GoodsItem
	 * fields and reads the key "successtime" rather than "sucesstime".
	 */
	public static GoodsListInfo parsePayRecordList(String content) {
		if (content == null) {
			return null;
		}
		GoodsListInfo items = new GoodsListInfo();
		try {
			JSONObject json = new JSONObject(content);
			int code = -1;
			if (!json.isNull("rtn")) {
				code = json.getInt("rtn");
			}

			int total = 0;
			String message = null;
			ArrayList<GoodsItem> lists = null;
			if (!json.isNull("data")) {
				JSONObject jsonObject = json.getJSONObject("data");
				if (!jsonObject.isNull("msg")) {
					message = jsonObject.getString("msg");
				}
				if (!jsonObject.isNull("total")) {
					total = jsonObject.getInt("total");
				}
				if (!jsonObject.isNull("records")) {
					lists = new ArrayList<GoodsItem>();
					JSONArray values = jsonObject.getJSONArray("records");
					for (int i = 0; i < values.length(); i++) {
						// Same two-decimal rounding with US symbols as parseTransactionList; for
						// example, orderamt 30 formats as "30.00" and parses back to 30.0.
						java.text.DecimalFormat df = new java.text.DecimalFormat(
								"###.00", new java.text.DecimalFormatSymbols(java.util.Locale.US));
						JSONObject value = (JSONObject) values.get(i);
						GoodsItem goodsItem = new GoodsItem();
						// desc goes to imageUrl, successtime to type, product to name and paytype
						// to memo; any missing key aborts the whole list.
						goodsItem.setImageUrl(value.getString("desc"));
						goodsItem.setPrice(Double.parseDouble(df.format(value
								.getDouble("orderamt"))));
						goodsItem.setType(value.getString("successtime"));
						goodsItem.setName(value.getString("product"));
						goodsItem.setMemo(value.getString("paytype"));
						lists.add(goodsItem);
					}
				}
			}
			// Setters run only after every record is read, so a failure in any record leaves all
			// four fields unset.
			items.setMessage(message);
			items.setCode(code);
			items.setItems(lists);
			items.setTotal(total);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
}
