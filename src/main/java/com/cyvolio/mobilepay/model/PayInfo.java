/*
 * Serializable payment details: type, amount, price, discount, order id and bank number. Only
 * type, amount and price can be read back; discount, orderId and bankNo have setters only, and no
 * value is validated or derived.
 */
package com.cyvolio.mobilepay.model;

import java.io.Serializable;

public class PayInfo implements Serializable{
	private int type;//充值类型
	private double amount;
	private double price;//充值金额
	private double discount;
	private String orderId;//订单id
	private String bankNo;

	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}
	
	
}
