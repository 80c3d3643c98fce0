package com.zenrenor.zhaoshifu.util;

import android.app.Application;

/**
 * The manifest's application. UpdateChecker stores /config's values here.
 */
public class CustomApplication extends Application {

	private int count;
	private String userToken;
	private String userPhone;

	public void setCount(int count) {
		this.count = count;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserPhone() {
		return userPhone;
	}
}
