/*
 * Maps each PayType to a new pay fragment and to the string resource ids for its tab titles. It
 * goes through one shared instance that is created when the class loads. createPayHandler and
 * getTabTitles switch on the same three constants, so any added PayType needs a case in both
 * methods; otherwise both return null for it.
 */
package com.cyvolio.mobilepay.parser;

import com.cyvolio.mobilepay.R;
import com.cyvolio.mobilepay.pay.BasePayFragment;
import com.cyvolio.mobilepay.pay.BusinessPayFragment;
import com.cyvolio.mobilepay.pay.EmptyPayFragment;
import com.cyvolio.mobilepay.pay.LdPayFragment;

public class PayHandlerFactory {
	public static enum PayType {
		LEIDIAN_PAY, GAME_PAY, BUSINESS_PAY
	}
	
	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static PayHandlerFactory INSTANCE = new PayHandlerFactory();
	
	public static PayHandlerFactory getInstance() {
		return INSTANCE;
	}

	private PayHandlerFactory() {

	}

	/**
	 * Builds a new fragment on every call, so callers own the returned instance.
	 */
	public BasePayFragment createPayHandler(PayType type) {
		BasePayFragment fragment = null;
		switch (type) {
		case LEIDIAN_PAY:
			fragment = new LdPayFragment();
			break;
		case GAME_PAY:
			fragment = new EmptyPayFragment();
			break;
		case BUSINESS_PAY:
			fragment = new BusinessPayFragment();
			break;
		}
		return fragment;
	}

	public int[] getTabTitles(PayType type) {
		int[] titles = null;
		switch (type) {
		case LEIDIAN_PAY:
			titles = new int[] { 
					R.string.pay_tab1,
					R.string.pay_tab2, 
					R.string.pay_tab3 
					};
			break;
		case GAME_PAY:
			titles = new int[] { 
					R.string.pay_tab5,
					R.string.pay_tab2, 
					R.string.pay_tab4 
					};
			break;
		// BUSINESS_PAY has two tabs where the other types have three, so callers should size their
		// tabs from the array length.
		case BUSINESS_PAY:
			titles = new int[] { 
					R.string.pay_tab6,
					R.string.pay_tab4 
					};
			break;
		}
		return titles;
	}
}
