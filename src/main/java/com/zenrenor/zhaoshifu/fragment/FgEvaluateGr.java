/*
 * Same evaluation screen, but every request it makes goes through BackupHttpRequester.
 */
package com.zenrenor.zhaoshifu.fragment;

import com.zenrenor.zhaoshifu.util.BackupHttpRequester;
import com.zenrenor.zhaoshifu.util.HttpRequester;

public class FgEvaluateGr extends FgEvaluate {
	@Override
	protected HttpRequester createHttpClient() {
		return new BackupHttpRequester();
	}

}
