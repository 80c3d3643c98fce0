/*
 * Animates a TextView's text from a start value up to a target number over a set duration using a
 * ValueAnimator. withNumber picks the target, derives a start value close below it and switches to
 * whole-number display. Otherwise the float path shows the values formatted with two decimals.
 * state is 1 from start until the update listener sees the final frame, and start does nothing
 * while it is 1.
 */
package com.zenrenor.zhaoshifu.customui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

public class RiseNumberTextView extends TextView implements TimedAnimation {
    /**
     * Each entry is the largest value with i+1 digits. The last entry is Integer.MAX_VALUE, so the
     * digitIndex loop always ends.
     */
    static final int[] thresholds = new int[]{
            9,
            99,
            999,
            9999,
            99999,
            999999,
            9999999,
            99999999,
            999999999,
            Integer.MAX_VALUE
    };

    /**
     * Returns the decimal digit count of a non-negative value, for example 5 for 12345. Any value
     * of 9 or less, negatives included, gives 1.
     */
    static int digitIndex(int value) {
        for (int i = 0; ; ++i) {
            if (value > thresholds[i])
                continue;
            return i + 1;
        }
    }

    private float startValue;

    private float endValue;

    /**
     * 1 while an animation runs, 0 otherwise.
     */
    private int state = 0;

    /**
     * 1 selects the integer animation. Every constructor sets 2, which selects the float
     * animation.
     */
    private int animMode;

    private long duration = 1500L;
    private DecimalFormat decimalFormat = new DecimalFormat("##0.00");

    public RiseNumberTextView(Context context) {
        super(context);
        this.animMode = 2;
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animMode = 2;
    }

    public RiseNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.animMode = 2;
    }

    private void startFloatAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is turned into a string and parsed back to a float before
                // being formatted as "##0.00".
                setText(decimalFormat.format
                        (Float.parseFloat(animation.getAnimatedValue().toString())));
                if (animation.getAnimatedFraction() >= 1.f) {
                    state = 0;
                }
            }
        });
        animator.start();
    }

    private void startIntAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt((int) startValue, (int) endValue);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(animation.getAnimatedValue().toString());
                if (animation.getAnimatedFraction() >= 1.f) {
                    state = 0;
                }
            }
        });
        animator.start();
    }

    @Override
    public void withNumber(int number) {
        this.endValue = number;
        this.animMode = 1;
        if (number > 1000)
            this.startValue = (number - (float) Math.pow(10, digitIndex(number) - 2));
        else {
            // Integer division, so 7 starts from 3.
            this.startValue = number / 2;
        }
    }

    public boolean isRunning() {
        return state == 1;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        // Marked as running before the animator starts; only the update listener's final frame
        // resets it.
        state = 1;
        if (animMode == 1) {
            startIntAnimation();
        } else {
            startFloatAnimation();
        }
    }
}
