/*
 * Runs an SMS login: a valid mobile requests a code from /validatesms while the code button counts
 * down 60 seconds, then the mobile, the entered code and the stored device token are posted to
 * /login. Both requests go through HttpRequester with the session field, which holds the cookie
 * captured from the code request, so login sends that cookie only if a code was requested first. A
 * Timer thread decrements the shared countdown and posts to a main-thread Handler that updates or
 * restores the button. On a reply that parseResponse accepts, the returned mobile is saved with
 * AppUtils.saveLastMobile, which FgRecentOrder reads back through getLastMobile, and the activity
 * finishes.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment{

	private EditText mobileInput;
	private EditText codeInput;
	private TextView validateButton;
	private TextView submitButton;
	private View rootView;
	/**
	 * Written by the Timer thread and read by the handler on the main thread.
	 */
	private int countdown;
	private Timer countdownTimer;
	private Handler handler;
	/**
	 * Cookie from the code request; null until ValidateSmsTask has run.
	 */
	private String session;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fg_login, null);

		// The handler must exist before startCountdown can post to it.
		initHandler();

		mobileInput = (EditText) rootView.findViewById(R.id.login_mobile);
		codeInput = (EditText) rootView.findViewById(R.id.login_validate_code);

		validateButton = (TextView) rootView.findViewById(R.id.login_button_validate);
		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestValidateCode();
			}
		});
		submitButton = (TextView) rootView.findViewById(R.id.login_button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});

		return rootView;
	}

	private void requestValidateCode() {
		String mobile = mobileInput.getText().toString().trim();
		// Checked before the format test so an empty field gets its own message.
		if (mobile.equals("")) {
			Toast.makeText(getActivity(), R.string.info_mobile_null,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!AppUtils.isValidMobile(mobile)) {
			Toast.makeText(getActivity(), R.string.info_mobile_illegal,
					Toast.LENGTH_LONG).show();
			return;
		}
		// The button stays disabled until the countdown reaches zero, not just until the request
		// returns.
		validateButton.setEnabled(false);
		codeInput.setFocusable(true);
		codeInput.setFocusableInTouchMode(true);
		codeInput.requestFocus();
		codeInput.requestFocusFromTouch();
		startCountdown();

		new ValidateSmsTask().execute(mobile);

	}

	private void submitLogin(){
		String mobile = mobileInput.getText().toString().trim();
		String validateCode = codeInput.getText().toString().trim();
		String deviceToken = AppUtils.getUserInfo(getActivity(), "ZSF_USER_INFO_DEVICE_ID");

		if (mobile.equals("")) {
			Toast.makeText(getActivity(), R.string.info_mobile_null,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (validateCode.equals("")) {
			Toast.makeText(getActivity(), R.string.info_validate_code_null,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!AppUtils.isValidMobile(mobile)) {
			Toast.makeText(getActivity(), R.string.info_mobile_illegal,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Disabling the button blocks duplicate submits. While the screen is open, LoginTask's
		// onPostExecute re-enables it, whatever the response.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.bg_button_disable);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("sms_validate", validateCode);
		params.put("device_token", deviceToken);
		new LoginTask().execute(params);

	}

	private class ValidateSmsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", param[0]);
			HttpRequester requester = new HttpRequester(getActivity());
			String response = requester.postFormWithCookie("/validatesms", params, session);
			// The cookie is stored after each code request, replacing any earlier one, for
			// LoginTask to send.
			session = requester.getCookie();
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (getActivity() == null) return;
			// Only the call is made; the returned payload is discarded.
			AppUtils.parseResponse(getActivity(), response);
		}

	}

	private class LoginTask extends AsyncTask<Map<String, String>, Void, String>{

		@Override
		protected String doInBackground(Map<String, String>... arg) {
			Map<String, String> params = arg[0];
			HttpRequester requester = new HttpRequester(getActivity());
			return requester.postFormWithCookie("/login", params, session);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (getActivity() == null) return;
			submitButton.setEnabled(true);
			submitButton.setBackgroundResource(R.drawable.bg_button);
			String jsonStr = AppUtils.parseResponse(getActivity(), response);
			// A null result leaves the screen open for another try.
			if (jsonStr != null) {
				String lastMobile = null;
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					lastMobile = jsonObj.getString("mobile");
				} catch (JSONException e1) {
				} finally {
					if (lastMobile != null) {
						AppUtils.saveLastMobile(getActivity(), lastMobile);
					}
					getActivity().finish();
				}
			}
		}

	}

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// 2 is the code the timer task sends.
				if (msg.what == 2) {
					// The first tick fires at once and shows 59; after 60 ticks countdown is 0, so
					// the timer is cancelled and the button restored.
					if (countdown > 0) {
						validateButton.setText(countdown+"秒后重发");
					} else {
						countdownTimer.cancel();
						if (getActivity() != null) {
							validateButton.setText("发送验证码");
							validateButton.setEnabled(true);
						}
					}

				}
			}
		};
	}


	private void startCountdown() {
		countdown = 60;
		// Ticks start immediately and repeat every 1000 ms on the Timer's own thread, so each view
		// change is handed to the handler instead.
		countdownTimer = new Timer();
		countdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				countdown--;
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}, 0, 1000);

	}

}
