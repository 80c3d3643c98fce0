/*
 * Same screen as ResultActivity with a different layout. It forwards the header's right button to
 * FgResultGr's onCancelClick and keeps the stored right text and the header fragment in step.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;
import android.view.View;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.fragment.FgCommonHead;
import com.zenrenor.zhaoshifu.fragment.FgResultGr;

public class ResultGrActivity extends BaseActivity {

	
	@Override
	public void setRightText(String text) {
		// The stored value updates first, so getRightText returns it even when the header fragment
		// is absent.
		super.setRightText(text);
		FgCommonHead fgHead = (FgCommonHead) getFragmentManager().findFragmentById(R.id.fg_result_head);
		if (fgHead != null) {
			fgHead.setRightText(text);
		}
	}

	@Override
	public void onClickHeadRightButton(View view) {
		FgResultGr fgResult = (FgResultGr) getFragmentManager().findFragmentById(R.id.fg_result_page);
		if (fgResult != null) {
			fgResult.onCancelClick(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getString(R.string.title_activity_result);
		// Set before setContentView, like title, so both are in place when the layout's fragments
		// are created.
		rightText = "取消订单";
		setContentView(R.layout.activity_result_gr);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	
}
