package com.zenrenor.zhaoshifu.customui;

/**
 * An animation driven by a percentage progress value and a duration in milliseconds.
 */
public interface TimedAnimation {
    void setProgress(int percent);

    void setDuration(long durationInMillisSeconds);

    void start();
}
