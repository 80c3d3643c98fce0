/*
 * Applies one popup's settings to its PopupWindow: content, size, outside touch and focus,
 * host-window dimming and animation. PopupParams holds those settings, and its apply() pushes them
 * onto the helper in a fixed order, starting with the content. The context must be an Activity,
 * because dimming casts it to reach that Activity's window. That window's alpha stays changed
 * until it is set back.
 */
package com.zenrenor.zhaoshifu.customui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

class PopupHelper {

    private Context context;
    private PopupWindow popup;

    private Window window;
    //内容布局
    View contentView;
    private int layoutId;
    private View customView;


    PopupHelper(Context context, PopupWindow popup) {
        this.context = context;
        this.popup = popup;
    }

    private void inflateContent() {
        // A layout id wins over a custom view. With neither, contentView keeps whatever it held
        // before, and that value is set on the popup.
        if (layoutId != 0){
            // Inflating with a null parent means the layout root's layout_ attributes are not
            // applied.
            contentView = LayoutInflater.from(context).inflate(layoutId, null);
        } else if (customView != null){
            contentView = customView;
        }
        popup.setContentView(contentView);

    }
    /**
     * 设置大小
     */
    private void applySize(int width, int height) {
        // If either dimension is 0, both become wrap content, so setSize(300, 0) and setSize(0,
        // 300) both give a WRAP_CONTENT popup. The given pixel values are used only when both are
        // non-zero.
        if (width == 0 || height == 0){
            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            height=WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            popup.setWidth(width);
        }
        popup.setHeight(height);
    }

    /**
     * 设置外部是否可以点击
     */
    private void applyOutsideTouchable(boolean outsideTouchable) {
        // Outside touch and focus always take the same value, so a popup that ignores outside taps
        // is also not focusable.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(outsideTouchable);
        popup.setFocusable(outsideTouchable);
    }

    /**
     * 设置动画样式
     */
    private void applyAnimationStyle(int animationStyle) {
        popup.setAnimationStyle(animationStyle);
    }

    /**
     * 窗体透明度
     * @param alpha 0.0-1.0
     */
    void setWindowAlpha(float alpha) {
        // Throws ClassCastException when the context is not an Activity; the alpha applies to the
        // whole window behind the popup.
        window = ((Activity)context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    /**
     * 外部引用通过参数设置内容布局
     */
    public void setLayoutId(int layoutId) {
        // Clearing the other content source before inflating makes inflateContent pick this one.
        this.customView = null;
        this.layoutId = layoutId;
        inflateContent();
    }

    /**
     * 外部引用通过参数设置内容布局
     */
    public void setCustomView(View customView) {
        // Resetting the layout id to 0 is required, since inflateContent would otherwise prefer
        // the layout.
        this.customView = customView;
        this.layoutId = 0;
        inflateContent();
    }


    /** 内部参数类 用于统一全部效果 */
    static class PopupParams {

        public Context context;

        /**
         * A 0 in either size field means wrap content, as applySize shows.
         */
        public int width;
        public int height;

        public View customView;
        public int layoutId;

        public boolean dimEnabled;
        public float dimAmount;

        /**
         * Defaults to true, so a popup is outside-touchable and focusable unless the Builder turns
         * this off.
         */
        public boolean outsideTouchable=true;

        public boolean animationEnabled;
        public int animationStyle;

        public PopupParams(Context context) {
            this.context = context;
        }

        /**
         * Throws IllegalArgumentException when neither a custom view nor a layout id was given,
         * before any other setting reaches the popup.
         */
        public void apply(PopupHelper helper) {
            if (customView != null){
                helper.setCustomView(customView);
            } else if (layoutId != 0){
                helper.setLayoutId(layoutId);
            } else {
                throw new IllegalArgumentException("PopupView's contentView is null");
            }
            helper.applySize(width, height);
            helper.applyOutsideTouchable(outsideTouchable);
            // The dim takes effect right away at creation, not when the popup is shown;
            // CustomPopup.dismiss sets it back to 1.0.
            if (dimEnabled){ helper.setWindowAlpha(dimAmount); }
            if (animationEnabled){ helper.applyAnimationStyle(animationStyle); }
        }
    }
}
