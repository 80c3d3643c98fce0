/*
 * Base screen that holds a page title and right-header text, set by subclasses in onCreate and
 * read through the getters. It also hides the soft keyboard when a tap lands outside the focused
 * text field. The left header button closes the screen, and the right one does nothing unless a
 * subclass overrides it.
 */
package com.zenrenor.zhaoshifu.activity;

import android.support.v4.app.FragmentActivity;

import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class BaseActivity extends FragmentActivity {

	protected String title = "";
	protected String rightText = "";

	private void hideKeyboard(IBinder token) {
	    if(token != null) {
	        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	/**
	 * Returns true only when the view is an EditText and the touch falls outside its window
	 * rectangle. Edges count as outside because the comparisons are strict. Example: a field at
	 * left 10 with width 100 puts a touch at x 110 outside.
	 */
	private boolean isOutsideEditText(View view, MotionEvent ev) {
		if(view != null && (view instanceof EditText)) {
		    int[] coordinates = { 0, 0 };
		    view.getLocationInWindow(coordinates);
		    int top = coordinates[1];
		    int left = coordinates[0];
		    int bottom = top + view.getHeight();
		    int right = left + view.getWidth();
		    return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
		}
		return false;
	}
	
	public void setRightText(String text) {
		this.rightText = text;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, and every event still goes to super, so the tap also
		// reaches its target.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
	        View v = getCurrentFocus();
	        if(isOutsideEditText(v, ev)) {
		        hideKeyboard(v.getWindowToken());
	        }
	    }
	    return super.dispatchTouchEvent(ev);
	}
	
	
	public String getPageTitle() {
		return this.title;
	}
	
	public String getRightText() {
		return this.rightText;
	}
	
	public void onClickHeadLeftButton(View view) {
		finish();
	}
	
	public void onClickHeadRightButton(View view) {
	}
}
