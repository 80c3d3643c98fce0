package com.zenrenor.zhaoshifu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Form POSTs to the app's backend. The system property zhaoshifu.api.base, read at each request,
 * points every request at another base URL (e.g. http://127.0.0.1:8080); without it requests go to
 * the host that the code names.
 */
public class HttpRequester {

	public static final String BASE_URL_PROPERTY = "zhaoshifu.api.base";
	public static final String HOST = "service.example";

	private String cookie;

	public HttpRequester() {
	}

	public HttpRequester(Context context) {
	}

	static String baseUrl(String host) {
		String base = System.getProperty(BASE_URL_PROPERTY);
		return base != null && !base.isEmpty() ? base : "http://" + host;
	}

	public String postForm(String path, Map<String, String> params) {
		return postFormWithCookie(path, params, null);
	}

	/**
	 * Posts params (null values left out) with the cookie, if any. Gives the reply body, or null on
	 * failure; getCookie then gives the session cookie that the reply set.
	 */
	public String postFormWithCookie(String path, Map<String, String> params, String cookie) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			form.append(form.length() > 0 ? "&" : "").append(UrlCodec.encode(entry.getKey()))
					.append('=').append(UrlCodec.encode(entry.getValue()));
		}
		try {
			HttpURLConnection conn = open(baseUrl(HOST) + path);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			String setCookie = conn.getHeaderField("Set-Cookie");
			this.cookie = setCookie == null ? null : setCookie.split(";", 2)[0];
			byte[] body = readBody(conn);
			return body == null ? null : new String(body, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * Multipart upload of file (part "file") with the params as fields. Gives the body or null.
	 */
	public static String uploadImage(File file, String path, Map<String, String> params) {
		String boundary = "----zsf" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = open(baseUrl(HOST) + path);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = conn.getOutputStream()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
				}
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(Files.readAllBytes(file.toPath()));
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			byte[] body = readBody(conn);
			return body == null ? null : new String(body, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * GETs url and decodes it, or gives null.
	 */
	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			byte[] body = readBody(conn);
			return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
		} catch (IOException e) {
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		return conn;
	}

	private static byte[] readBody(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() >= 400) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
