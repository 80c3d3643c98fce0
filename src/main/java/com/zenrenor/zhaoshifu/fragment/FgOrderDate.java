/*
 * Provides the appointment-time picker shown inside FgMainOrder: three PickerView columns for the
 * day, the hour and a ten-minute step. The constructor fills the choices and a default selection,
 * so getAppointedTime gives a value before the view is created. Confirming checks that a time
 * today is later than now, stores the chosen labels and hands the joined string to FgMainOrder.
 * Cancelling hides the picker and pushes back the selection it already held.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class FgOrderDate extends Fragment {
	private View dateView;
	private PickerView datePicker, hourPicker, minutePicker;
	List<String> dateData;
	List<String> hourData;
	List<String> minuteData;
	
	/**
	 * Each part holds a display label, for example "16点", not a number.
	 */
	private String date = "0", hour = "0", minute = "0", appointedTime = "";
	private int dateSelectedIndex = 0, hourSelectedIndex = 0, minuteSelectedIndex = 0;
	private FgOrderDate fgOrderDate;
	
	public FgOrderDate(){
		initDateTimeData();
	}
	public String getDate(){
		return this.date;
	}
	
	public String getHour(){
		return this.hour;
	}
	
	public String getMinute(){
		return this.minute;
	}

	public String getAppointedTime(){
		// Joins the three labels with no separator, so the result is only display text.
		this.appointedTime = this.date + this.hour + this.minute;
		return this.appointedTime;
	}
	
	/**
	 * Builds 8 day labels, starting with today, 24 hour labels and 6 minute labels, then chooses a
	 * default: before 14:00 it is today, from 14:00 on it is tomorrow.
	 */
	private void initDateTimeData(){
		dateData = new ArrayList<String>();
		SimpleDateFormat dayFormat = new SimpleDateFormat("M月d日");
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");
		Date today = new Date();
		long time = today.getTime();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String todayDate = dayFormat.format(today) + "（今天）";
		dateData.add(todayDate);
		
		// The days are found by adding whole days in milliseconds; the int product stays within
		// range for up to 7 days.
		String tomorrowDate = dayFormat.format(new Date(time + 24 * 60 * 60 * 1000)) + "（明天）";
		dateData.add(tomorrowDate);
		
		String afterTomorrowDate = dayFormat.format(new Date(time + 2 * 24 * 60 * 60 * 1000)) + "（后天）";
		dateData.add(afterTomorrowDate);
		
		for(int i=3; i<8; i++){
			Date date = new Date(time + i * 24 * 60 * 60 * 1000);
			String allDate = dayFormat.format(date) + "（" + weekdayFormat.format(date) + "）";
			dateData.add(allDate);
		}
		
		if(hour < 14){
			dateSelectedIndex = 0;
		}else{
			dateSelectedIndex = 1;
		}
		this.date = dateData.get(dateSelectedIndex);
		
		hourData = new ArrayList<String>();
		for(int i=0; i<24; i++){
			hourData.add(i+"点");
		}
		// Before 14:00 the default hour is six hours ahead, for example 10 becomes index 16
		// ("16点"), and an hour of 0 or 1 becomes 8; from 14:00 on, tomorrow at 8 is used.
		if(hour < 14){
			if(hour <= 1)
				hourSelectedIndex = 8;
			else
				hourSelectedIndex = hour + 6;
		}
		else
			hourSelectedIndex = 8;
		this.hour = hourData.get(hourSelectedIndex);
		
		minuteData = new ArrayList<String>();
		minuteData.add("00分");
		for(int i=10; i<60; i = i+10){
			minuteData.add(i+"分");
		}
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		// Rounds down to a ten-minute step; for example, 37 becomes index 3, "30分". The largest
		// index is 5, which is the last entry.
		minuteSelectedIndex = minute / 10;
		this.minute = minuteData.get(minuteSelectedIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState){
		dateView = inflater.inflate(R.layout.fg_order_date, viewGroup, false);
		dateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		datePicker = (PickerView)dateView.findViewById(R.id.fg_order_date_date);
		hourPicker = (PickerView)dateView.findViewById(R.id.fg_order_date_hour);
		minutePicker = (PickerView)dateView.findViewById(R.id.fg_order_date_minute);
		
		datePicker.setData(dateData);
		datePicker.setSelected(dateSelectedIndex);
		hourPicker.setData(hourData);
		hourPicker.setSelected(hourSelectedIndex);
		minutePicker.setData(minuteData);
		minutePicker.setSelected(minuteSelectedIndex);
		
		TextView cancelButton = (TextView)dateView.findViewById(R.id.fg_order_date_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFgOrderDate();
			}
		});
		
		TextView okButton = (TextView)dateView.findViewById(R.id.fg_order_date_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean canSubmit = true;
				// Only today is checked; a hour index equals its hour, and a minute index times 10
				// equals its minute.
				if(datePicker.getSelected() == 0){
					int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int nowMinute = Calendar.getInstance().get(Calendar.MINUTE);
					String notice = "请选择" + nowHour + "点" 
					               + (nowMinute < 10 ? "0"+nowMinute : nowMinute) + "分之后的时间";
					if(hourPicker.getSelected() < nowHour){
						Toast.makeText(getActivity(), notice, Toast.LENGTH_SHORT).show();
						canSubmit = false;
					}
					else if(hourPicker.getSelected() == nowHour && (minutePicker.getSelected() * 10 <= nowMinute)){
						Toast.makeText(getActivity(), notice, Toast.LENGTH_SHORT).show();
						canSubmit = false;
					}
				}
				
				if(canSubmit){
					date = dateData.get(datePicker.getSelected());
					hour = hourData.get(hourPicker.getSelected());
					minute = minuteData.get(minutePicker.getSelected());
					
					hideFgOrderDate();
				}
			}
		});
		return dateView;
	}
	
	/**
	 * Finds both fragments by their container ids and gives FgMainOrder the current labels before
	 * hiding the picker; after a cancel these are the labels that were already stored.
	 */
	private void hideFgOrderDate(){
		FragmentManager manager = this.getFragmentManager();
		fgOrderDate = (FgOrderDate)manager.findFragmentById(R.id.fg_main_order_date);
		if(fgOrderDate != null){
			FgMainOrder fgMainOrder = (FgMainOrder)manager.findFragmentById(R.id.fg_main_order);
			if(fgMainOrder != null){
				fgMainOrder.setAppointedTime(getAppointedTime());
			}
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.hide(fgOrderDate);
			transaction.commit();
		}
	}
}
