/*
 * Wraps a PopupWindow whose setup is delegated to a PopupHelper, and is built only through the
 * nested Builder because the constructor is private. The Builder gathers options into
 * PopupHelper.PopupParams. create() applies them to a new popup's delegate, then passes the
 * inflated content view to an optional listener. Dismissing resets the host window's alpha, which
 * undoes any dimming applied at creation.
 */
package com.zenrenor.zhaoshifu.customui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class CustomPopup extends PopupWindow {

    /**
     * Holds the content view and host context; getWidth, getHeight and create read it.
     */
    final PopupHelper delegate;

    private CustomPopup(Context context) {
        delegate = new PopupHelper(context, this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Restores full opacity, because a dim amount set in the Builder lowers the alpha of the
        // whole Activity window, not just the popup.
        delegate.setWindowAlpha(1.0f);
    }

    @Override
    public int getHeight() {
        // Reports the content view's last measured size, so it is 0 until that view has been
        // measured and is not the size passed to setSize.
        return delegate.contentView.getMeasuredHeight();
    }

    @Override
    public int getWidth() {
        return delegate.contentView.getMeasuredWidth();
    }

    public static class Builder {

        private final PopupHelper.PopupParams params;
        private OnPopupClickListener listener;

        public Builder(Context context) {
            params = new PopupHelper.PopupParams(context);
        }

        public Builder setDimAmount(float amount) {
            params.dimEnabled = true;
            params.dimAmount = amount;
            return this;
        }

        public Builder setContentView(int layoutId) {
            // Clearing customView keeps the layout id as the content source, since apply prefers
            // customView when both are set.
            params.customView = null;
            params.layoutId = layoutId;
            return this;
        }

        public Builder setSize(int width, int height) {
            params.width = width;
            params.height = height;
            return this;
        }

        public Builder setOnPopupClickListener(OnPopupClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            params.outsideTouchable = touchable;
            return this;
        }

        public CustomPopup create() {
            final CustomPopup popup = new CustomPopup(params.context);
            params.apply(popup.delegate);
            // The Builder has no way to set customView, so apply has already thrown
            // IllegalArgumentException when no layout id was given; the listener therefore always
            // receives an inflated view.
            if (listener != null && params.layoutId != 0) {
                listener.onPopupReady(popup.delegate.contentView, params.layoutId, popup);
            }
            return popup;
        }
    }

    public interface OnPopupClickListener {
        void onPopupReady(View contentView, int layoutResId, CustomPopup popup);
    }
}
