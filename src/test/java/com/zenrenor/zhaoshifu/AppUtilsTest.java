/*
 * Checks AppUtils and HttpRequester against the stub backend that AppTestBase starts, reading
 * results through Robolectric's toast shadow and through the requester's cookie. The requester
 * test runs in a set order: the session cookie from /validatesms is fed to /login, and the server
 * is stopped only at the end, because every call after that fails.
 */
package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of the util package that every job rests on: reading replies, the requester's
 * failures and cookie, and the text rules for mobiles and cities.
 */
public class AppUtilsTest extends AppTestBase {

	@Test
	public void parseResponseGivesDataOrShowsWhyNot() {
		// Code 1 returns data re-serialized as text, whether it is an object, an array or a
		// number.
		assertEquals("{\"id\":7}", AppUtils.parseResponse(app, "{\"code\":1,\"data\":{\"id\":7},\"msg\":\"\"}"));
		assertEquals("[]", AppUtils.parseResponse(app, "{\"code\":1,\"data\":[],\"msg\":\"\"}"));
		assertEquals(3, Integer.parseInt(AppUtils.parseResponse(app, "{\"code\":1,\"data\":3,\"msg\":\"\"}")));

		// A non-1 code returns null and shows msg as the toast.
		assertNull(AppUtils.parseResponse(app, "{\"code\":0,\"data\":null,\"msg\":\"验证码错误\"}"));
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertNull(AppUtils.parseResponse(app, "<html>"));
		assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		// The previous toast already had the network-error text, so the toast list is cleared
		// first; this proves that the null reply shows a toast of its own.
		ShadowToast.reset();
		assertNull(AppUtils.parseResponse(app, null));
		assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requesterKeepsTheReplysCookieAndGivesNullOnFailure() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", "13800001111");
		// A null value is left out of the form instead of being sent as "null".
		params.put("photo_url", null);
		HttpRequester requester = new HttpRequester(app);
		assertTrue(requester.postForm("/validatesms", params).contains("\"code\":1"));
		// Only the part before the first ; of Set-Cookie is kept, e.g. ZSFSESSION=abc; Path=/
		// gives ZSFSESSION=abc.
		assertTrue(requester.getCookie().startsWith("ZSFSESSION="));
		String session = requester.getCookie();

		params.put("sms_validate", server.smsCode("13800001111"));
		params.put("device_token", "t");
		assertTrue(requester.postFormWithCookie("/login", params, session).contains("13800001111"));
		// The cookie is overwritten on each call, so a reply with no Set-Cookie leaves it null.
		assertNull(requester.getCookie());

		// An unknown path gets a status of 400 or more, which readBody turns into null.
		assertNull(requester.postForm("/no-such-call", params));
		server.stop();
		// With the server stopped the connection fails with an IOException, which also yields
		// null.
		assertNull(requester.postForm("/config", params));
	}

	@Test
	public void mobileAndCityRules() {
		assertTrue(AppUtils.isValidMobile("13812345678"));
		assertFalse(AppUtils.isValidMobile("1381234567"));
		assertFalse(AppUtils.isValidMobile("138123456789"));
		assertFalse(AppUtils.isValidMobile("23812345678"));
		assertFalse(AppUtils.isValidMobile("1381234567a"));
		assertFalse(AppUtils.isValidMobile(null));
		assertEquals("138****5678", AppUtils.maskMobile("13812345678"));

		assertEquals("杭州", AppUtils.normalizeCityName(" 杭州市 "));
		assertEquals(AppUtils.normalizeCityName("杭州"), AppUtils.normalizeCityName("杭州市"));
		assertEquals("", AppUtils.normalizeCityName(null));
	}

	@Test
	public void md5IsLowerHexAndTakesNull() {
		// This is the well-known MD5 of "abc", which confirms lower-case hex with two digits per
		// byte.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.md5("abc"));
		assertEquals(AppUtils.md5(""), AppUtils.md5(null));
		// The time and a SecureRandom long make two calls in the same millisecond still differ.
		assertFalse(AppUtils.generateTimestampHash(app).equals(AppUtils.generateTimestampHash(app)));
	}
}
