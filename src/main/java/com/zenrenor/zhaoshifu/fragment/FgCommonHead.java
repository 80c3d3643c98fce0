/*
 * Builds the shared page header: a back button, a title and an optional right-hand action, all
 * taken from the hosting Activity, which must be a BaseActivity. Both buttons forward their clicks
 * to that Activity's handlers. setRightText lets the page change the right action after the view
 * is created.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.BaseActivity;

public class FgCommonHead extends Fragment {

    // 上方标准头
    private View rootView;
    /**
     * Cached views that onCreateView sets; setRightText looks them up again only while they are
     * still null.
     */
    private TextView rightText;
    private LinearLayout rightLayout;

    /**
     * Needs onCreateView to have run, since it searches rootView, and needs non-null text. An
     * empty string hides the right action instead of showing a blank one.
     */
    public void setRightText(String text) {
        if (rightText == null) {
            rightText = (TextView) rootView
                    .findViewById(R.id.text_common_head_right);
        }
        if (rightLayout == null) {
            rightLayout = (LinearLayout) rootView
                    .findViewById(R.id.layout_common_head_right);
        }
        if (text.equals("")) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightText.setText(text);
            rightLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fg_common_head, container,
                false);

        // 返回按钮
        View backButton = rootView
                .findViewById(R.id.layout_common_head_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity())
                        .onClickHeadLeftButton(v);
            }
        });

        // 标题
        TextView titleText = (TextView) rootView
                .findViewById(R.id.text_common_head_title);
        titleText.setText(((BaseActivity) getActivity())
                .getPageTitle());

        // 右边按钮
        rightLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_common_head_right);
        // A null right text from the Activity is treated as empty, so the right action starts
        // hidden.
        String rightString = ((BaseActivity) getActivity())
                .getRightText();
        if (rightString == null) {
            rightString = "";
        }
        rightText = (TextView) rootView
                .findViewById(R.id.text_common_head_right);
        // The listener is attached even while the area is hidden, so a later setRightText makes it
        // respond without rebinding.
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity())
                        .onClickHeadRightButton(v);
            }
        });
        if (rightString.equals("")) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightText.setText(rightString);
            rightLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
