/*
 * One shared cache of bitmaps keyed by URL; both accessors lock the instance, so any thread may
 * read or fill it.
 */
package com.zenrenor.zhaoshifu.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of downloaded bitmaps, by URL.
 */
public class BitmapCache {

	private static final BitmapCache INSTANCE = new BitmapCache();

	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public static BitmapCache getInstance() {
		return INSTANCE;
	}

	public synchronized Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}

	/**
	 * A second put for the same URL replaces the earlier bitmap; no entry is ever removed here.
	 */
	public synchronized void putBitmap(String url, Bitmap bitmap) {
		bitmaps.put(url, bitmap);
	}
}
