/*
 * Shows recent orders under a resource title.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class RecentOrderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.title_activity_recent_order);
		setContentView(R.layout.activity_recent_order);
	}

}
