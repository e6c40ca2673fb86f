package com.cyvolio.mobilepay.entity;

public class VipInfo {

	private int code;
	private String expireDate;
	private int yearVip;
	private int payByPhone;
	private int totalGrowth;
	private int vipDetail;
	private int vipGrowth;
	private int vipLevel;

	public int getCode() {
		return code;
	}

	public String getEndTime() {
		return expireDate;
	}

	public int getType() {
		return vipDetail;
	}

	public int getMonthlyState() {
		return payByPhone;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public void setYearVip(int yearVip) {
		this.yearVip = yearVip;
	}

	public void setPayByPhone(int payByPhone) {
		this.payByPhone = payByPhone;
	}

	public void setTotalGrowth(int totalGrowth) {
		this.totalGrowth = totalGrowth;
	}

	public void setVipDetail(int vipDetail) {
		this.vipDetail = vipDetail;
	}

	public void setVipGrowth(int vipGrowth) {
		this.vipGrowth = vipGrowth;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}
}
