/*
 * Shows the fee confirmation page under a fixed title set in code.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class FeeConfirmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "费用确认";
		setContentView(R.layout.activity_fee_confirm);
	}

}
