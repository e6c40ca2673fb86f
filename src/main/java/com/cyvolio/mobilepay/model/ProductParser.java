package com.cyvolio.mobilepay.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductParser {

	public int code;
	public ArrayList<Product> products = new ArrayList<Product>();

	public static class Product implements Serializable {
		private static final long serialVersionUID = 1L;
		public String businessId;
		public String title;
		public String price;
		public String yprice;
		public String iconUrl;
	}

	public static ProductParser parse(JSONObject json) {
		ProductParser parser = new ProductParser();
		parser.code = json.optInt("rtn", -1);
		JSONArray data = json.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			Product product = new Product();
			product.businessId = item.optString("businessid");
			product.title = item.optString("title");
			product.price = item.optString("price");
			product.yprice = item.optString("yprice");
			product.iconUrl = item.optString("icon");
			parser.products.add(product);
		}
		return parser;
	}
}
