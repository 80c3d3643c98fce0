/*
 * Number display contract: set the target value and a duration, then call start.
 */
package com.zenrenor.zhaoshifu.customui;

public interface IAnimatorNumber
{

    public void withNumber(int number);

    public void withNumber(float number);

    public void setDuration(long duration);

    public void start();
}
