/*
 * Registers with the platform's TelephonyManager for call-state changes and passes each change to
 * one callback, using its own codes. Start and stop are guarded by the listening flag, so repeated
 * calls do not register or unregister twice. onCallStateChanged maps the states as follows: idle
 * becomes 0, ringing becomes 3, and off-hook becomes 1 or 2. lastState remembers the previous
 * known state and decides which off-hook code is used. With no callback set, state changes are
 * still tracked but not reported.
 */
package app.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallListener extends PhoneStateListener {

	public interface CallStateCallback {
		/**
		 * 0 空闲、1 响铃后摘机、2 摘机（此前未响铃）、3 响铃
		 * @param state 通话状态
		 * @param phoneNumber 电话号码
		 */
		void onStateChanged(int state, String phoneNumber);
	}
	
	private boolean listening = false;
	/**
	 * Starts idle, so an off-hook before any ring since creation reports 2.
	 */
	private int lastState = TelephonyManager.CALL_STATE_IDLE;
    private TelephonyManager telephonyManager = null;
    private CallStateCallback callback = null;
    
    public PhoneCallListener(Context context) {
    	telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
    
    public void setCallback(CallStateCallback cb) {
    	callback = cb;
    }
    
    /**
     * 开始监听
     * @return true 表示开始监听，false 表示已经在监听
     */
    public boolean startListening() {
    	// A second start is refused and returns false instead of registering again.
    	if (listening) return false;
    	listening = true;
    	telephonyManager.listen(this, LISTEN_CALL_STATE);
    	return true;
    }
    
    /**
     * 停止监听
     * @return true 表示停止监听，false 表示尚未开始监听
     */
    public boolean stopListening() {
    	if (!listening) return false;
    	listening = false;
    	telephonyManager.listen(this, LISTEN_NONE);
    	return true;
    }
    
    @Override
    public void onCallStateChanged(int state, String number) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
            	if (callback != null) callback.onStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	// Example: ringing then off-hook reports 1; idle then off-hook reports 2.
            	if (callback != null) callback.onStateChanged(lastState==TelephonyManager.CALL_STATE_RINGING ? 1 : 2, number);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	if (callback != null) callback.onStateChanged(3, number);
                break;
            // Unknown states return before lastState is updated, so it only ever holds the three
            // known states.
            default:
                // 未知状态不记录
                return;
        }
        lastState = state;
    }
    
    
}
