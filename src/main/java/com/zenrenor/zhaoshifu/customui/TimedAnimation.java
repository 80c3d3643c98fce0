package com.zenrenor.zhaoshifu.customui;

/**
 * A view that animates up to a number: set the number and the duration in milliseconds, then call
 * start.
 */
public interface TimedAnimation {
    void withNumber(int number);

    void setDuration(long durationInMillisSeconds);

    void start();
}
