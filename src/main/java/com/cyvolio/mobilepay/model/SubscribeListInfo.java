package com.cyvolio.mobilepay.model;

import java.io.Serializable;
import java.util.List;

/**
 * Subscription list response. total and items are set separately, and nothing here ties total to
 * the list length.
 */
public class SubscribeListInfo implements Serializable {

	private int code;
	private List<SubscribeItem> items;
	private String message;
	private int total;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public List<SubscribeItem> getItems() {
		return items;
	}

	public void setItems(List<SubscribeItem> items) {
		this.items = items;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * One subscription option. label has a getter but no setter, so these accessors never change
	 * it. Price and discount are doubles.
	 */
	public static class SubscribeItem implements Serializable {

		private String name;
		private String label;
		private double price;
		private double discount;
		private String desc;
		private int count;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLabel() {
			return label;
		}

		public double getPrice() {
			return price;
		}

		public void setPrice(double price) {
			this.price = price;
		}

		public double getDiscount() {
			return discount;
		}

		public void setDiscount(double discount) {
			this.discount = discount;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

	}
}
