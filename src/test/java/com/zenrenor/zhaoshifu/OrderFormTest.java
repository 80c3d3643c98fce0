/*
 * Runs the order form end to end in Robolectric. Each test starts MainActivity and opens the form
 * through openForm by tapping a tagged category row. It then drives the form's views by id and
 * checks view text, toasts, started intents and what the backend recorded (issued SMS codes and
 * stored orders). Activity results and permission answers are not delivered on their own, so
 * pickCity and pickPhoto replay those round trips by hand through the shadows. Tests that submit
 * without an SMS code save the mobile first, so the form treats the number as already verified.
 */
package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.activity.AgreementActivity;
import com.zenrenor.zhaoshifu.activity.CityActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.customui.PickerView;
import com.zenrenor.zhaoshifu.fragment.OrderFragment;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.CustomApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The order form (OrderFragment) from a category item: opening and closing it, the city
 * from CityActivity with the price suggestion, the locate button, the date picker, the SMS code,
 * the submit with its checks and notice, the photo; and the typed address kept on onStart, one
 * form an item tap and the storage answer handed on to the form.
 */
public class OrderFormTest extends AppTestBase {

	/**
	 * Title the form shows for item_clean_1; the same text goes to the order's service_name and
	 * the result screen's serviceName extra.
	 */
	private static final String TITLE = "清洗保洁-清洗油烟机";
	/**
	 * An eleven-digit number the form accepts; the tests use its first ten digits, 1380013800, as
	 * the malformed number.
	 */
	private static final String MOBILE = "13800138000";

	@Test
	public void formOpensFromAnItemWithTheLocationAndCloses() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		assertTrue(form.isShown());
		assertEquals(TITLE, text(form, R.id.fg_main_order_title));
		assertEquals("杭州市", text(form, R.id.edit_order_city));
		assertEquals("西湖区文三路310106", text(form, R.id.edit_order_location));
		// Matches month, day, today or tomorrow, hour, and a minute in ten-minute steps from 00 to
		// 50, e.g. 5月3日（明天）9点20分.
		assertTrue(text(form, R.id.edit_order_date).matches("\\d+月\\d+日（(今天|明天)）\\d+点[0-5]0分"));

		tap(form.findViewById(R.id.fg_order_agreement));
		assertEquals(AgreementActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		tap(form.findViewById(R.id.fg_main_order_xx));
		assertFalse(form.isShown());
	}

	@Test
	public void cityPickedInCityActivityComesBackWithItsPriceSuggestion() {
		MainActivity main = startMain();
		placeOrder(MOBILE, "宁波", TITLE, "120");
		View form = openForm(main, "item_clean_1").getView();
		assertEquals("愿出价（元），暂无同类订单参考价", hint(form, R.id.edit_order_money));

		pickCity(main, form, "宁波");
		assertEquals("宁波", main.getCity());
		assertEquals("宁波", text(form, R.id.edit_order_city));
		// The hint reloads in the background after the city changes, so it is polled rather than
		// read at once.
		waitFor("the suggestion for 宁波", () -> hint(form, R.id.edit_order_money).equals("愿出价（元），近期同类订单平均出价120元"));
	}

	@Test
	public void locateButtonLocatesAgainAfterACityWasPicked() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		pickCity(main, form, "上海");
		assertEquals("上海", text(form, R.id.edit_order_city));

