package com.cyvolio.mobilepay.event;

public class OrderEvent {

	public int code;
	public String orderId;
	public String key;

	public OrderEvent(int code, String orderId, String key) {
		this.code = code;
		this.orderId = orderId;
		this.key = key;
	}
}
