package com.cyvolio.mobilepay.event;

public class PayEvent {

	public String result;

	public PayEvent(String result) {
		this.result = result;
	}
}
