/*
 * URL-encodes form text as UTF-8 with URLEncoder: a space becomes + and 中 becomes %E4%B8%AD.
 */
package com.zenrenor.zhaoshifu.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlCodec {

	/**
	 * URL encoding in UTF-8.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
