/*
 * Loads the web page named by the launching intent's "url" extra into the layout's WebView, with
 * no title set.
 */
package com.zenrenor.zhaoshifu.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenrenor.zhaoshifu.R;

public class NoticeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		((WebView) findViewById(R.id.notice_webview)).loadUrl(getIntent().getStringExtra("url"));
	}

}
