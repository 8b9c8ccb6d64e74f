/*
 * Two helpers for the WeChat code: one turns a flat XML reply into a map, the other turns a Bitmap
 * into PNG bytes.
 */
package com.ralbeFen;

import android.graphics.Bitmap;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Util {
	/** Each child element of the root mapped to its text; null when the XML doesn't parse. */
	public static Map<String, String> decodeXml(String xml) {
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
			Map<String, String> map = new HashMap<String, String>();
			// Only direct children of the root are read, and getTextContent flattens anything
			// nested. For example, <xml><appid>wx1</appid></xml> gives {appid=wx1}, and a repeated
			// tag keeps its last value.
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					map.put(node.getNodeName(), node.getTextContent());
				}
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so quality 100 has no effect on size. The byte count only shrinks when
		// the bitmap's dimensions do.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// When true, the bitmap's pixels are freed, so the caller must not use bmp afterwards.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
