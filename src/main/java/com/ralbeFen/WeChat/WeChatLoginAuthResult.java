package com.ralbeFen.WeChat;

/** WeChat's answer to an authorisation request (SendAuth). */
public class WeChatLoginAuthResult extends WeChatResult {
	/**
	 * Copied from WeChat's SendAuth response; null until a reply is stored.
	 */
	public String code;
	public String state;
	public String url;
	public String lang;
	public String country;
}
