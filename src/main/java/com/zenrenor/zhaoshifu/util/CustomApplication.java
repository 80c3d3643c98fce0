/*
 * Holds per-process values for the whole app in three plain fields that start at 0 or null and
 * change only through their setters; of the three, only the submit agreement can be read back.
 */
package com.zenrenor.zhaoshifu.util;

import android.app.Application;

/**
 * The manifest's application. UpdateChecker stores /config's values here.
 */
public class CustomApplication extends Application {

	private int componentVisiable;
	private String enterpriseDownloadUrl;
	private String submitAgreement;

	public void setComponentVisiable(int componentVisiable) {
		this.componentVisiable = componentVisiable;
	}

	public void setEnterpriseDownloadUrl(String enterpriseDownloadUrl) {
		this.enterpriseDownloadUrl = enterpriseDownloadUrl;
	}

	public void setSubmitAgreement(String submitAgreement) {
		this.submitAgreement = submitAgreement;
	}

	public String getSubmitAgreement() {
		return submitAgreement;
	}
}
