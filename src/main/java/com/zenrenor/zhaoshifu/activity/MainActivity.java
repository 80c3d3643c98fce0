/*
 * Main screen that runs privacy consent, location and device-id setup, then shares the location
 * with its fragments. On first launch onResume shows the consent dialog; otherwise, and after the
 * user agrees, it calls initAppData. initAppData requests location permission, loads or creates
 * the device id, and checks for updates. A granted permission starts one battery-saving location
 * fix. Each fix, or a manual city choice, updates the fields, refreshes the header and order
 * fragments through refreshViews, and fetches the city's online count in the background.
 */
package com.zenrenor.zhaoshifu.activity;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.customui.UpdateChecker;
import com.zenrenor.zhaoshifu.fragment.FgMainCategory;
import com.zenrenor.zhaoshifu.fragment.FgMainHead;
import com.zenrenor.zhaoshifu.fragment.OrderFragment;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements AMapLocationListener {

	/**
	 * Extra key under which the city picker returns the chosen name.
	 */
	public static String CITY_EXTRA_KEY = "citySelected";
	public static int CITY_REQUEST_CODE = 1;
	

	private AMapLocationClientOption locationOption = null;
	private AMapLocationClient locationClient = null;
	
	/**
	 * Set in initAppData and read when the online-count task parses its response.
	 */
	Context appContext;
	/**
	 * Stays true until selectCity runs. While true, fixes are applied and onStart restarts
	 * locating.
	 */
	public boolean firstLocate = true;
	private double latitude;
	private double longitude;
	private String city = "";
	private String province = "";
	private String district = "";
	private String street = "";
	private String adCode = "";
	private String deviceId = "";
	private Dialog privacyDialog;
	
	
	/**
	 * Posts the city to /getcityonlinecount off the main thread. The task animates the category
	 * fragment's counter once AppUtils.parseResponse returns a non-null body. A null city skips
	 * the request, but an empty one is still sent.
	 */
	private void loadCityOnlineCount(final String city) {
		if (city == null) return;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("city", city);
		
		new AsyncTask<Map<String, String>, Void, String>() {
			
			@Override
			protected String doInBackground(Map<String, String>... params) {
				HttpRequester requester = new HttpRequester();
		    	return requester.postForm("/getcityonlinecount", params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				result = AppUtils.parseResponse(appContext, result);
				if (result == null) return;
				
				// The body must be a decimal integer, because Integer.parseInt throws otherwise.
				int cnt = Integer.parseInt(result);
				FgMainCategory fgCate = (FgMainCategory) getFragmentManager().findFragmentById(R.id.fg_main_grid);
				if (fgCate != null) {
					fgCate.animateOnlineNumber(cnt);
				}
			}
		}.execute(params);
		
	}
	
	/**
	 * Runs on every resume after consent, so the permission check and update check repeat each
	 * time.
	 */
	private void initAppData() {
		// 定位权限申请
    	String denyt = AppUtils.getUserInfo(this, "ZSF_LOCATE_LAST_DENY_TIMESTAMP");
    	if (denyt != null) {
    		// Example: if the refusal was stored 25 hours ago, the difference is 90000000 ms,
    		// which exceeds 86400000 (24 h), so permission is asked again. Within 24 hours nothing
    		// is requested and no location starts.
    		long t = Long.parseLong(denyt);
        	t = System.currentTimeMillis() - t;
        	if (t > 86400000L) {
        		// 上次拒绝时间大于一天，重新申请
        		requestLocationPermission(this);
        	}
    	} else requestLocationPermission(this);
		
    	// 设备ID
		deviceId = AppUtils.getUserInfo(this, "ZSF_USER_INFO_DEVICE_ID");
		// The id is created once and stored, so later launches reuse it.
		if (deviceId == null) {
			deviceId = AppUtils.generateTimestampHash(this);
			AppUtils.saveUserInfo(this, "ZSF_USER_INFO_DEVICE_ID", deviceId);
		}
		
		appContext = getApplicationContext();
		
		
		UpdateChecker updateChecker = new UpdateChecker(this);
		updateChecker.checkUpdate();
	}
	
	/**
	 * 启动定位
	 */
	private void startLocation(){
		// 初始化定位
		if (locationClient == null) locationClient = new AMapLocationClient(this);
		// 设置定位回调监听
		locationClient.setLocationListener(this);
		// 初始化定位参数
		locationOption = new AMapLocationClientOption();
        // 设置低功耗定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);

        // In once mode the client reports a single fix. Address lookup supplies the province, city
        // and street read in onLocationChanged.
        locationOption.setOnceLocation(true);
        locationOption.setNeedAddress(true);
		
        locationClient.setLocationOption(locationOption);
        // The option is rebuilt on each call, but the client is reused, and it only starts while
        // firstLocate is true.
        if (firstLocate) {
			// 启动定位
	        locationClient.startLocation();
		}
	}
	
	private void showPrivacyDialog() {
		// Agreeing saves the flag and runs initAppData, while refusing closes the activity. A dialog
		// still showing from before a pause stays the only one.
		if (!AppUtils.isFirstLaunch(this) || (privacyDialog != null && privacyDialog.isShowing())) return;
		
		final Activity activity = this;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
	    
		dialogBuilder.setTitle("服务协议和隐私政策");
		
		dialogBuilder.setMessage("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各项条款，包括但不限于：\n"
				+ "发单时可能使用自动定位权限；联系师傅时需使用通话权限。\n"
				+ "您可以在\"设置\"中查看、变更、删除个人信息并管理您的权限。");
		
		dialogBuilder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		AppUtils.saveUserInfo(activity, "ZSF_PRIVACY_SHOWED", "1");
        		initAppData();
            }
        });
		
		dialogBuilder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
		
		dialogBuilder.setNeutralButton("更多详情", new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
                // No flag is saved on this path, so if AppUtils.isFirstLaunch stays true, onResume
                // shows the dialog again on return.
                dialog.dismiss();
                Intent intent = new Intent(activity, AgreementActivity.class);
                startActivity(intent);
            }
        });
	
		// Back presses and outside taps cannot dismiss the dialog, so one of the three buttons
		// must be chosen.
		dialogBuilder.setCancelable(false);
		privacyDialog = dialogBuilder.create();
		privacyDialog.show();
	}
	
	/**
	 * 申请定位权限
	 */
	public void requestLocationPermission(Activity activity) {
		// If already granted, locating starts at once. Otherwise permission is requested with code
		// 11, answered in onRequestPermissionsResult.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			startLocation();
		else {
			String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
			ActivityCompat.requestPermissions(activity, permissions, 11);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (requestCode == 11) {
			// Only the first entry is checked. An empty result counts as a refusal and records the
			// time.
			if (permissions != null && permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 申请位置权限成功
				startLocation();
			} else {
				// 记录拒绝时间，一天内不再申请
				AppUtils.saveUserInfo(this, "ZSF_LOCATE_LAST_DENY_TIMESTAMP", ""+System.currentTimeMillis());
			}
		} else {
			// The order form's camera and album codes go on to the form, which opens its picker.
			OrderFragment orderFragment = (OrderFragment) getFragmentManager().findFragmentById(R.id.fg_main_order);
			if (orderFragment != null) orderFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start the client is still null because startLocation has not run, so this
		// only restarts locating on later starts.
		if (firstLocate) {
			// 启动定位
	        if (locationClient != null) locationClient.startLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.isFirstLaunch(this)) {
			showPrivacyDialog();
		} else {
			initAppData();
		}
	}

	/**
	 * 接收定位结果回调
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// A fix that lands after a city was picked by hand (firstLocate false) leaves that city alone.
		if (aMapLocation != null && firstLocate) {
			// Fields update only when getErrorCode() returns 0. Any other value shows a toast and keeps the
			// previous location. Null strings become "", so these fields stay non-null after a
			// fix.
			if (aMapLocation.getErrorCode() == 0) {
				latitude = aMapLocation.getLatitude();
				longitude = aMapLocation.getLongitude();
				province = aMapLocation.getProvince();
				if (province == null) province = "";
				city = aMapLocation.getCity();
				if (city == null) city = "";
				district = aMapLocation.getDistrict();
				if (district == null) district = "";
				street = aMapLocation.getStreet();
				if (street == null) street = "";
				adCode = aMapLocation.getAdCode();
				if (adCode == null) adCode = "";
				
				refreshViews();
			} else {
				// 错误提示
				Toast.makeText(this, R.string.info_location_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Turns off automatic locating for this activity's life. It clears the finer address fields
	 * that belonged to the old position, but keeps latitude and longitude.
	 */
	public void selectCity(String cityName) {
		firstLocate = false;
		city = cityName;
		district = "";
		street = "";
		adCode = "";
		
		refreshViews();
	}
	
	public String getCity() {
		return city;
	}
	
	/**
	 * Named getDeviceToken, since Context.getDeviceId() (API 34) returns an int.
	 */
	public String getDeviceToken() {
		return deviceId;
	}
	
	public String getDistrict() {
		return district;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getAdCode() {
		return adCode;
	}
	
	public String getStreet() {
		return street;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	
	/**
	 * Both fragments are optional in the layout. The online count is reloaded for the current city
	 * on every refresh.
	 */
	public void refreshViews() {
		FragmentManager fgManager = getFragmentManager();
		FgMainHead fgHead = (FgMainHead) fgManager.findFragmentById(R.id.fg_main_head);
		if (fgHead != null) fgHead.refreshCity();

		OrderFragment orderFragment = (OrderFragment) fgManager.findFragmentById(R.id.fg_main_order);
		if (orderFragment != null) orderFragment.refreshLocation();
		
		loadCityOnlineCount(city);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is compared with CITY_REQUEST_CODE (1), and data
		// is read without a null check.
		if (resultCode == CITY_REQUEST_CODE) {
			Bundle bundle = data.getExtras();
			String cityName = bundle.getString(CITY_EXTRA_KEY);
			// Picking the city already shown returns without refreshing or turning off locating.
			if (city.equals(cityName)) return;
			
			selectCity(cityName);
		}
	}
}
