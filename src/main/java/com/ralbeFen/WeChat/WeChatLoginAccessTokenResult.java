package com.ralbeFen.WeChat;

import org.json.JSONException;
import org.json.JSONObject;

/** The access token that the sign-in server gave for an authorisation code or a refresh token. */
public class WeChatLoginAccessTokenResult extends WeChatResult {
	public enum LocalRetCode {
		ERR_OK, ERR_HTTP, ERR_JSON, ERR_WX
	}

	public String accessToken;
	public String refreshToken;
	public String openid;
	/** Seconds the access token is valid, counted from loginTimeMillis. */
	public long expiresIn;
	public long loginTimeMillis;
	/**
	 * ERR_HTTP until parseFrom runs, so a result never parsed reads as an HTTP failure.
	 */
	public LocalRetCode localRetCode = LocalRetCode.ERR_HTTP;

	/** Reads the server's JSON: the token on success, or its errcode and errmsg. */
	public void parseFrom(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// An errcode of 0 is read as success and parsing goes on.
			if (json.has("errcode") && json.getInt("errcode") != 0) {
				localRetCode = LocalRetCode.ERR_WX;
				setReason(json.optString("errmsg"));
				return;
			}
			// A missing field throws at that point. Fields read before it keep their new values
			// while the code becomes ERR_JSON.
			accessToken = json.getString("access_token");
			expiresIn = json.getLong("expires_in");
			refreshToken = json.getString("refresh_token");
			openid = json.getString("openid");
			// Expiry is loginTimeMillis + expiresIn * 1000, e.g. expires_in 7200 gives 7 200 000
			// ms from this moment.
			loginTimeMillis = System.currentTimeMillis();
			localRetCode = LocalRetCode.ERR_OK;
		} catch (JSONException e) {
			localRetCode = LocalRetCode.ERR_JSON;
			setReason(e.getMessage());
		}
	}
}
