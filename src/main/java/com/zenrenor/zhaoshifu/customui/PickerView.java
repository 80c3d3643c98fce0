/*
 * Draws a vertical scrolling picker over a list of strings. The selected item sits at the centre
 * between two lines, and its neighbours are spaced 2.8 × textSizeMin apart, all shifted by the
 * current drag offset offsetY. Dragging moves offsetY and changes selectedIndex each time the
 * offset passes half a spacing. On release, a Timer task running every 10 ms posts messages to a
 * Handler, which eases offsetY back to zero 2 px per tick and then notifies the listener. The
 * Timer exists only between onAttachedToWindow and onDetachedFromWindow, and nothing is drawn
 * until onMeasure has set the size and the ready flag.
 */
package com.zenrenor.zhaoshifu.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private Paint paint;

    private int viewWidth;
    private int viewHeight;

    private int selectedIndex = 0;

    private List<String> items;
    private float textSizeMax = 36.0f;
    private float textSizeMin = 36.0f;
    private int colorNormal = 0xff999999;
    private int colorSelected = 0xff000000;
    private float lineSpan = 120.0f;
    /**
     * 当前滚动的距离
     */
    private float offsetY = 0.f;
    /**
     * 上次触摸点的纵坐标
     */
    private float lastY;
    private OnSelectListener listener;
    private boolean ready = false;

    private Timer timer;
    private ScrollTask scrollTask;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 计算一个scale比例值
     */
    private float calcScale(float limit, float offset) {
        // Gives 1 − (offset/limit)², clamped at 0, so an item shrinks toward textSizeMin as it
        // moves away from the centre. With limit 100 and offset 50 the scale is 0.75. Beyond the
        // limit it is 0.
        float val = (float) (1.0 - Math.pow(offset / limit, 2));
        return val < 0 ? 0 : val;
    }

    private void init() {
        items = new ArrayList<String>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colorNormal);
    }

    /**
     * 绘制文本内容
     */
    private void drawContent(Canvas canvas) {
        float y = 0f;
        float scale = 0f;
        String text = "";

        // While textSizeMin and textSizeMax are equal, which onMeasure makes them, the text size
        // stays constant whatever the scale.
        scale = calcScale(viewHeight / 4.f, offsetY);
        paint.setTextSize(textSizeMin + (textSizeMax - textSizeMin) * scale);
        paint.setColor(colorSelected);
        y = (float) (viewHeight / 2.0 + offsetY);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // FontMetricsInt top is negative, so subtracting (bottom+top)/2 moves the baseline so that
        // the glyphs' vertical middle sits on y.
        y -= fmi.bottom / 2.0 + fmi.top / 2.0;


        // Assumes selectedIndex is within the list; onDraw has already returned for an empty list.
        text = this.items.get(selectedIndex);
        canvas.drawText(text, (float) (viewWidth / 2.0), y, paint);


        // 上方绘制内容
        int index = 1;
        while ((selectedIndex - index) >= 0) {
            drawItem(canvas, index, -1);
            index++;
        }
        // 下方绘制内容
        index = 1;
        while ((selectedIndex + index) < items.size()) {
            drawItem(canvas, index, 1);
            index++;
        }
    }

    /**
     * 绘制被选中的内容外的其它内容
     *
     * @param index     与被选中Item的距离
     * @param direction 方向:-1:上方,1:下方
     */
    private void drawItem(Canvas canvas, int index, int direction) {
        // With textSizeMin 48 the spacing is 134.4 px. For items above (direction −1), the y value
        // works out to centre − 134.4·index + offsetY, so every item moves with the drag.
        float offset = 2.8f * textSizeMin * index + offsetY * direction;
        float scale = calcScale(viewHeight / 4.f, offset);
        paint.setTextSize(textSizeMin + (textSizeMax - textSizeMin) * scale);
        paint.setColor(colorNormal);
        float y = (float) (viewHeight / 2.0 + offset * direction);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        y -= fmi.bottom / 2.0 + fmi.top / 2.0;

        String text = this.items.get(selectedIndex + direction * index);
        canvas.drawText(text, (float) (viewWidth / 2.0), y, paint);
    }

    private void onActionDown(MotionEvent event) {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // Cancelling any running snap task first lets a new touch take over from the easing
        // animation at its current offset.
        lastY = event.getY();
    }

    private void notifySelected() {
        if (listener != null && !items.isEmpty())
            listener.onSelect(items.get(selectedIndex));
    }

    private void onActionMove(MotionEvent event) {
        // After one item change the offset wraps by a full spacing. With a spacing of 134.4 and
        // the offset reaching 70, selectedIndex drops by one and offsetY becomes −64.4, so the
        // drawing stays continuous.
        offsetY += event.getY() - lastY;
        if (offsetY > textSizeMin * 2.8f / 2) {
            if (selectedIndex > 0)
                selectedIndex--;
            offsetY -= textSizeMin * 2.8f;
        } else if (offsetY < -textSizeMin * 2.8f / 2) {
            if (selectedIndex < items.size() - 1)
                selectedIndex++;
            offsetY += textSizeMin * 2.8f;
        }
        lastY = event.getY();
        invalidate();
    }

    private void onActionUp(MotionEvent event) {
        // When released exactly on an item there is no animation and no listener call.
        if (Math.abs(offsetY) < 0.0001) {
            offsetY = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new ScrollTask(handler);
        // TimerTask runs on the Timer's thread, so the task only posts a message, and the offset
        // change and redraw happen on the Handler's thread.
        timer.schedule(scrollTask, 0, 10);
    }

    /**
     * Created with the thread that constructs the view. Each message moves offsetY 2 px toward
     * zero, since offsetY/|offsetY| is its sign. From −64.4 that takes about 32 ticks, or roughly
     * 320 ms.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(offsetY) < 2) {
                offsetY = 0;
                // The null check ensures that messages still queued after cancellation do not call
                // the listener a second time.
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else
                offsetY -= offsetY / Math.abs(offsetY) * 2;
            invalidate();
        }
    };

    public int getSelected() {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready || items.isEmpty()) {
            return;
        }
        drawContent(canvas);
        // The two lines sit lineSpan/2 (60 px) above and below the centre, and use whatever colour
        // the last drawn item left on the paint.
        canvas.drawLine(0, (float) (viewHeight / 2.0 - lineSpan / 2.0), viewWidth, (float) (viewHeight / 2.0 - lineSpan / 2.0), paint);
        canvas.drawLine(0, (float) (viewHeight / 2.0 + lineSpan / 2.0), viewWidth, (float) (viewHeight / 2.0 + lineSpan / 2.0), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        textSizeMax = 48;
        textSizeMin = 48;

        // Until the first measure, viewHeight is 0, so onDraw skips drawing.
        ready = true;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onActionUp(event);
                break;
        }
        // Returning true keeps the MOVE and UP events for the rest of the gesture coming to this
        // view. CANCEL is treated like UP, so an interrupted drag still snaps.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        timer = new Timer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Any task still scheduled stops with the Timer; the Timer is created again on the next
        // attach.
        timer.cancel();
    }

    public void setData(List<String> items) {
        // Keeps the caller's list itself, and the selection always returns to the first item.
        this.items = items;
        this.selectedIndex = 0;
        invalidate();
    }

    /**
     * 选中指定位置的Item
     */
    public void setSelected(int selected) {
        // Must be a valid index, since drawContent reads items directly with it. No redraw is
        // requested here.
        this.selectedIndex = selected;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler h) {
            this.handler = h;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }
}
