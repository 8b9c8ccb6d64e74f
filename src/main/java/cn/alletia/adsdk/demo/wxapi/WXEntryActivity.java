package cn.alletia.adsdk.demo.wxapi;

import com.ralbeFen.WeChat.WeChatActivityHandler;

/** WeChat sends its replies to this class of the app's package. */
public class WXEntryActivity extends WeChatActivityHandler {
}
