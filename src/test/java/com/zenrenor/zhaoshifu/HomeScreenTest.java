/*
 * Exercises MainActivity's home-screen behaviour against the stub backend that AppTestBase starts
 * fresh for each test. Most tests begin through startMain or launchMain, which save consent and
 * place the device in 杭州市; before launch, the server's settings shape what /config returns.
 * Replies arrive on background threads, so each check is preceded by waitFor or an idle of the
 * main looper. Returns to the screen are replayed through the ActivityController (comeBack,
 * configAgain), so MainActivity's resume work runs again, and dialogs are read through
 * Robolectric's dialog shadows.
 */
package com.zenrenor.zhaoshifu;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.activity.AboutActivity;
import com.zenrenor.zhaoshifu.activity.AgreementActivity;
import com.zenrenor.zhaoshifu.activity.CityActivity;
import com.zenrenor.zhaoshifu.activity.FeeConfirmActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.NoticeActivity;
import com.zenrenor.zhaoshifu.activity.RecentOrderActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.CustomApplication;
import com.zenrenor.zhaoshifu.util.RegionData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen jobs from MainActivity: first-launch consent (暂不使用, 更多详情), the
 * device id, /config (update and notice), location, the city picker, the online count, the
 * categories, about, the fee news on resume and the WeChat share.
 */
public class HomeScreenTest extends AppTestBase {

	/**
	 * The update fallback is expected to open exactly this URL once a browser is registered for
	 * it.
	 */
	private static final String DOWNLOAD_URL = "http://download.example/download/app.apk";
	/**
	 * Used as the service name of the orders placed here; the fee news message must start with it.
	 */
	private static final String SERVICE = "清洗保洁-清洗油烟机";

