/*
 * Builds an eight-day date list and hour and minute lists when the fragment object is constructed,
 * picks default positions from the current clock, and feeds them to three PickerView wheels.
 * Confirming checks that a slot for today lies after the current time, stores the chosen labels
 * and hides the panel. Cancelling hides it without storing. On either button, the OrderFragment in
 * the same FragmentManager receives the joined date, hour and minute labels through
 * setAppointTime, so cancel passes the last confirmed choice or the defaults.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.customui.PickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePickerFragment extends Fragment {
	
	private View rootView;
	private PickerView datePicker;
	private PickerView hourPicker;
	private PickerView minutePicker;
	private DateTimePickerFragment pickerFragment;
	List<String> dates;
	List<String> hours;
	List<String> minutes;

	private String selectedDate = "0";
	private String selectedHour = "0";
	private String selectedMinute = "0";
	private String selectedTime = "";
	
	/**
	 * Positions within dates, hours and minutes, used to preset the wheels in onCreateView.
	 */
	private int dateIndex = 0;
	private int hourIndex = 0;
	private int minuteIndex = 0;
	
	/**
	 * Lists and defaults are computed once here, so the clock is read when the fragment object is
	 * created, not each time its view is made.
	 */
	public DateTimePickerFragment() {
		initData();
	}
	
	/**
	 * Hides rather than removes the panel, so this instance and its confirmed labels stay in place
	 * until it is shown again.
	 */
	private void hidePicker(){
		FragmentManager fm = this.getFragmentManager();
		pickerFragment = (DateTimePickerFragment) fm.findFragmentById(R.id.fg_main_order_date);
		if (pickerFragment != null) {
			OrderFragment orderFg = (OrderFragment) fm.findFragmentById(R.id.fg_main_order);
			if (orderFg != null) {
				orderFg.setAppointTime(getSelectedTime());
			}		
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(pickerFragment);
			ft.commit();
		}
	}
	
	private void initData(){
		dates = new ArrayList<String>();
		SimpleDateFormat format = new SimpleDateFormat("M月d日");
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");
		Date now = new Date();
		long nowMills = now.getTime();
		Calendar calendar = Calendar.getInstance(); 
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		dates.add(format.format(now)+"（今天）");
		// Day offsets are int milliseconds; the largest, 7 days, is 604,800,000, which fits in an
		// int before it is added to the long.
		dates.add(format.format(new Date(nowMills+1000*60*60*24))+"（明天）");
		dates.add(format.format(new Date(nowMills+1000*60*60*24*2))+"（后天）");
		for(int i=3; i<8; i++){
			Date date = new Date(nowMills+1000*60*60*24*i);
			dates.add(format.format(date)+"（"+weekdayFormat.format(date)+"）");
		}
		// From 14:00 the default date moves to tomorrow; e.g. at 15:00 the date index is 1 and,
		// below, the hour index is 8.
		if (nowHour < 14){
			dateIndex = 0;
		} else {
			dateIndex = 1;
		}
		selectedDate = dates.get(dateIndex);
		hours = new ArrayList<String>();
		for(int i=0; i<24; i++){
			hours.add(i+"点");
		}
		// Between 2:00 and 13:59 the default hour is six hours ahead, e.g. hour 10 gives index 16;
		// the largest case, 13, gives 19, still within the 24 entries.
		if(nowHour < 14 && nowHour >= 2){
			hourIndex = nowHour + 6;
		} else {
			hourIndex = 8;
		}
		selectedHour = hours.get(hourIndex);
		minutes = new ArrayList<String>();
		minutes.add("00分");
		for(int i=10; i<60; i+=10){
			minutes.add(i+"分");
		}
		// The list has six entries, 00 to 50, and minute/10 lies in 0..5; e.g. minute 37 gives
		// index 3, the 30 entry.
		minuteIndex = Calendar.getInstance().get(Calendar.MINUTE)/10;
		selectedMinute = minutes.get(minuteIndex);
	}
	
	public String getSelectedTime(){
		selectedTime = selectedDate+selectedHour+selectedMinute;
		return selectedTime;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fg_order_date, container, false);
		
		// Setting a listener makes the root clickable, so taps on the panel's blank area are
		// consumed here instead of reaching views behind it.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		datePicker = (PickerView)rootView.findViewById(R.id.fg_order_date_date);
		hourPicker = (PickerView)rootView.findViewById(R.id.fg_order_date_hour);
		minutePicker = (PickerView)rootView.findViewById(R.id.fg_order_date_minute);

		datePicker.setData(dates);
		datePicker.setSelected(dateIndex);
		hourPicker.setData(hours);
		hourPicker.setSelected(hourIndex);
		minutePicker.setData(minutes);
		minutePicker.setSelected(minuteIndex);
		
		TextView cancelButton = (TextView) rootView.findViewById(R.id.fg_order_date_cancel);
		TextView okButton = (TextView) rootView.findViewById(R.id.fg_order_date_ok);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidePicker();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean timeValidate = true;
				// Only slots for today are checked. Hour positions equal clock hours, and minute
				// position times 10 gives minutes; e.g. at 9:25, choosing 9:20 (20 <= 25) is
				// rejected, while 9:30 or any later hour is accepted.
				if(datePicker.getSelected() == 0){
					int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int nowMin = Calendar.getInstance().get(Calendar.MINUTE);
					// Pads minutes to two digits, so 9:05 shows as 9点05分.
					String nowStr = nowHour+"点"+(nowMin<10?"0"+nowMin:nowMin)+"分";
					if(hourPicker.getSelected() < nowHour){
						Toast.makeText(getActivity(), "请选择"+nowStr+"之后的时间", Toast.LENGTH_SHORT).show();
						timeValidate = false;
					} else if(hourPicker.getSelected() == nowHour && minutePicker.getSelected()*10 <= nowMin){
						Toast.makeText(getActivity(), "请选择"+nowStr+"之后的时间", Toast.LENGTH_SHORT).show();
						timeValidate = false;
					}
				} 
				if(timeValidate){
					selectedDate = dates.get(datePicker.getSelected());
					selectedHour = hours.get(hourPicker.getSelected());
					selectedMinute = minutes.get(minutePicker.getSelected());
					hidePicker();
				}
			}
		});
		
		return rootView;
	}

}
