package com.cyvolio.mobilepay.event;

public class ErrorEvent {

	public int code;
	public String message;

	public ErrorEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
