/*
 * Receives WeChat's intents and hands them to WeChatApi's IWXAPI, which calls back here. A request
 * from WeChat simply closes the activity. A response goes to the static callback when one is set,
 * otherwise by its type to WeChatApi's login or share handler. The activity finishes after each
 * answer.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity WeChat replies to (the app's wxapi.WXEntryActivity extends it): hands the reply to
 * WeChatApi, or to mWeChatActivityHandlerCallback where one is set, then finishes.
 */
public class WeChatActivityHandler extends Activity implements IWXAPIEventHandler {
	/**
	 * While this is non-null it takes every response, and WeChatApi's own handlers are skipped. It
	 * stays set until cleared.
	 */
	public static IWXAPIEventHandler mWeChatActivityHandlerCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatApi.getInstance().getIWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then see the newest reply, not the intent the activity was created
		// with.
		setIntent(intent);
		WeChatApi.getInstance().getIWXAPI().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (mWeChatActivityHandlerCallback != null) {
			mWeChatActivityHandlerCallback.onResp(resp);
		} else if (resp instanceof SendAuth.Resp) {
			WeChatApi.getInstance().onResp_SendAuth(resp);
		} else if (resp instanceof SendMessageToWX.Resp) {
			WeChatApi.getInstance().onResp_SendMessage(resp);
		}
		finish();
	}
}
