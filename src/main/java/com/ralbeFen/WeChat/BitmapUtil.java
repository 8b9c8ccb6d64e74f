package com.ralbeFen.WeChat;

import android.graphics.Bitmap;

import com.ralbeFen.Util;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public final class BitmapUtil {
	/** A copy of bmp, scaled down until its bytes fit WeChat's thumbnail limit. */
	public static Bitmap bmpCompress(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Works on a copy so that bmp is never recycled here.
		Bitmap thumb = bmp.copy(Bitmap.Config.ARGB_8888, false);
		while (width > 1 && height > 1
				&& Util.bmpToByteArray(thumb, false).length > WXMediaMessage.THUMB_LENGTH_LIMIT) {
			// Each pass shrinks both sides to 3/4, e.g. 300, 225, 168, 126.
			width = width * 3 / 4;
			height = height * 3 / 4;
			thumb.recycle();
			// Always scales from the original bmp, so repeated passes don't add blur.
			thumb = Bitmap.createScaledBitmap(bmp, width, height, true);
		}
		return thumb;
	}
}
