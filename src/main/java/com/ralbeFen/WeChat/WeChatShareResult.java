package com.ralbeFen.WeChat;

/** What a share ended in. */
public class WeChatShareResult extends WeChatResult {
}
