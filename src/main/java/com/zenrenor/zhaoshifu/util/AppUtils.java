package com.zenrenor.zhaoshifu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers: the reader of server replies, the stored user info, and small text rules.
 */
public class AppUtils {

	private static final String PREFS_NAME = "zsf_user_info";
	private static final String KEY_LAST_MOBILE = "ZSF_LAST_MOBILE";

	/**
	 * Reads a reply {"code":1,"data":...,"msg":"..."}. Code 1 gives data as text (an object, an
	 * array or a number); a null or unreadable reply shows a network error, another code shows
	 * msg, and both give null.
	 */
	public static String parseResponse(Context context, String reply) {
		if (reply == null) {
			Toast.makeText(context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
			return null;
		}
		try {
			JSONObject json = new JSONObject(reply);
			if (json.getInt("code") == 1) {
				return json.get("data").toString();
			}
			Toast.makeText(context, json.optString("msg"), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			Toast.makeText(context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getUserInfo(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveUserInfo(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * True until the privacy dialog was agreed to, which saves ZSF_PRIVACY_SHOWED as "1".
	 */
	public static boolean isFirstLaunch(Context context) {
		return !"1".equals(getUserInfo(context, "ZSF_PRIVACY_SHOWED"));
	}

	/**
	 * A new device id: the md5 of the current time and a random number.
	 */
	public static String generateTimestampHash(Context context) {
		return md5(System.currentTimeMillis() + "-" + new SecureRandom().nextLong());
	}

	/**
	 * Lower-case hex md5 of the UTF-8 text; null hashes as "".
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The mobile of the last order or login, or null.
	 */
	public static String getLastMobile(Context context) {
		return getUserInfo(context, KEY_LAST_MOBILE);
	}

	public static void saveLastMobile(Context context, String mobile) {
		saveUserInfo(context, KEY_LAST_MOBILE, mobile);
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isValidMobile(String mobile) {
		return mobile != null && mobile.matches("1\\d{10}");
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * The form in which city names are compared: the location's 杭州市 and the list's 杭州 both
	 * give 杭州. Null gives "".
	 */
	public static String normalizeCityName(String city) {
		if (city == null) {
			return "";
		}
		city = city.trim();
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/**
	 * 13812345678 gives 138****5678; anything that is not 11 characters is returned as it is.
	 */
	public static String maskMobile(String mobile) {
		if (mobile == null || mobile.length() != 11) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	/**
	 * The URL of path on host, or on the base URL that HttpRequester's setting names.
	 */
	public static String buildApiUrl(String path, String host) {
		return HttpRequester.baseUrl(host) + path;
	}
}
