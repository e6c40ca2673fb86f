/*
 * Serializable list of orders with a count, where each OrderItem carries an id, title, time and
 * status text. count can be set but has no getter here, and it is stored apart from the list, so
 * it need not match orders.size().
 */
package com.cyvolio.mobilepay.model;

import java.io.Serializable;
import java.util.List;

public class OrderListInfo implements  Serializable {

	private int count;
	
	private List<OrderItem> orders;
	
	public void setCount(int count) {
		this.count = count;
	}

	public List<OrderItem> getOrders() {
		return orders;
	}

	public void setOrders(List<OrderItem> orders) {
		this.orders = orders;
	}

	public  static class OrderItem implements Serializable{
		private int id;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		private String title;
		private String time;
		private String status;
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}
}
