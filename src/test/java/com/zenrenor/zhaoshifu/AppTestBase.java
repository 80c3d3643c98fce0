package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.BackendStub;

/**
 * Runs the app under Robolectric against a fresh backend stand-in in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public abstract class AppTestBase {

	protected BackendStub server;
	protected Application app;
	private final List<Activity> activities = new ArrayList<Activity>();

	@Before
	public void startBackend() {
		server = new BackendStub(Paths.get("stubs/server"));
		server.start(0);
		System.setProperty(HttpRequester.BASE_URL_PROPERTY, server.baseUrl());
		app = RuntimeEnvironment.getApplication();
		GeocoderShadow.addresses = Collections.emptyList();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * Destroys the test's screens (their fragments stop their timers) and lets the requests in
	 * flight end, so that nothing of this test posts to the main looper in the next one's set-up.
	 */
	@After
	public void stopBackend() throws InterruptedException {
		for (Activity activity : activities) {
			if (!activity.isDestroyed()) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long deadline = System.currentTimeMillis() + 10000; tasks.getActiveCount() > 0
				&& System.currentTimeMillis() < deadline;) {
			Thread.sleep(20);
		}
		server.stop();
		System.clearProperty(HttpRequester.BASE_URL_PROPERTY);
	}

	/** Idles the main looper (its clock going on) until the condition holds, for at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets the background tasks and their results run for a while. */
	protected static void settle() {
		pause(300);
	}

	/** Lets real time pass (the clocks tick on java.util.Timer) while the looper idles. */
	protected static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("time", () -> System.currentTimeMillis() > end);
	}

	/**
	 * Takes the step and leaves the screen (it is destroyed) while the stand-in holds its replies
	 * back, then lets the replies land.
	 */
	protected void leaveBeforeReplies(ActivityController<?> screen, Runnable step) {
		synchronized (server) {
			step.run();
			screen.pause().stop().destroy();
		}
		settle();
	}

	/** Grants the location permission and puts the device at a place with this address. */
	protected void locateAt(String province, String city, String district, String street, String adCode) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location position = new Location(LocationManager.NETWORK_PROVIDER);
		position.setLatitude(30.27);
		position.setLongitude(120.15);
		position.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea(province);
		address.setLocality(city);
		address.setSubLocality(district);
		address.setThoroughfare(street);
		address.setPostalCode(adCode);
		GeocoderShadow.addresses = Collections.singletonList(address);
	}

	/** Starts MainActivity after an earlier consent, located in 杭州市. */
	protected MainActivity startMain() {
		return launchMain().get();
	}

	/** Starts MainActivity as startMain tells, giving its controller to play returns to it. */
	protected ActivityController<MainActivity> launchMain() {
		AppUtils.saveUserInfo(app, "ZSF_PRIVACY_SHOWED", "1");
		locateAt("浙江省", "杭州市", "西湖区", "文三路", "310106");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the location", () -> controller.get().getCity().equals("杭州市"));
		return controller;
	}

	protected static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Posts a form to the stand-in, as the app's callers do; gives the data of its code-1 reply. */
	protected static JSONObject post(String path, String... pairs) {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		try {
			JSONObject reply = new JSONObject(new HttpRequester().postForm(path, form));
			assertEquals(reply.toString(), 1, reply.getInt("code"));
			return reply.getJSONObject("data");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Places an order as the order form sends it (no SMS code), at 文三路100号; gives its id. */
	protected static int placeOrder(String mobile, String city, String service, String price) {
		try {
			return post("/addneed", "service_name", service, "city", city, "address", "文三路100号",
					"mobile", mobile, "appoint_time", "8月3日（明天）9点30分", "price", price,
					"device_token", "test-device", "sms_validatable", "0").getInt("id");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button; its listener runs once the main looper idles. */
	protected static void tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String dialogMessage(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The next activity that the activity started, or null. */
	protected static Intent nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
