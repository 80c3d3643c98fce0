/*
 * Shows a clear icon at the right end of an edit field only while it has focus and holds text, and
 * empties the field when a touch is released over that icon. The view registers itself as both its
 * focus listener and its text watcher, so focus changes and edits both refresh the icon through
 * setClearIconVisible, using the hasFocus value that onFocusChange keeps. Touch handling is done
 * in onTouchEvent before the normal EditText handling.
 */
package com.zenrenor.zhaoshifu.customui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenrenor.zhaoshifu.R;

public class ClearEditText extends EditText implements
        View.OnFocusChangeListener, TextWatcher {

    /**
     * Taken from the right compound drawable if the layout sets one, otherwise loaded from the
     * delete_selector resource.
     */
    private Drawable clearIcon;

    /**
     * Set only by onFocusChange, so onTextChanged shows the icon only while this view's own focus
     * listener stays registered.
     */
    private boolean hasFocus;

    private Context context;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the right
        // one.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(context, R.drawable.delete_selector);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so without these
        // intrinsic bounds the icon would not appear.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 设置清除图标的显示与隐藏 调用setCompoundDrawables为EditText绘制上去
     */
    private void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Passes the current left, top and bottom drawables back in unchanged, so only the right
        // slot is swapped.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            // On gaining focus the icon appears only for non-empty text; an empty field keeps it
            // hidden.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasFocus) {
            // Edits made while the view is unfocused leave the icon hidden.
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearIcon != null) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The icon's horizontal range lies between the total right padding, which includes
                // the drawable, and the plain right padding. With width 400, paddingRight 10 and
                // totalPaddingRight 60, x must fall between 340 and 390.
                int x = (int) event.getX();
                // 判断触摸点是否在水平范围内
                boolean isInnerWidth = (x > (getWidth() - getTotalPaddingRight()))
                        && (x < (getWidth() - getPaddingRight()));
                // 获取删除图标的高度
                int clearIconHeight = clearIcon.getBounds().height();
                // The icon is centred vertically. With height 100 and icon height 40, distance is
                // 30, so y must fall between 30 and 70.
                int y = (int) event.getY();
                // 图标上边缘到控件顶部的距离
                int distance = (getHeight() - clearIconHeight) / 2;
                // 判断触摸点是否在竖直范围内(可能会有点误差)
                // 触摸点的纵坐标在distance到distance+图标高度之间
                boolean isInnerHeight = (y > distance) && (y < (distance + clearIconHeight));

                if (isInnerWidth && isInnerHeight) {
                    // Clearing the text triggers onTextChanged, which hides the icon again when
                    // the view has focus.
                    this.setText("");
                }
            }
        }
        // The normal EditText handling still runs, so cursor placement and focus work as usual
        // after a clear.
        return super.onTouchEvent(event);
    }
}