	@Test
	public void consentRefusalClosesAndDetailsComeBackToTheDialog() {
		// No ZSF_PRIVACY_SHOWED is saved, so this counts as a first launch and the consent dialog
		// shows during setup.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		AlertDialog consent = latestDialog();
		// The neutral button is 更多详情: it closes the dialog and starts AgreementActivity.
		tap(consent, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(consent.isShowing());
		Intent details = nextStarted(main);
		assertEquals(AgreementActivity.class.getName(), details.getComponent().getClassName());
		AgreementActivity agreement = start(AgreementActivity.class, details);
		assertEquals("服务协议", text(agreement, R.id.text_common_head_title));
		agreement.finish();
		// Coming back must show a new consent dialog, because the first one was dismissed when
		// details were opened.
		comeBack(controller);

		AlertDialog again = latestDialog();
		assertNotSame(consent, again);
		assertTrue(again.isShowing());
		assertEquals("服务协议和隐私政策", shadowOf(again).getTitle().toString());
		// The negative button is 暂不使用: it finishes MainActivity without saving consent.
		tap(again, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertTrue(AppUtils.isFirstLaunch(app));
		// No permission request at all shows that none of the app's data set-up, location
		// included, began.
		assertNull("initAppData ran without consent", shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void deviceIdIsMadeOnceAndSentAsDeviceToken() {
		MainActivity main = startMain();
		// Made on the first start as 32 lower-case hex digits, the form that AppUtils.md5 gives.
		String id = AppUtils.getUserInfo(app, "ZSF_USER_INFO_DEVICE_ID");
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		tap(main.findViewById(R.id.textview_head_main_mine));
		Intent orders = nextStarted(main);
		assertEquals(RecentOrderActivity.class.getName(), orders.getComponent().getClassName());
		assertEquals(id, orders.getStringExtra("deviceToken"));

		// A second MainActivity shares the saved preferences, so it must reuse the stored id
		// rather than make a new one.
		MainActivity later = startMain();
		tap(later.findViewById(R.id.textview_head_main_mine));
		assertEquals(id, nextStarted(later).getStringExtra("deviceToken"));
		assertEquals(id, AppUtils.getUserInfo(app, "ZSF_USER_INFO_DEVICE_ID"));
	}

	@Test
	public void configUpdateOpensTheMarketAndNoticeOpensItsUrl() {
		// The stub's default version, 22, shows no update (see the next test); 23 does, and a
		// notice adds a second dialog.
		server.settings().setProperty("version", "23");
		server.settings().setProperty("submit_agreement", "agreement-2");
		server.settings().setProperty("notice", "春节期间暂停服务");
		server.settings().setProperty("notice_url", "http://notice.example/spring");
		MainActivity main = startMain();
		// The update dialog is shown first and the notice second, which is what get(0) below
		// relies on.
		waitFor("the notice", () -> ShadowDialog.getShownDialogs().size() == 2);
		// The cast holds because Robolectric builds the manifest's application class; the
		// agreement value shows that /config's reply was stored.
		assertEquals("agreement-2", ((CustomApplication) app).getSubmitAgreement());
		AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("发现新版本，请更新", dialogMessage(update));
		tap(update, AlertDialog.BUTTON_POSITIVE);
		// The update first tries the market page of the app's own package.
		assertEquals("market://details?id=com.zenrenor.zhaoshifu", nextStarted(main).getDataString());

		AlertDialog notice = latestDialog();
		assertEquals("春节期间暂停服务", dialogMessage(notice));
		// With notice_url set, the positive button reads 查看详情 and opens NoticeActivity; without it
		// (next test) it reads 知道了 and opens nothing.
		assertEquals("查看详情", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		tap(notice, AlertDialog.BUTTON_POSITIVE);
		Intent open = nextStarted(main);
		assertEquals(NoticeActivity.class.getName(), open.getComponent().getClassName());
		NoticeActivity page = start(NoticeActivity.class, open);
		WebView web = page.findViewById(R.id.notice_webview);
		assertEquals("http://notice.example/spring", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void noticeShowsOncePerTextAndNoUpdateAtVersion22() {
		server.settings().setProperty("notice", "周三停水");
		ActivityController<MainActivity> controller = launchMain();
		MainActivity main = controller.get();
		waitFor("the notice", () -> latestDialog() != null);
		// No version is set, so only the notice shows.
		assertEquals("no update dialog at 22", 1, ShadowDialog.getShownDialogs().size());
		AlertDialog notice = latestDialog();
		assertEquals("周三停水", dialogMessage(notice));
		assertEquals("知道了", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		tap(notice, AlertDialog.BUTTON_POSITIVE);
		assertNull(nextStarted(main));

		// configAgain waits for each fresh /config reply by its marker, so the dialog count below
		// is never read before that reply lands.
		configAgain(controller, "2");
		assertEquals("the same notice again", 1, ShadowDialog.getShownDialogs().size());
		server.settings().setProperty("notice", "周五停电");
		// Only a changed notice text is shown again; the unchanged 周三停水 was not.
		configAgain(controller, "3");
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("周五停电", dialogMessage(latestDialog()));
	}

	@Test
	public void updateFallsBackToTheDownloadUrlThenToAToast() {
		server.settings().setProperty("version", "23");
		ActivityController<MainActivity> controller = launchMain();
		MainActivity main = controller.get();
		waitFor("the update", () -> latestDialog() != null);
		// With checkActivities on, startActivity throws when nothing resolves the intent; the
		// market intent has no match, so the app falls back to the browser registered next.
		shadowOf(app).checkActivities(true);
		Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(download, browser);
		tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(DOWNLOAD_URL, nextStarted(main).getDataString());

		// With the browser removed as well, neither intent resolves, and the app shows a toast
		// instead.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(download, "com.example.browser");
		AlertDialog first = latestDialog();
		// The next update dialog comes from /config when the screen resumes.
		comeBack(controller);
		waitFor("the next update dialog", () -> latestDialog() != first);
		tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(nextStarted(main));
		assertEquals("未安装应用市场或浏览器，无法完成下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void grantedLocationFillsHeaderOrderFormAndOnlineCount() {
		AppUtils.saveUserInfo(app, "ZSF_PRIVACY_SHOWED", "1");
		locateAt("浙江省", "杭州市", "西湖区", "文三路", "310106");
		// Denied at start, so the app has to request it; 11 is the request code it uses.
		shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(11, asked.requestCode);
		assertEquals(ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
		// Robolectric does not deliver the answer by itself, so the result is passed by hand after
		// the grant.
		main.onRequestPermissionsResult(11, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});

		// The stub counts 3 online in 杭州; 上海 gives 1 in the picker test.
		waitFor("the online count", () -> text(main, R.id.fg_main_grid_online_number).equals("3"));
		assertEquals("杭州市", text(main, R.id.text_head_main_city));
		tap(row(main, "item_clean_1"));
		// District, street and the adCode set as the postal code are joined with no separator: 西湖区
		// + 文三路 + 310106.
		assertEquals("西湖区文三路310106", text(main, R.id.edit_order_location));
		assertEquals("杭州市", text(main, R.id.edit_order_city));
	}

	@Test
	public void deniedLocationIsAskedAgainOnlyAfterADayAndErrorsShow() {
		AppUtils.saveUserInfo(app, "ZSF_PRIVACY_SHOWED", "1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		long before = System.currentTimeMillis();
		main.onRequestPermissionsResult(11, asked.requestedPermissions, new int[] {PERMISSION_DENIED});
		// The denial stores the current time in milliseconds as text.
		long denied = Long.parseLong(AppUtils.getUserInfo(app, "ZSF_LOCATE_LAST_DENY_TIMESTAMP"));
		assertTrue(denied >= before && denied <= System.currentTimeMillis());
		comeBack(controller);
		// assertSame: the last request is still the same object, so no new request was made.
		assertSame("asked again right after a denial", asked, shadowOf(main).getLastRequestedPermission());

		// The app reads the real clock: the denial is moved back in time instead.
		deniedHoursAgo(23);
		comeBack(controller);
		assertSame("asked again within a day", asked, shadowOf(main).getLastRequestedPermission());
		// 25 hours is past the one-day wait, so resuming asks for the permission again.
		deniedHoursAgo(25);
		comeBack(controller);
		PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
		assertNotSame(asked, again);

		// Granted, but the device knows no position: the stand-in reports an error.
		shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
		// locateAt was never called in this test, so LocationManager has no last position to give.
		main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[] {PERMISSION_GRANTED});
		waitFor("the error", () -> "定位失败".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed locate the header keeps its placeholder.
		assertEquals("选择城市", text(main, R.id.text_head_main_city));
	}

	@Test
	public void cityPickerReturnsTheTappedCityAndReloadsTheCount() {
		ActivityController<MainActivity> controller = launchMain();
		MainActivity main = controller.get();
		waitFor("杭州's count", () -> text(main, R.id.fg_main_grid_online_number).equals("3"));
		tap(main.findViewById(R.id.layout_head_main_city));
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CityActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The city is passed in full, with 市; the picker still highlights 杭州, so it compares names
		// after the 市 is dropped.
		assertEquals("杭州市", asked.intent.getStringExtra("currentCity"));
		// Paused and stopped as if the picker covered it, so the restart below is a valid
		// lifecycle step.
		controller.pause().stop();

		CityActivity picker = start(CityActivity.class, asked.intent);
		ViewGroup list = picker.findViewById(R.id.city_layout);
		// There is one section per province, in RegionData order, and one grid cell per city.
		assertEquals(RegionData.provinces.length, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			String province = RegionData.provinces[i];
			assertEquals(province, text(list.getChildAt(i), R.id.city_team_title_text));
			ViewGroup grid = list.getChildAt(i).findViewById(R.id.city_team_select_grid_board);
			assertEquals(province, RegionData.citiesByProvince.get(province).length, grid.getChildCount());
		}
		int orange = picker.getColor(R.color.theme_orange);
		// 杭州 matches the current city 杭州市 once the 市 is dropped; 宁波 does not, so it keeps another
		// colour.
		assertEquals(orange, cityLabel(list, "杭州").getCurrentTextColor());
		assertTrue(orange != cityLabel(list, "宁波").getCurrentTextColor());

		// Views are tagged with the city name, and tapping one finishes the picker with a result.
		tap(list.findViewWithTag("上海"));
		assertTrue(picker.isFinishing());
		// Android's order on return: onRestart and onStart (a fix is asked for), the result, onResume.
		controller.restart();
		// The picker's stored result code and intent are handed to MainActivity's
		// onActivityResult, as the system would hand them.
		shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The header shows the picked name exactly as the picker gave it, without 市.
		assertEquals("上海", text(main, R.id.text_head_main_city));
		waitFor("上海's count", () -> text(main, R.id.fg_main_grid_online_number).equals("1"));
	}

	@Test
	public void onlineCountRisesOverThreeSecondsAndReloadsOnResume() {
		// Frames come only as the looper clock moves, so the rise can be watched.
		ShadowChoreographer.setPaused(true);
		ActivityController<MainActivity> controller = launchMain();
		MainActivity main = controller.get();
		waitFor("the count", () -> !text(main, R.id.fg_main_grid_online_number).equals("0"));
		// The first frame shows 1, and the count then climbs toward the server's 3.
		assertEquals("1", text(main, R.id.fg_main_grid_online_number));
		// The rise's clock starts at its first frame: idleFor moves the clock before it runs frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// 2.5 s into the rise the text shows 2; 0.6 s later, past 3 s, it shows the final 3.
		assertEquals("2", text(main, R.id.fg_main_grid_online_number));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("3", text(main, R.id.fg_main_grid_online_number));

		server.setOnline(4, true);
		// The count is requested again on resume, so the new value of 4 shows without relaunching.
		comeBack(controller);
		waitFor("the new count", () -> text(main, R.id.fg_main_grid_online_number).equals("4"));
	}

	@Test
	public void categoryTapScrollsToItsGroupAndAnItemOpensTheForm() {
		MainActivity main = startMain();
		ViewGroup categories = main.findViewById(R.id.main_category);
		TextView life = categories.findViewWithTag("life");
		TextView house = categories.findViewWithTag("house");
		// Tapping life and then house checks that the highlight moves: the last one tapped turns
		// black and the other goes back to gray.
		tap(life);
		tap(house);
		assertEquals(main.getColor(R.color.black), house.getCurrentTextColor());
		assertEquals(main.getColor(R.color.gray_title), life.getCurrentTextColor());
		ScrollView items = main.findViewById(R.id.item_scroll_view);
		View group = items.findViewById(R.id.item_house);
		// A top above 0 means the group starts below the first row, so reaching it needs a scroll.
		assertTrue(group.getTop() > 0);
		// The smooth scroll reaches its target only once the clock has moved and a frame has been
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawFrame(main);
		assertEquals(group.getTop(), items.getScrollY());

		tap(row(main, "item_house_2"));
		// The order form's title joins the group and the item with a hyphen.
		assertEquals("房屋维修-管道疏通", text(main, R.id.fg_main_order_title));
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		MainActivity main = startMain();
		tap(main.findViewById(R.id.layout_head_main_about));
		Intent about = nextStarted(main);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The About screen's head title reads 关于.
		assertEquals("关于", text(start(AboutActivity.class, about), R.id.text_common_head_title));
	}

	@Test
	public void feeNewsConfirmedFromTheDialog() {
		// A fee submitted on this mobile's order shows as a news dialog when the screen starts.
		int needId = orderWithSubmittedFee("13800001111");
		startMain();
		AlertDialog news = feeDialog();
		// The message begins with the service, then the city and the address from placeOrder:
		// 清洗保洁-清洗油烟机，杭州市文三路100号，
		assertTrue(dialogMessage(news), dialogMessage(news).startsWith(SERVICE + "，杭州市文三路100号，"));
		assertTrue(dialogMessage(news), dialogMessage(news).contains("王师傅已完成订单，收费￥80元"));
		tap(news, AlertDialog.BUTTON_POSITIVE);
		waitFor("the confirmation", () -> "确认成功".equals(ShadowToast.getTextOfLatestToast()));
		// Confirming records the ￥80 as paid on the order.
		assertEquals("80", server.order(needId, "have_paid_amount"));

		int left = orderWithSubmittedFee("13800001111");
		ActivityController<MainActivity> leaving = launchMain();
		AlertDialog next = feeDialog();
		// The confirm is sent and the screen destroyed while the server holds its replies; the
		// request still completes, so the second order is paid as well.
		leaveBeforeReplies(leaving, () -> tap(next, AlertDialog.BUTTON_POSITIVE));
		assertEquals("80", server.order(left, "have_paid_amount"));
	}

	@Test
	public void feeNewsDetailsOpenTheFeeScreenAndCloseLeavesItPending() {
		int needId = orderWithSubmittedFee("13800001111");
		ActivityController<MainActivity> controller = launchMain();
		MainActivity main = controller.get();
		// The negative button opens FeeConfirmActivity with the order's need id and news id, which
		// differ here (2 and 1).
		tap(feeDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent details = nextStarted(main);
		assertEquals(FeeConfirmActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(needId, details.getIntExtra("need_id", 0));
		assertEquals(server.order(needId, "news_id"), "" + details.getIntExtra("news_id", 0));

		AlertDialog first = latestDialog();
		comeBack(controller);
		// News that has not been confirmed shows again on the next resume.
		waitFor("the news again", () -> latestDialog() != first);
		AlertDialog again = feeDialog();
		// The neutral button closes the dialog without confirming or opening anything; after
		// settling, the order is still unpaid.
		tap(again, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(again.isShowing());
		assertNull(nextStarted(main));
		settle();
		assertEquals("0", server.order(needId, "have_paid_amount"));
	}

	@Test
	public void shareHandsTheMiniProgramToWeChat() {
		MainActivity main = startMain();
		tap(main.findViewById(R.id.fg_main_share_wx));
		Intent sent = nextStarted(main);
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("师傅到家-维修安装在线接单", sent.getStringExtra("title"));
		assertEquals("师傅在线接单：家具家电，维修清洗、安装修理、防水疏通、改水改电等", sent.getStringExtra("description"));
		assertEquals("/pages/index/index2", sent.getStringExtra("path"));
		// Scene 0 is what the share intent carries; the thumbnail only has to be non-empty bytes.
		assertEquals(0, sent.getIntExtra("scene", -1));
		byte[] thumb = sent.getByteArrayExtra("thumbData");
		assertTrue(thumb != null && thumb.length > 0);
	}

	/** The user comes back to MainActivity from a screen that covered it. */
	private static void comeBack(ActivityController<MainActivity> controller) {
		// The full pause, stop, restart and resume chain makes the resume work run again; idling
		// then runs whatever it posted.
		controller.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Comes back and waits for /config's reply, told by its submit_agreement marker. */
	private void configAgain(ActivityController<MainActivity> controller, String marker) {
		server.settings().setProperty("submit_agreement", marker);
		comeBack(controller);
		// Each call needs a marker that differs from the last one, or the wait could pass on the
		// previous reply.
		waitFor("/config", () -> marker.equals(((CustomApplication) app).getSubmitAgreement()));
	}

	/**
	 * An order of this mobile (the last one used) that 王建国 accepted and billed ￥80 for, after an
	 * undispatched one of another customer, so that its need id (2) and news id (1) differ.
	 */
	private int orderWithSubmittedFee(String mobile) {
		// Placed first, so this mobile's order gets need id 2 while its fee news gets news id 1.
		placeOrder("13900002222", "广州市", SERVICE, "100");
		int needId = placeOrder(mobile, "杭州市", SERVICE, "100");
		// Accepted by worker 1, then billed 80 against the price of 100.
		server.accept(needId, 1);
		server.submitFee(needId, 80);
		// The app looks up fee news by the last saved mobile, so it has to be stored before
		// launch.
		AppUtils.saveLastMobile(app, mobile);
		return needId;
	}

	private static AlertDialog feeDialog() {
		// Only a showing dialog with this title counts, so a notice or update dialog shown last
		// does not end the wait.
		waitFor("the fee news", () -> latestDialog() != null && latestDialog().isShowing()
				&& "订单费用需要您确认".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
		return latestDialog();
	}

	private void deniedHoursAgo(int hours) {
		// For example, 25 hours gives now minus 90,000,000 ms.
		long when = System.currentTimeMillis() - Duration.ofHours(hours).toMillis();
		AppUtils.saveUserInfo(app, "ZSF_LOCATE_LAST_DENY_TIMESTAMP", "" + when);
	}

	/** Draws the screen once, as the display would: a smooth scroll moves on in computeScroll. */
	private static void drawFrame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view; createBitmap throws if the width
		// or height is 0.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static View row(Activity main, String tag) {
		// The search covers only the item scroll view, so tags in the category bar are not
		// matched.
		return main.findViewById(R.id.item_scroll_view).findViewWithTag(tag);
	}

	private static TextView cityLabel(ViewGroup list, String city) {
		// The label inside the tagged cell is the view that carries the highlight colour.
		return list.findViewWithTag(city).findViewById(R.id.fg_select_item_text);
	}
}
