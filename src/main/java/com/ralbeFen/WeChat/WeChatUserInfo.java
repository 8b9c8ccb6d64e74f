/*
 * Parses the userinfo JSON into public fields and records the outcome in the inherited ret code
 * and reason.
 */
package com.ralbeFen.WeChat;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user as the sign-in server's userinfo tells it. */
public class WeChatUserInfo extends WeChatResult {
	public String openid;
	public String nickname;
	public int sex;
	public String province;
	public String city;
	public String country;
	public String headimgurl;
	public String unionid;

	/** Reads the userinfo JSON; sets the ret code and reason either way. */
	public boolean parse(String content) {
		// Resetting first means any early return leaves the object marked as failed, even if an
		// earlier parse succeeded.
		setRetCode(0);
		if (content == null || content.length() == 0) {
			setReason("获取用户信息失败，网络错误");
			return false;
		}
		try {
			JSONObject json = new JSONObject(content);
			// An errcode of 0 counts as success; only a non-zero errcode fails, with its errmsg
			// appended to the reason.
			if (json.has("errcode") && json.getInt("errcode") != 0) {
				setReason("获取用户信息失败，原因" + json.optString("errmsg"));
				return false;
			}
			// openid and nickname are required and throw JSONException when absent. The other
			// fields fall back to 0 or "".
			openid = json.getString("openid");
			nickname = json.getString("nickname");
			sex = json.optInt("sex");
			province = json.optString("province");
			city = json.optString("city");
			country = json.optString("country");
			headimgurl = json.optString("headimgurl");
			unionid = json.optString("unionid");
		} catch (JSONException e) {
			setReason("获取用户信息失败，" + e.getMessage());
			return false;
		}
		setRetCode(1);
		setReason("获取用户信息成功");
		return true;
	}
}
