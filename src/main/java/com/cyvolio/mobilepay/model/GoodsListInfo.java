/*
 * Serializable holder for a goods list: a status code, message and total, plus a list of GoodsItem
 * entries. Every field goes through plain getters and setters, so nothing is checked or derived.
 * items stays null until setItems is called, and total is stored apart from the list, so it need
 * not match the list's size.
 */
package com.cyvolio.mobilepay.model;

import java.io.Serializable;
import java.util.List;

public class GoodsListInfo implements Serializable {
	
	private int code;
	private String message;
	private int total;
	private List<GoodsItem> items;	
	public List<GoodsItem> getItems() {
		return items;
	}
	public void setItems(List<GoodsItem> items) {
		this.items = items;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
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
	 * One goods entry with display text, an image address, a type, a memo and a price kept as a
	 * double.
	 */
	public static class GoodsItem implements Serializable{
		
		private String name;
		private String imageUrl;
		private String type;
		private String memo;
		private double price;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getMemo() {
			return memo;
		}
		public void setMemo(String memo) {
			this.memo = memo;
		}
		public double getPrice() {
			return price;
		}
		public void setPrice(double price) {
			this.price = price;
		}
	}
}