		// The next location fix is set here; tapping locate must replace the city picked by hand
		// with this fix.
		locateAt("浙江省", "宁波市", "海曙区", "中山西路", "330203");
		tap(form.findViewById(R.id.edit_order_address_locate));
		waitFor("the new location", () -> text(form, R.id.edit_order_city).equals("宁波市"));
		// The location text is district, street and code joined: 海曙区 + 中山西路 + 330203.
		assertEquals("海曙区中山西路330203", text(form, R.id.edit_order_location));
	}

	@Test
	public void datePickerPutsTheChosenTimeOnTheForm() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		PickerView[] pickers = openDatePicker(form);
		for (PickerView picker : pickers) assertTrue(picker.isShown());
		// Index 1 on the day picker is tomorrow, hour index 10 is 10点 and slot 3 is 30分, which
		// gives 明天 10点30分.
		choose(pickers, 1, 10, 3);
		tap(form.findViewById(R.id.fg_order_date_ok));
		assertFalse(pickers[0].isShown());
		assertTrue(text(form, R.id.edit_order_date).matches("\\d+月\\d+日（明天）10点30分"));
	}

	@Test
	public void datePickerRefusesTodaysPastSlotAndCancelKeepsTheTime() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		String before = text(form, R.id.edit_order_date);
		PickerView[] pickers = openDatePicker(form);
		// Today at 0点00分 is never later than now.
		choose(pickers, 0, 0, 0);
		tap(form.findViewById(R.id.fg_order_date_ok));
		// The toast names the earliest allowed time. The picker stays open and the date field is
		// unchanged.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("请选择\\d+点\\d\\d分之后的时间"));
		assertTrue(pickers[0].isShown());
		assertEquals(before, text(form, R.id.edit_order_date));

		// A valid choice followed by cancel must not reach the form either.
		choose(pickers, 2, 9, 0);
		tap(form.findViewById(R.id.fg_order_date_cancel));
		assertFalse(pickers[0].isShown());
		assertEquals(before, text(form, R.id.edit_order_date));
	}

	@Test
	public void smsCodeIsSentAndTheButtonCountsDown() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		requestSmsCode(form, MOBILE);
		TextView button = form.findViewById(R.id.fg_main_order_button_validate);
		assertFalse(button.isEnabled());
		// The text must read between 50 and 59 seconds, so the check runs early in the countdown.
		assertTrue(button.getText().toString().matches("5\\d秒后重发"));
	}

	@Test
	public void smsRowHidesForTheSavedMobileAndChecksTheNumber() {
		// A saved mobile prefills the field and hides the SMS row; clearing the field brings the
		// row back.
		AppUtils.saveLastMobile(app, MOBILE);
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		assertEquals(MOBILE, text(form, R.id.edit_order_mobile));
		assertFalse(form.findViewById(R.id.main_order_sms_layout).isShown());

		type(form, R.id.edit_order_mobile, "");
		assertTrue(form.findViewById(R.id.main_order_sms_layout).isShown());
		tap(form.findViewById(R.id.fg_main_order_button_validate));
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		type(form, R.id.edit_order_mobile, "1380013800");
		tap(form.findViewById(R.id.fg_main_order_button_validate));
		// A ten-digit number fails the format check. The button stays enabled, and the backend
		// issues no code for that number.
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(form.findViewById(R.id.fg_main_order_button_validate).isEnabled());
		assertNull(server.smsCode("1380013800"));
	}

	@Test
	public void submitSendsTheOrderWithTheSmsSessionAndOpensTheResult() {
		// A non-blank agreement in the backend settings makes submit show it as a notice dialog
		// before sending.
		server.settings().setProperty("submit_agreement", "请当面与师傅确认价格");
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		type(form, R.id.edit_order_sms_validate, requestSmsCode(form, MOBILE));
		String appointed = text(form, R.id.edit_order_date);
		tap(form.findViewById(R.id.fg_main_order_submit));
		AlertDialog notice = latestDialog();
		assertEquals("请当面与师傅确认价格", dialogMessage(notice));
		tap(notice, AlertDialog.BUTTON_POSITIVE);

		waitFor("the result screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		Map<String, String> order = server.lastOrder();
		assertEquals(TITLE, order.get("service_name"));
		// sms_validatable is 1 because the order went with a typed SMS code. The saved-mobile test
		// below sees 0.
		assertEquals("1", order.get("sms_validatable"));
		assertEquals("杭州市", order.get("city"));
		assertEquals(appointed, order.get("appoint_time"));
		assertEquals(MOBILE, AppUtils.getLastMobile(app));
		Intent result = nextStarted(main);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// The id the backend gave this order is passed on to ResultActivity as needId.
		assertEquals("1", result.getStringExtra("needId"));
		assertEquals(main.getDeviceToken(), result.getStringExtra("deviceToken"));
		assertEquals(TITLE, result.getStringExtra("serviceName"));
		assertEquals(appointed, result.getStringExtra("appointedTime"));
		assertEquals("西湖区文三路310106", result.getStringExtra("address"));
	}

	@Test
	public void submitChecksRunInOrderAndAWrongCodeShowsTheServersMessage() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		Button submit = form.findViewById(R.id.fg_main_order_submit);
		// The checks run in this order: address, mobile, code, then format. The format error
		// therefore appears only once a code is typed, and each toast must come without a notice
		// dialog.
		type(form, R.id.edit_order_location, "");
		assertSubmitToast(submit, "请填写地址");
		type(form, R.id.edit_order_location, "文三路100号");
		assertSubmitToast(submit, "请填写手机号码");
		type(form, R.id.edit_order_mobile, "1380013800");
		assertSubmitToast(submit, "请填写验证码");
		type(form, R.id.edit_order_sms_validate, "123456");
		assertSubmitToast(submit, "手机号码格式不正确");

		String code = requestSmsCode(form, MOBILE);
		// Picks a six-digit code that differs from the one issued, whatever that one is.
		type(form, R.id.edit_order_sms_validate, code.equals("000000") ? "111111" : "000000");
		tap(submit);
		waitFor("the server's message", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(submit.isEnabled());
		// The server's error comes back as a toast; submit is enabled again and no order is
		// stored.
		assertTrue(server.lastOrder().isEmpty());
	}

	@Test
	public void noticeIsTheDefaultWithoutAgreementAndSkippedWhenBlank() {
		AppUtils.saveLastMobile(app, MOBILE);
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		// The saved mobile needs no SMS code. The config's blank agreement sends the order with no
		// dialog and sms_validatable 0.
		tap(form.findViewById(R.id.fg_main_order_submit));
		waitFor("the order sent without a notice", () -> !server.lastOrder().isEmpty());
		assertNull(latestDialog());
		assertEquals("0", server.lastOrder().get("sms_validatable"));

		((CustomApplication) app).setSubmitAgreement(null);
		tap(form.findViewById(R.id.fg_main_order_submit));
		AlertDialog notice = latestDialog();
		assertTrue(dialogMessage(notice).startsWith("本平台并不收取客户任何费用"));
		tap(notice, AlertDialog.BUTTON_NEGATIVE);
		settle();
		assertNull(server.order(2, "id"));
	}

	@Test
	public void photoFromTheAlbumShowsAndIsUploadedWithTheOrder() throws Exception {
		AppUtils.saveLastMobile(app, MOBILE);
		MainActivity main = startMain();
		// The stand-in's agreement is blank: the order goes without the notice dialog.
		waitFor("/config", () -> ((CustomApplication) app).getSubmitAgreement() != null);
		View form = openForm(main, "item_clean_1").getView();
		// The album option asks for storage with request code 13; the camera option uses 12.
		ShadowActivity.IntentForResult pick = pickPhoto(main, form, R.id.fg_camera_option_album, 13, true);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		// Hands the form the picked file's URI as if the album had returned it.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(smallJpeg())));
		assertNotNull(((ImageView) form.findViewById(R.id.edit_order_photo)).getDrawable());
		tap(form.findViewById(R.id.fg_main_order_submit));
		waitFor("the order", () -> !server.lastOrder().isEmpty());
		// The photo is uploaded first, and the order carries the URL the backend gave under
		// /uploads/.
		assertTrue(server.lastOrder().get("photo_url").startsWith(server.baseUrl() + "/uploads/"));
	}

	@Test
	public void cameraOpensOnlyOnceStorageIsGranted() {
		MainActivity main = startMain();
		View form = openForm(main, "item_clean_1").getView();
		// On denial nothing is started, so the helper gives null.
		assertNull(pickPhoto(main, form, R.id.fg_camera_option_camera, 12, false));
		ShadowActivity.IntentForResult camera = pickPhoto(main, form, R.id.fg_camera_option_camera, 12, true);
		assertEquals(12, camera.requestCode);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// EXTRA_OUTPUT carries the file URI that the camera is to write the photo to.
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void addressTypedWithoutALocationSurvivesTheFormsStart() {
		// Marking the privacy notice as shown keeps the consent dialog away. The controller is
		// built here so that the test can drive the lifecycle itself.
		AppUtils.saveUserInfo(app, "ZSF_PRIVACY_SHOWED", "1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View form = openForm(controller.get(), "item_clean_1").getView();
		assertEquals("请填写详细地址", hint(form, R.id.edit_order_location));
		// With neither city nor address, the city is asked for first.
		tap(form.findViewById(R.id.fg_main_order_submit));
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		type(form, R.id.edit_order_location, "文三路100号");

		// A full stop and restart runs onStart again, and the typed address must survive it.
		controller.pause().stop().restart().start().resume();
		settle();
		assertEquals("文三路100号", text(form, R.id.edit_order_location));
	}

	@Test
	public void secondItemTapReplacesTheFormAndItsDatePickerShows() {
		MainActivity main = startMain();
		tap(openForm(main, "item_clean_1").getView().findViewById(R.id.fg_main_order_xx));
		View form = openForm(main, "item_clean_2").getView();
		assertEquals("清洗保洁-地板打蜡", text(form, R.id.fg_main_order_title));
		// The container holds one child, so the second form replaced the first instead of stacking
		// on it.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.fg_main_order)).getChildCount());
		for (PickerView picker : openDatePicker(form)) assertTrue(picker.isShown());
	}

	/** Taps the category row with this tag; gives the form, its price suggestion loaded when a city is known. */
	private static OrderFragment openForm(MainActivity main, String itemTag) {
		// Waits until the config has loaded the submit agreement, so later submits see its final
		// value.
		waitFor("the config", () -> ((CustomApplication) main.getApplication()).getSubmitAgreement() != null);
		tap(main.findViewById(android.R.id.content).findViewWithTag(itemTag));
		OrderFragment form = (OrderFragment) main.getFragmentManager().findFragmentById(R.id.fg_main_order);
		// An empty city means no location yet and no suggestion request, so the hint is only
		// awaited when a city exists.
		if (!main.getCity().isEmpty()) {
			waitFor("the suggestion", () -> hint(form.getView(), R.id.edit_order_money).contains("参考价"));
		}
		return form;
	}

	/** Picks the city in CityActivity as the city row opens it, and hands its result back. */
	private static void pickCity(MainActivity main, View form, String city) {
		tap(form.findViewById(R.id.edit_order_city));
		// The city row must start CityActivity for a result with CITY_REQUEST_CODE and the current
		// city as an extra.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.CITY_REQUEST_CODE, asked.requestCode);
		assertEquals(main.getCity(), asked.intent.getStringExtra("currentCity"));
		CityActivity cities = start(CityActivity.class, asked.intent);
		tap(cities.findViewById(android.R.id.content).findViewWithTag(city));
		assertTrue(cities.isFinishing());
		// Passes CityActivity's result code and intent back to MainActivity as if the system had
		// returned them.
		shadowOf(main).receiveResult(asked.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		// Runs the work the result handler posted, so the form shows the new city before the
		// caller checks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Chooses camera or album in the photo popup; the storage request (code) is answered with the
	 * grant or a denial. Gives the picker the form started, or null.
	 */
	private ShadowActivity.IntentForResult pickPhoto(MainActivity main, View form, int option, int code, boolean grant) {
		tap(form.findViewById(R.id.edit_order_photo));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		tap(popup.getContentView().findViewById(option));
		assertFalse(popup.isShowing());
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(code, asked.requestCode);
		// Both storage permissions are asked for, in this order.
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(asked.requestedPermissions));
		int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Granting in the shadow application makes later permission checks pass; the result
		// callback is then called directly with the same answer for both.
		if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
		main.onRequestPermissionsResult(code, asked.requestedPermissions, new int[] {answer, answer});
		ShadowActivity.IntentForResult started;
		// Drains the started activities and skips the permission request's own intent; gives the
		// first other one, or null.
		while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
			// The permission request itself shows up as a started activity too.
			if (!started.intent.getAction().endsWith("REQUEST_PERMISSIONS")) return started;
		}
		return null;
	}

	private static PickerView[] openDatePicker(View form) {
		tap(form.findViewById(R.id.edit_order_date));
		return new PickerView[] {form.findViewById(R.id.fg_order_date_date), form.findViewById(R.id.fg_order_date_hour),
				form.findViewById(R.id.fg_order_date_minute)};
	}

	/** Scrolls the pickers to these indexes (day from today, hour, ten-minute slot). */
	private static void choose(PickerView[] pickers, int day, int hour, int slot) {
		// The indexes are set directly on the pickers without any scrolling, and the form reads
		// them when OK is tapped.
		pickers[0].setSelected(day);
		pickers[1].setSelected(hour);
		pickers[2].setSelected(slot);
	}

	/** Types the mobile, asks for the code and gives the code the backend sent. */
	private String requestSmsCode(View form, String mobile) {
		type(form, R.id.edit_order_mobile, mobile);
		tap(form.findViewById(R.id.fg_main_order_button_validate));
		// The code is polled from the backend, then the button text is polled until the countdown
		// shows.
		waitFor("the SMS code", () -> server.smsCode(mobile) != null);
		waitFor("the countdown", () -> text(form, R.id.fg_main_order_button_validate).endsWith("秒后重发"));
		return server.smsCode(mobile);
	}

	private void assertSubmitToast(View submit, String toast) {
		tap(submit);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(latestDialog());
	}


	private static File smallJpeg() throws Exception {
		File file = new File(Files.createTempDirectory("album").toFile(), "photo.jpg");
		// An 8×8 black RGB JPEG in a new temporary folder, so the album result points to a real
		// file that can be decoded.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String hint(View root, int id) {
		// String.valueOf turns a null hint into text, so callers can call equals and contains on
		// it.
		return String.valueOf(((TextView) root.findViewById(id)).getHint());
	}
}
