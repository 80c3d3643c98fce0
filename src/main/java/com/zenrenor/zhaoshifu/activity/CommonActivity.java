/*
 * Base activity that keeps a header title and a right-button label for subclasses. The left header
 * button closes the activity through finish(), and the right header button does nothing here.
 */
package com.zenrenor.zhaoshifu.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public class CommonActivity extends FragmentActivity
{
    protected String headTitle = "";
    protected String rightButtonText = "";

    public String getHeadTitle()
    {
        return headTitle;
    }

    public String getRightButtonText() 
    {
        return rightButtonText;
    }

    public void setRightButtonText(String text) 
    {
        rightButtonText = text;
    }

    public void onClickHeadLeftButton(View v) 
    {
        finish();
    }

    /**
     * Empty here, so a subclass must override it to react to the right header button.
     */
    public void onClickHeadRightButton(View v) 
    {
        
    }

}
