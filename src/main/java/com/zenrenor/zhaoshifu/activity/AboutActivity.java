/*
 * Shows the about page under a title taken from string resources.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.title_activity_about);
		setContentView(R.layout.activity_about);
	}

}
