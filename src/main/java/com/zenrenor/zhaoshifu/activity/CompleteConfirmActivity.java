/*
 * Shows the acceptance page under a fixed title set in code.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class CompleteConfirmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "验收";
		setContentView(R.layout.activity_complete_confirm);
	}

}
