/*
 * Holds a member's account and profile data. The first constructor fills it from a JSON object;
 * the empty one leaves the defaults so callers can set the public fields directly. The user
 * introduction is the only private profile field, and changing it through its setter notifies an
 * optional IntroductionListener. toString writes the account fields, tab separated, for logging.
 */
package com.cyvolio.mobilepay.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberInfo implements Serializable {
	public long userid = 0;
	public boolean isVip = false;
	public boolean isExp = false;
	public boolean isNew = false;
	public String _username;
	public String _nickname;
	public int level;
	public int vip_rank;
	public String expire_date;
	public long max_space = 0;
	public long available_space = 0;
	public boolean is_platinum = false;
	public boolean is_year = false;
	public String _jumpkey;
	public String session_id = "";
	public int session_id_len;
	public int jumpkey_len;
	public String icon_url;
	private static final long serialVersionUID = 1L;
	public boolean isNickNameOk = false;
	public boolean isSpaceOk = false;

	public int distance;
	private String user_introduction;

	public int user_share;

	public int user_bylike;

	public String head_image_url;

	/**
	 * Reads only the profile keys. Missing keys give the org.json defaults of 0 and empty text.
	 * Every field not read here keeps its declared default, so isVip, session_id and the space
	 * values must be set elsewhere.
	 */
	public MemberInfo(JSONObject json_obj) {

		this.userid = json_obj.optLong("user_id");
		this._username = json_obj.optString("user_name");
		this._nickname = json_obj.optString("user_nick", null);

		// optString with a null fallback returns null when user_nick is absent, so the username
		// stands in: a missing nick with user_name "abc" gives the nickname "abc".
		if (this._nickname == null)
			this._nickname = this._username;

		this.level = json_obj.optInt("vip_level");

		this.distance = json_obj.optInt("distance");
		// Assigned directly rather than through setUser_introduction, so building from JSON never
		// fires the listener.
		this.user_introduction = json_obj.optString("user_introduction");
		
		this.user_share=json_obj.optInt("shared");
		
		this.user_bylike=json_obj.optInt("loved");
		
		this.head_image_url=json_obj.optString("head_image");
	}

	public MemberInfo() {

	}
	
	

	private IntroductionListener mOnIntroductionChange;

	public IntroductionListener getmOnIntroductionChange() {
		return mOnIntroductionChange;
	}

	public void setmOnIntroductionChange(
			IntroductionListener mOnIntroductionChange) {
		this.mOnIntroductionChange = mOnIntroductionChange;
	}

	public interface IntroductionListener {
		public void onIntroductionChanged(String param);
	}
	

	public String getUser_introduction() {
		return user_introduction;
	}

	/**
	 * Stores the value first, then calls the listener if one is set, so a listener that reads the
	 * getter sees the new text.
	 */
	public void setUser_introduction(String user_introduction) {

		this.user_introduction = user_introduction;

		if (mOnIntroductionChange != null) {

			mOnIntroductionChange.onIntroductionChanged(user_introduction);

		}

	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(" isVip=").append(this.isVip).append("\t");
		sb.append(" isExp=").append(this.isExp).append("\t");
		sb.append(" userid=").append(this.userid).append("\t");
		sb.append(" isNew=").append(this.isNew).append("\t");
		sb.append(" _username=").append(this._username).append("\t");
		sb.append(" _nickname=").append(this._nickname).append("\t");
		sb.append(" level=").append(this.level).append("\t");
		sb.append(" vip_rank=").append(this.vip_rank).append("\t");
		sb.append(" expire_date=").append(this.expire_date).append("\t");
		sb.append(" max_space=").append(this.max_space).append("\t");
		sb.append(" available_space=").append(this.available_space)
				.append("\t");
		sb.append(" is_platinum=").append(this.is_platinum).append("\t");
		sb.append(" is_year=").append(this.is_year).append("\t");
		sb.append(" icon_url=").append(this.icon_url).append("\t");
		sb.append(" session_id=").append(this.session_id).append("\t");
		sb.append(" session_id_len=").append(this.session_id_len)
				.append("\t");

		return sb.toString();
	}
}
