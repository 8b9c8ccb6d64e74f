package com.ralbeFen.WeChat;

/**
 * What a login ended in: WeChat's authorisation, then the access token it was exchanged for.
 */
public class WeChatLoginResult extends WeChatResult {
	/**
	 * Both parts exist from the start, so their getters never return null, even before any login.
	 */
	private final WeChatLoginAuthResult authResult = new WeChatLoginAuthResult();
	private final WeChatLoginAccessTokenResult accessTokenResult = new WeChatLoginAccessTokenResult();

	public WeChatLoginAuthResult getWeChatLoginAuthResult() {
		return authResult;
	}

	public WeChatLoginAccessTokenResult getWeChatLoginAccessTokenResult() {
		return accessTokenResult;
	}
}
