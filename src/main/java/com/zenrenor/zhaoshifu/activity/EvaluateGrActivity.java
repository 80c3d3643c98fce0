/*
 * Shows the alternative evaluation layout under the same title as the evaluation page.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;

import com.zenrenor.zhaoshifu.R;

public class EvaluateGrActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.title_activity_evaluate);
		setContentView(R.layout.activity_evaluate_gr);
	}

}
