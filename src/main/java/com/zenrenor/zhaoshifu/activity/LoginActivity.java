/*
 * Shows the login layout and leaves the title empty.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

}
