/*
 * Builds the order form for one service: the screen title, the address prefilled from
 * MainActivity's location, the mobile number remembered from the last order, an optional SMS code,
 * a message and a time from an embedded FgOrderDate picker. Requesting a code starts a 60-second
 * countdown: a Timer thread decrements a counter and a main-thread Handler redraws the button.
 * AsyncSms stores the server session id in sessionId, and AsyncSubmit sends that id with the order
 * to /addneed. Whether the SMS row is visible decides whether a code is required and is reported
 * to the server. A successful submit remembers the mobile number and opens ResultActivity.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.AgreementActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.util.CustomApplication;
import com.zenrenor.zhaoshifu.util.HttpRequest;
import com.zenrenor.zhaoshifu.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FgMainOrder extends Fragment {
	private View orderView;
	
	private String title, address;
	MainActivity mainActivity;
	private int serviceType;
	private String serviceName;
	private TextView titleTextView, dateTextView;
	private Button submitButton, smsButton;
	private EditText mobileEditText, validateEditText, messageEditText;
	private EditText addressEdit;
	private LinearLayout smsLayout;

	/**
	 * Holds "0" until a time is chosen; getAppointTime then falls back to the picker's current
	 * selection.
	 */
	private String appointedTime = "0";
	private FgOrderDate fgOrderDate;
	private FgMainOrder fgMainOrder;
	
	/**
	 * Written by AsyncSms on its background thread and read by AsyncSubmit, so it holds a value
	 * only after a code has been requested.
	 */
	private String sessionId;
	private Toast toast;
	private TextView agreementTextView;
	/**
	 * The number saved by the last successful submit; when non-null, the SMS row starts hidden.
	 */
	private String lastlyMobile;
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		orderView = inflater.inflate(R.layout.fg_main_order, viewGroup, false);
		titleTextView = (TextView) orderView
				.findViewById(R.id.fg_main_order_title);
		if (this.title != null) {
			titleTextView.setText(this.title);
		}

		// Read before the watcher is added, so the watcher can compare each edit against it.
		lastlyMobile = Util.getCurrentMobile(getActivity());
		mobileEditText = (EditText) orderView.findViewById(R.id.edit_order_mobile);
		mobileEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String currentInputMobile = s.toString();
				// Any text that differs from the remembered number reveals the SMS row, and
				// nothing here hides it again, so typing the remembered number back still requires
				// a code.
				if(lastlyMobile == null || (! currentInputMobile.equals(lastlyMobile)))
					{smsLayout.setVisibility(View.VISIBLE); smsButton.setVisibility(View.VISIBLE);}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		validateEditText = (EditText) orderView
				.findViewById(R.id.edit_order_sms_validate);
		messageEditText = (EditText) orderView
				.findViewById(R.id.edit_order_message);

		addressEdit = (EditText) orderView
				.findViewById(R.id.edit_order_location);
		orderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dateTextView = (TextView) orderView.findViewById(R.id.edit_order_date);
		dateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDate();
			}
		});
		TextView dateButton = (TextView) orderView
				.findViewById(R.id.edit_order_date_select);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDate();
			}
		});

		orderView.findViewById(R.id.fg_main_order_xx).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickClose();
					}
				});
		submitButton = (Button) orderView
				.findViewById(R.id.fg_main_order_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSubmit();
			}
		});
		
		setHandler();
		smsButton = (Button) orderView.findViewById(R.id.fg_main_order_button_validate);
		smsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSms();
			}
		});
		
		smsLayout = (LinearLayout) orderView.findViewById(R.id.main_order_sms_layout);
		
		// Runs after smsLayout and smsButton are found; setText fires the watcher, but the text
		// equals lastlyMobile, so the row stays hidden.
		if(lastlyMobile != null)
		{
			mobileEditText.setText(lastlyMobile);
			smsLayout.setVisibility(View.GONE);
			smsButton.setVisibility(View.GONE);
		}
		
		this.agreementTextView = (TextView)orderView.findViewById(R.id.fg_order_agreement);
		this.agreementTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AgreementActivity.class);
				startActivity(intent);
			}
		});

		// The picker's constructor has already computed a default selection, so its time can be
		// shown before its own view exists.
		initDatePicker();
		dateTextView.setText(fgOrderDate.getAppointedTime());
		
		// A value of 0 hides the fee notice; INVISIBLE keeps its space in the layout.
		if(((CustomApplication)getActivity().getApplication()).getComponentVisiable() == 0)
			orderView.findViewById(R.id.fg_order_fee_info).setVisibility(View.INVISIBLE);
		else
			orderView.findViewById(R.id.fg_order_fee_info).setVisibility(View.VISIBLE);
		
		return orderView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a non-empty location from MainActivity overwrites whatever
		// address was typed before.
		setLocation();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so the timer thread does not keep posting messages after the
		// fragment is destroyed.
		if(this.timer != null)
			timer.cancel();
	}
	
	public void setLocation(){
		StringBuffer location = new StringBuffer();
		MainActivity activity = ((MainActivity) getActivity());
		// District and street are added only as a pair, while the point is added on its own; for
		// example, an empty street with point "P" gives just "P".
		if (!activity.getDistrict().equals("") && !activity.getStreet().equals("")) {               
	           location.append(activity.getDistrict());
	           location.append(activity.getStreet());
	     }
		if (!activity.getPoint().equals("")) {
			location.append(activity.getPoint());
		}
		if(!location.toString().equals("")){
			addressEdit.setText(location);
		}else{
			addressEdit.setHint(R.string.order_space_holder_location);
		}
	}

	public String getAppointTime() {

		// "000" is what FgOrderDate.getAppointedTime returns while its three parts still hold
		// their "0" defaults, so it is treated like no choice.
		if (appointedTime.equals("0") || appointedTime.equals("000")) {
			if (fgOrderDate != null)
				appointedTime = fgOrderDate.getAppointedTime();
		}

		return appointedTime;
	}

	public void setAppointedTime(String time) {
		// A null time is ignored, keeping the current text in the date field.
		if (time != null) {
			this.appointedTime = time;
			dateTextView.setText(this.getAppointTime());
		}
	}

	public void resetTitle(String title) {
		this.setTitle(title);
		if (title != null && titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	private void showToast(Context context, int text, int duration) {
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	private void initDatePicker() {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		// The picker is added to its container only once; the same transaction hides it, so it
		// starts hidden.
		if (fgOrderDate == null) {
			fgOrderDate = new FgOrderDate();
			transaction.add(R.id.fg_main_order_date, fgOrderDate);
		}
		transaction.hide(fgOrderDate);
		transaction.commit();
	}

	private void onClickDate() {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Recovers the picker from its container id when the field is null, for example after the
		// fragment is recreated.
		if (fgOrderDate == null)
			fgOrderDate = (FgOrderDate) manager
					.findFragmentById(R.id.fg_main_order_date);
		transaction.show(fgOrderDate);
		transaction.commit();
	}

	private void onClickClose() {
		FragmentManager manager = getFragmentManager();
		// Looks up this form by its container id and hides it rather than removing it, so entered
		// values are kept.
		if (fgMainOrder == null)
			fgMainOrder = (FgMainOrder) manager
					.findFragmentById(R.id.fg_main_order);

		FragmentTransaction transaction = manager.beginTransaction();
		transaction.hide(fgMainOrder);
		transaction.commit();
	}

	private final static int MESSAGE_TIMER = 2;
	private Handler handler;
	private Timer timer;
	private int secondes;
	
	private void setHandler(){
		// Created from onCreateView, so it handles messages on the main thread, where smsButton
		// may be changed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MESSAGE_TIMER:
					// A counter above zero shows the remaining seconds; at zero the timer stops
					// and the button is enabled again, which is the only place that happens.
					if(secondes>0){
						smsButton.setText(secondes+"秒后重发");
					}else{
						timer.cancel();
						if(getActivity() != null){// the fragment may already be detached from its activity
							smsButton.setText(getActivity().getString(R.string.order_button_send_validate_sms));
							smsButton.setEnabled(true);
						}
					}
					break;
				}
			}
		}; 
	}
	
	private void startTimer(){
		// The task runs immediately and then every second, decrementing before it posts, so the
		// labels count 59 down to 1, and the 60th tick reaches 0.
		secondes = 60;
		timer = new Timer();
		timer.schedule(new TimerTask() {  
			  @Override 
			  public void run() { 
				  secondes--;
				  Message m = new Message();
				  m.what = MESSAGE_TIMER;
				  handler.sendMessage(m);
			  }
			 }, 0, 1000); //定时器开始的时间，定时器间隔的时间
	}
	
	private void onClickSms(){
		String mobile = mobileEditText.getText().toString().trim();
		// An empty number and a malformed number each get their own toast; only a valid number
		// disables the button and sends the request.
		if(mobile.equals("")){
			showToast(getActivity(), R.string.info_mobile_null, Toast.LENGTH_LONG);
		}else{
			if(Util.checkMobile(mobile)) {
				smsButton.setEnabled(false);
				validateEditText.setFocusable(true);
				validateEditText.setFocusableInTouchMode(true);
				// Moves focus to the code field so the user can type the code as soon as it
				// arrives.
				validateEditText.requestFocus();
				validateEditText.requestFocusFromTouch();
				startTimer();
				AsyncSms asyncSms = new AsyncSms();
				asyncSms.execute(mobile);
			}else{
				showToast(getActivity(), R.string.info_mobile_illegal, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Returns the "channel" meta-data value from the manifest as text, or "" when the context is
	 * null, there is no meta-data or the lookup throws. String.valueOf turns a missing key into
	 * "null".
	 */
	public static String getChannelName(Context context) {
		if(context == null)
			return "";
		
		String flagStr = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						Object obj = applicationInfo.metaData.get("channel");
						flagStr = String.valueOf(obj);
					}
				}
			}
		}
		catch (Exception e) {
		}
		
		return flagStr;
	}
	
	private void onClickSubmit(){
		address = addressEdit.getText().toString().trim();
		String mobile = mobileEditText.getText().toString().trim();
		String validateCode = validateEditText.getText().toString().trim();
		
		// Cached here because doSumbmit and AsyncSubmit read it later.
		if(mainActivity == null)
			mainActivity = ((MainActivity) getActivity());
		
		String city = mainActivity.getCity();
		if(city == null || city.equals("")){
			showToast(getActivity(), R.string.info_city_null, Toast.LENGTH_LONG);
			return ;
		}
		
		if(address.equals("")){
			showToast(getActivity(), R.string.info_address_null, Toast.LENGTH_LONG);
			return ;
		}
		
		if(mobile.equals("")){
			showToast(getActivity(), R.string.info_mobile_null, Toast.LENGTH_LONG);
			return ;
		}
		
		// A code is required only while the SMS row is shown, that is, when the number differs
		// from the remembered one.
		boolean needValidate = smsLayout.getVisibility() == View.VISIBLE ? true : false;
	     
		if(validateCode.equals("") && needValidate) { 
	    	showToast(getActivity(), R.string.info_validate_code_null, Toast.LENGTH_LONG);
	        return ;
		} 

		if(!Util.checkMobile(mobile)) {
			showToast(getActivity(), R.string.info_mobile_illegal, Toast.LENGTH_LONG);
			return ;
		}

		// Nothing is sent until the user confirms this notice; cancelling leaves the form as it
		// is.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		builder.setTitle("提示");
		builder.setMessage("本平台并不收取客户任何费用，服务费均由客户和接单师傅自己协商。\n"
							+"请您警惕个别师傅提前收取高额上门费，或上门后临时增加服务费。\n"
							+ "我的订单详情可以对师傅进行评价，差评过多师傅将被限制接单。");

		builder.setPositiveButton("继续发单", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				doSumbmit();
			}
		});
		
		builder.setNegativeButton("取消发单", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void doSumbmit() {
		// Reads every field again when the user confirms, and relies on mainActivity having been
		// set by onClickSubmit.
		address = addressEdit.getText().toString().trim();
		String mobile = mobileEditText.getText().toString().trim();
		String validateCode = validateEditText.getText().toString().trim();
		String message = messageEditText.getText().toString().trim();
		boolean needValidate = smsLayout.getVisibility() == View.VISIBLE ? true : false;
		
		// Stays disabled until AsyncSubmit finishes, which blocks a second submit.
		submitButton.setEnabled(false);
		submitButton.setBackgroundResource(R.drawable.bg_button_disable);
		
		// Prefixing with "" turns each value into text, including numeric fields such as the
		// service type and coordinates.
		Map<String, String> requestData = new HashMap<String, String>();
		requestData.put("service", ""+serviceType);
		requestData.put("service_name", ""+serviceName);
		requestData.put("address", ""+address);
		requestData.put("mobile", ""+mobile);
		requestData.put("sms_validate", ""+validateCode);
		requestData.put("message", ""+message);
		requestData.put("city", ""+mainActivity.getCity());
		requestData.put("district", ""+mainActivity.getDistrict());
		requestData.put("street", ""+mainActivity.getStreet());
		requestData.put("point", ""+mainActivity.getPoint());
		requestData.put("latitude", ""+mainActivity.getLatitude());
		requestData.put("longitude", ""+mainActivity.getLongitude());
		requestData.put("appoint_time", getAppointTime());
		requestData.put("device_token", mainActivity.getDeviceToken());
		requestData.put("flag", getChannelName(getActivity()));
		// Tells the server whether the SMS row was shown, as "1" or "0".
		requestData.put("sms_validatable", needValidate == true ? "1" : "0");

		AsyncSubmit asyncSubmit = new AsyncSubmit();
		asyncSubmit.execute(requestData);
	}
	
	private class AsyncSubmit extends AsyncTask<Map<String, String>, Void, String> {
		
		private String paramMobile;
		
		@Override
		protected String doInBackground(Map<String, String>... requestData) {
			// Saved so that onPostExecute can remember this number for later orders.
			paramMobile = requestData[0].get("mobile");
			HttpRequest httpRequest = new HttpRequest();

			return httpRequest.post("/addneed",
					requestData[0], sessionId);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// If the fragment has been detached, it returns before the button is restored.
			if (getActivity() == null) return;
			
			String data = Util.getHttpResponseJsonData(getActivity(), response);
			// A null result means the response carried no usable data; only the button is restored
			// then.
			if (data != null) {
				JSONObject jsonObject = null;
				int needId = 0;
				try {
					jsonObject = new JSONObject(data);
					// If the data has no integer "id", needId stays 0 and the result screen is
					// still opened.
					needId = jsonObject.getInt("id");
				} catch (JSONException e) {
				}
				
				// Saving the number hides the SMS row the next time the form is created.
				Util.setCurrentMobile(getActivity(), paramMobile);
				
				Toast.makeText(getActivity(), R.string.info_submit_success,
						Toast.LENGTH_LONG).show();
				
				if (mainActivity == null)
					mainActivity = ((MainActivity) getActivity());

				Intent intent = new Intent(getActivity(), ResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("needId", "" + needId);
				bundle.putString("deviceToken", mainActivity.getDeviceToken());
				bundle.putString("serviceName", title);
				bundle.putString("appointedTime", getAppointTime());
				bundle.putString("address", address);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
			submitButton.setBackgroundResource(R.drawable.bg_button);
			submitButton.setEnabled(true);
		}
	}
	
	private class AsyncSms extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... mobile) {

			Map<String, String> requestData = new HashMap<String, String>();
			requestData.put("mobile", mobile[0]);
			HttpRequest httpRequest = new HttpRequest(getActivity());
			String response = httpRequest.post("/validatesms", requestData);
			// Keeps this request's session id, which the order request must send back.
			sessionId = httpRequest.getSessionId();
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if (getActivity() == null) return;
			
			// The result is not used here.
			Util.getHttpResponseJsonData(getActivity(), response);
		}
	}
}
