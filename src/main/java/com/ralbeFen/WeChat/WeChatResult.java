package com.ralbeFen.WeChat;

/**
 * What a WeChat call ended in: 1 success, 2 cancelled by the user, 0 failure, with a reason.
 */
public class WeChatResult {
	/**
	 * 0 is the failure code, so a new result reads as failed with an empty reason.
	 */
	private int retCode = 0;
	private String reason = "";

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
