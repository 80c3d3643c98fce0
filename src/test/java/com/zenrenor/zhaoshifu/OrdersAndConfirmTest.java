/*
 * Covers recent orders, login, evaluation, fee confirmation and completion confirmation end to end
 * against the server from AppTestBase, then the rules and error paths behind them. Tests seed
 * orders with placeOrder or acceptedOrder, drive the server directly (accept, submitFee,
 * submitCompletion, posts), and then start screens and wait for their replies with waitFor. The
 * saved last mobile, read and written through AppUtils, decides whose orders the recent-orders
 * screen asks for. confirmScreen opens the fee or completion screen for the order's current
 * news_id and returns only once the tip text is filled, so the tests read finished screens.
 */
package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrenor.zhaoshifu.activity.CompleteConfirmActivity;
import com.zenrenor.zhaoshifu.activity.EvaluateActivity;
import com.zenrenor.zhaoshifu.activity.EvaluateGrActivity;
import com.zenrenor.zhaoshifu.activity.FeeConfirmActivity;
import com.zenrenor.zhaoshifu.activity.LoginActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.RecentOrderActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.BitmapCache;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Recent orders, login, evaluation, fee confirmation and completion confirmation, each
 * end to end against the backend stand-in, then the rules and error paths they rest on.
 */
public class OrdersAndConfirmTest extends AppTestBase {

	/**
	 * Customer whose orders the tests seed and list.
	 */
	private static final String MOBILE = "13700001111";
	/**
	 * Second customer; the list filters out its orders unless it is the saved mobile.
	 */
	private static final String OTHER = "13922223333";
	/**
	 * Mobile that the evaluation and fee screens show and dial for worker 1.
	 */
	private static final String WORKER_MOBILE = "13858015678";

	@Test
	public void recentOrdersListTheSavedMobilesOrdersAndOpenDetails() throws Exception {
		// Two orders for MOBILE and one for OTHER; only the older one is accepted and scored 3, so
		// the two rows differ in price, worker and stars.
		int older = placeOrder(MOBILE, "杭州市", "家电维修", "80");
		placeOrder(MOBILE, "杭州市", "管道疏通", "0");
		placeOrder(OTHER, "杭州市", "开锁换锁", "50");
		server.accept(older, 1);
		post("/needevaluate", "need_id", "" + older, "score", "3", "comment", "好", "workerAccountId", "1");
		// Saving MOBILE as the last mobile makes the recent-orders screen query that number.
		AppUtils.saveLastMobile(app, MOBILE);
		MainActivity main = startMain();
		tap(main.findViewById(R.id.textview_head_main_mine));
		Intent intent = nextStarted(main);
		assertEquals(RecentOrderActivity.class.getName(), intent.getComponent().getClassName());
		RecentOrderActivity recent = start(RecentOrderActivity.class, intent);
		ListView list = orderList(recent);
		assertEquals("以下是" + MOBILE + "的订单", text(recent, R.id.fg_recent_order_mobile));
		// Only MOBILE's two orders are listed, and the newest comes first.
		assertEquals(2, list.getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("管道疏通", text(newest, R.id.fg_recent_order_row_service));
		assertTrue(text(newest, R.id.fg_recent_order_row_create_time).endsWith("发单 师傅未接单"));
		assertEquals(View.GONE, newest.findViewById(R.id.fg_recent_order_row_money).getVisibility());
		View row = row(list, 1);
		assertEquals("家电维修", text(row, R.id.fg_recent_order_row_service));
		assertEquals("8月3日（明天）9点30分", text(row, R.id.fg_recent_order_row_appointed));
		assertEquals("文三路100号", text(row, R.id.fg_recent_order_row_address));
		assertEquals("愿出价\n￥80", text(row, R.id.fg_recent_order_row_money));
		// A score of 3 is drawn as three filled and two empty of five stars.
		assertEquals("★★★☆☆", text(row, R.id.fg_recent_order_row_comment));
		assertTrue(text(row, R.id.fg_recent_order_row_create_time).endsWith("发单 派给王建国师傅"));

		// The row's cancel view opens the order's details in recent-order mode, with timerRunable
		// set to "no".
		tap(row.findViewById(R.id.fg_recent_order_row_cancel));
		Intent details = nextStarted(recent);
		assertEquals(ResultActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("" + older, details.getStringExtra("needId"));
		assertEquals("no", details.getStringExtra("timerRunable"));
		tap(recent.findViewById(R.id.fg_recent_order_login));
		assertEquals(LoginActivity.class.getName(), nextStarted(recent).getComponent().getClassName());

		ActivityController<RecentOrderActivity> again = Robolectric.buildActivity(RecentOrderActivity.class, intent);
		leaveBeforeReplies(again, again::setup);
	}

	@Test
	public void recentOrdersWithoutMobileSayNothingFoundAndPaidPriceWins() throws Exception {
		// With no saved mobile, the query finds nothing: a toast, a no-orders header, the login
		// prompt, and the loading spinner hidden.
		RecentOrderActivity none = start(RecentOrderActivity.class, recentIntent());
		waitFor("the empty answer", () -> "没有找到订单记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有找到您的订单记录", text(none, R.id.fg_recent_order_mobile));
		assertEquals("手机登录后查询", text(none, R.id.fg_recent_order_login));
		assertEquals(View.GONE, none.findViewById(R.id.id_recent_order_loading_process).getVisibility());

		int needId = acceptedOrder(1);
		server.submitFee(needId, 120);
		// Once the customer accepts a submitted fee of 120, the row shows the paid 120, and with
		// no evaluation the comment stays empty.
		post("/feeConfirmByCustomer", "needId", "" + needId, "assignId", server.order(needId, "news_id"), "toStatus", "1");
		AppUtils.saveLastMobile(app, MOBILE);
		View paid = row(orderList(start(RecentOrderActivity.class, recentIntent())), 0);
		assertEquals("出价\n￥120", text(paid, R.id.fg_recent_order_row_money));
		assertEquals("", text(paid, R.id.fg_recent_order_row_comment));
	}

	@Test
	public void loginSwitchesRecentOrdersToTheNewMobile() throws Exception {
		placeOrder(OTHER, "杭州市", "开锁换锁", "50");
		AppUtils.saveLastMobile(app, MOBILE);
		// Built through a controller so its lifecycle can be cycled after login.
		ActivityController<RecentOrderActivity> recent =
				Robolectric.buildActivity(RecentOrderActivity.class, recentIntent()).setup();
		waitFor("no orders", () -> "没有找到订单记录".equals(ShadowToast.getTextOfLatestToast()));
		tap(recent.get().findViewById(R.id.fg_recent_order_login));
		LoginActivity login = start(LoginActivity.class, nextStarted(recent.get()));
		((EditText) login.findViewById(R.id.login_mobile)).setText(OTHER);
		tap(login.findViewById(R.id.login_button_validate));
		waitFor("the SMS code", () -> server.smsCode(OTHER) != null);
		((EditText) login.findViewById(R.id.login_validate_code)).setText(server.smsCode(OTHER));
		tap(login.findViewById(R.id.login_button_submit));
		waitFor("the login to close", login::isFinishing);
		assertEquals(OTHER, AppUtils.getLastMobile(app));

		// Cycling the lifecycle makes the screen query again with the newly saved mobile.
		recent.pause().stop().restart().start().resume();
		ListView list = orderList(recent.get());
		assertEquals("以下是" + OTHER + "的订单", text(recent.get(), R.id.fg_recent_order_mobile));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("开锁换锁", text(row(list, 0), R.id.fg_recent_order_row_service));

		// A second login is left before the server replies; MOBILE is then saved by hand, and the
		// toast is reset so the next waitFor sees a fresh one.
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) left.get().findViewById(R.id.login_mobile)).setText(MOBILE);
		tap(left.get().findViewById(R.id.login_button_validate));
		waitFor("the SMS code", () -> server.smsCode(MOBILE) != null);
		((EditText) left.get().findViewById(R.id.login_validate_code)).setText(server.smsCode(MOBILE));
		leaveBeforeReplies(left, () -> tap(left.get().findViewById(R.id.login_button_submit)));
		AppUtils.saveLastMobile(app, MOBILE);
		ShadowToast.reset();
		recent.pause().stop().restart().start().resume();
		waitFor("no orders", () -> "没有找到订单记录".equals(ShadowToast.getTextOfLatestToast()));
		// MOBILE has no orders, so the reload clears the adapter.
		assertNull(list.getAdapter());
	}

	@Test
	public void loginRefusesEmptyOrWrongInput() {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		EditText mobile = login.findViewById(R.id.login_mobile);
		EditText code = login.findViewById(R.id.login_validate_code);
		View validate = login.findViewById(R.id.login_button_validate);
		View submit = login.findViewById(R.id.login_button_submit);
		tap(validate);
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		// Ten digits fails the format check.
		mobile.setText("1370000111");
		tap(validate);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		// Submit checks the mobile before the code, so a bad mobile still wins with a code filled
		// in.
		code.setText("123456");
		tap(submit);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		mobile.setText(MOBILE);
		code.setText("");
		tap(submit);
		assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
		// A code the server never sent is refused; submit is enabled again, the screen stays open
		// and no mobile is saved.
		code.setText("123456");
		tap(submit);
		waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(submit.isEnabled());
		assertFalse(login.isFinishing());
		assertNull(AppUtils.getLastMobile(app));
	}

	@Test
	public void evaluationFromTheFeeScreenSavesScoreAndComment() throws Exception {
		int needId = acceptedOrder(1);
		EvaluateActivity evaluate = start(EvaluateActivity.class, evaluateIntentFrom(needId));
		waitFor("the worker", () -> "王建国".equals(text(evaluate, R.id.fg_evaluate_worker_name)));
		assertEquals(WORKER_MOBILE, text(evaluate, R.id.fg_evaluate_worker_mobile));
		tap(evaluate.findViewById(R.id.fg_evaluate_mobile_layout));
		assertEquals("tel:" + WORKER_MOBILE, nextStarted(evaluate).getData().toString());
		// An ACTION_DOWN on a star is enough to set the score to that star's number, here 4.
		touch(evaluate.findViewById(R.id.fg_evaluate_star_4));
		EditText comment = evaluate.findViewById(R.id.fg_evaluate_edit_content);
		comment.setText("准时，干活仔细");
		View submit = evaluate.findViewById(R.id.fg_evaluate_submit);
		tap(submit);
		// Success is marked by the submit button turning INVISIBLE.
		waitFor("the submit", () -> submit.getVisibility() == View.INVISIBLE);
		assertEquals("4", server.order(needId, "evaluate_score"));
		assertEquals("准时，干活仔细", server.order(needId, "evaluate_comment"));
		assertFalse(evaluate.findViewById(R.id.fg_evaluate_star_1).isEnabled());
		assertFalse(comment.isEnabled());
		// A 4-star score starts nothing, unlike the 5-star case on the backup screen.
		assertNull(nextStarted(evaluate));

		EvaluateActivity again = start(EvaluateActivity.class, evaluateIntentFrom(needId));
		int[] stars = {R.id.fg_evaluate_star_1, R.id.fg_evaluate_star_2, R.id.fg_evaluate_star_3,
				R.id.fg_evaluate_star_4, R.id.fg_evaluate_star_5};
		// Reopening shows the saved score: stars 1 to 4 use star1 and star 5 uses star0.
		for (int i = 0; i < 5; i++) {
			int drawn = shadowOf(again.findViewById(stars[i]).getBackground()).getCreatedFromResId();
			assertEquals("star " + (i + 1), i < 4 ? R.drawable.star1 : R.drawable.star0, drawn);
		}
		assertEquals("准时，干活仔细", text(again, R.id.fg_evaluate_edit_content));

		// A second screen on the same intent picks 5 stars and is left before its submit reply
		// arrives.
		ActivityController<EvaluateActivity> left = Robolectric.buildActivity(EvaluateActivity.class, evaluate.getIntent()).setup();
		waitFor("the worker", () -> "王建国".equals(text(left.get(), R.id.fg_evaluate_worker_name)));
		touch(left.get().findViewById(R.id.fg_evaluate_star_5));
		leaveBeforeReplies(left, () -> tap(left.get().findViewById(R.id.fg_evaluate_submit)));
	}

	@Test
	public void backupEvaluationNeedsAScoreAndFiveStarsOpenTheMarket() throws Exception {
		int needId = acceptedOrder(1);
		// Starts with score 0 and an empty comment, so submit must first ask for a score.
		Intent intent = new Intent(app, EvaluateGrActivity.class).putExtra("need_id", needId)
				.putExtra("worker_id", 1).putExtra("score", 0).putExtra("comment", "");
		EvaluateGrActivity evaluate = start(EvaluateGrActivity.class, intent);
		waitFor("the worker", () -> "王建国".equals(text(evaluate, R.id.fg_evaluate_worker_name)));
		View submit = evaluate.findViewById(R.id.fg_evaluate_submit);
		tap(submit);
		assertEquals("请为师傅打分", ShadowToast.getTextOfLatestToast());
		// The last touch wins: touching star 2 and then star 5 saves 5.
		touch(evaluate.findViewById(R.id.fg_evaluate_star_2));
		touch(evaluate.findViewById(R.id.fg_evaluate_star_5));
		tap(submit);
		waitFor("the submit", () -> submit.getVisibility() == View.INVISIBLE);
		assertEquals("5", server.order(needId, "evaluate_score"));
		// A 5-star score opens the app's store page with ACTION_VIEW.
		Intent market = nextStarted(evaluate);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zenrenor.zhaoshifu", market.getData().toString());
	}

	@Test
	public void feeConfirmationShowsTheSubmittedFeeAndAcceptsIt() throws Exception {
		int needId = acceptedOrder(1);
		// Before any fee submission, the screen only waits: no yes or no buttons, but the worker
		// can still be called.
		FeeConfirmActivity waiting = feeScreen(needId);
		assertEquals("请等待师傅提交费用确认", text(waiting, R.id.fg_fee_confirm_tip));
		assertEquals(View.GONE, waiting.findViewById(R.id.fg_fee_confirm_yes).getVisibility());
		assertEquals(View.GONE, waiting.findViewById(R.id.fg_fee_confirm_no).getVisibility());
		tap(waiting.findViewById(R.id.fg_fee_confirm_worker_call));
		assertEquals("tel:" + WORKER_MOBILE, nextStarted(waiting).getData().toString());

		server.submitFee(needId, 150);
		FeeConfirmActivity fee = feeScreen(needId);
		assertEquals("￥150", text(fee, R.id.fg_fee_confirm_money));
		// Appointed 8月3日 9点30分, shown in the device's zone as sent.
		assertTrue(text(fee, R.id.fg_fee_confirm_order_appointed_time).endsWith("-08-03 09:30"));
		assertEquals("王 " + WORKER_MOBILE, text(fee, R.id.fg_fee_confirm_worker));
		// This screen prints the amount without the ￥ sign, unlike the result and recent-order
		// screens.
		assertEquals("愿出价\n80", text(fee, R.id.fg_fee_confirm_order_order_money));
		assertEquals(View.GONE, fee.findViewById(R.id.fg_fee_confirm_evaluate).getVisibility());
		tap(fee.findViewById(R.id.fg_fee_confirm_yes));
		waitFor("the new tip", () -> text(fee, R.id.fg_fee_confirm_tip).endsWith("您已确认无误"));
		// Accepting turns the offered 80 into the paid 150 and reveals the evaluation button.
		assertEquals("出价\n150", text(fee, R.id.fg_fee_confirm_order_order_money));
		assertEquals(View.VISIBLE, fee.findViewById(R.id.fg_fee_confirm_evaluate).getVisibility());
	}

	@Test
	public void feeDisputeWaitsForANewFeeAndARefusedAnswerKeepsTheButtons() throws Exception {
		int needId = acceptedOrder(1);
		server.submitFee(needId, 150);
		FeeConfirmActivity fee = feeScreen(needId);
		tap(fee.findViewById(R.id.fg_fee_confirm_no));
		waitFor("the dispute tip",
				() -> text(fee, R.id.fg_fee_confirm_tip).equals("您认为费用有误，请等待师傅再次提交费用确认"));
		// A dispute records nothing as paid.
		assertEquals("0", server.order(needId, "have_paid_amount"));

		server.submitFee(needId, 130);
		FeeConfirmActivity again = feeScreen(needId);
		assertEquals("￥130", text(again, R.id.fg_fee_confirm_money));
		// The answer is posted behind the screen's back, so the screen's later dispute is refused;
		// the tip and both buttons stay as they were.
		post("/feeConfirmByCustomer", "needId", "" + needId, "assignId", server.order(needId, "news_id"), "toStatus", "1");
		tap(again.findViewById(R.id.fg_fee_confirm_no));
		waitFor("the refusal", () -> "已经确认过了，请等待师傅重新提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("平台将按照您最终确认的费用，为师傅计算业绩", text(again, R.id.fg_fee_confirm_tip));
		assertTrue(again.findViewById(R.id.fg_fee_confirm_yes).isEnabled());
		assertTrue(again.findViewById(R.id.fg_fee_confirm_no).isEnabled());
	}

	@Test
	public void completionShowsPhotoAndDeadlineAndAcceptsInADialog() throws Exception {
		// A 7200-second completion window: the deadline is (submit time + 7200) seconds, times
		// 1000 for AppUtils.formatTime.
		server.settings().setProperty("complete_confirm_timedown", "7200");
		int needId = acceptedOrder(2);
		server.submitCompletion(needId, 200, jpeg());
		CompleteConfirmActivity complete = completeScreen(needId);
		ImageView photo = complete.findViewById(R.id.fg_complete_confirm_photo);
		waitFor("the photo", () -> photo.getDrawable() != null);
		JSONObject record = post("/getNeedCompleteConfirm", "needId", "" + needId,
				"assignId", server.order(needId, "news_id"));
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// assertSame proves that the shown bitmap is the very object cached under the photo URL.
		assertSame(shown, BitmapCache.getInstance().getBitmap(record.getString("complete_confirm_submit_photo_url")));
		long deadline = (record.getLong("complete_confirm_submit_time") + 7200) * 1000;
		assertEquals("截止到" + AppUtils.formatTime(deadline) + "未验收，将默认验收通过，\n费用自动转给师傅",
				text(complete, R.id.fg_complete_confirm_tip));
		tap(photo);
		Dialog enlarged = ShadowDialog.getLatestDialog();
		assertTrue(enlarged.isShowing());
		// The enlarged dialog's first content child is an ImageView sharing the same bitmap.
		ImageView big = (ImageView) ((ViewGroup) enlarged.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(shown, ((BitmapDrawable) big.getDrawable()).getBitmap());

		// A second screen gets the identical bitmap object from the cache.
		ImageView second = completeScreen(needId).findViewById(R.id.fg_complete_confirm_photo);
		waitFor("the cached photo", () -> second.getDrawable() != null);
		assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());

		tap(complete.findViewById(R.id.fg_complete_confirm_yes));
		AlertDialog confirm = latestDialog();
		assertEquals("确定验收通过", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		tap(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor("the accepted tip", () -> text(complete, R.id.fg_complete_confirm_tip).endsWith("已验收通过，费用已转给师傅"));
		// Accepting moves the submitted 200 into have_paid_amount and hides the accept button.
		assertEquals("200", server.order(needId, "have_paid_amount"));
		assertEquals(View.GONE, complete.findViewById(R.id.fg_complete_confirm_yes).getVisibility());
	}

	@Test
	public void completionWaitsForTheWorkerAndRejectsOnlyWhenConfirmed() throws Exception {
		int needId = acceptedOrder(2);
		CompleteConfirmActivity waiting = completeScreen(needId);
		assertEquals("请等待师傅完成后通知您验收", text(waiting, R.id.fg_complete_confirm_tip));
		assertEquals(View.GONE, waiting.findViewById(R.id.fg_complete_confirm_no).getVisibility());
		assertNull(((ImageView) waiting.findViewById(R.id.fg_complete_confirm_photo)).getDrawable());

		server.submitCompletion(needId, 200, jpeg());
		CompleteConfirmActivity complete = completeScreen(needId);
		tap(complete.findViewById(R.id.fg_complete_confirm_no));
		// The negative button only closes the dialog; after settling, the reject button is still
		// there.
		tap(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		settle();
		assertEquals(View.VISIBLE, complete.findViewById(R.id.fg_complete_confirm_no).getVisibility());
		tap(complete.findViewById(R.id.fg_complete_confirm_no));
		AlertDialog reject = latestDialog();
		assertEquals("验收不通过", reject.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		tap(reject, AlertDialog.BUTTON_POSITIVE);
		waitFor("the rejected tip",
				() -> text(complete, R.id.fg_complete_confirm_tip).equals("验收未通过，请等待师傅再次提交验收"));
	}

	/** An order of MOBILE offering 80, accepted by 王建国 in this pay mode. */
	private int acceptedOrder(int payCalcMode) throws Exception {
		// Pay mode 1 leads to fee confirmation and 2 to completion confirmation in these tests.
		int needId = placeOrder(MOBILE, "杭州市", "家电维修", "80");
		server.accept(needId, payCalcMode);
		return needId;
	}

	private Intent recentIntent() {
		return new Intent(app, RecentOrderActivity.class).putExtra("deviceToken", "test-device");
	}

	private FeeConfirmActivity feeScreen(int needId) {
		return confirmScreen(FeeConfirmActivity.class, needId, R.id.fg_fee_confirm_tip);
	}

	private CompleteConfirmActivity completeScreen(int needId) {
		return confirmScreen(CompleteConfirmActivity.class, needId, R.id.fg_complete_confirm_tip);
	}

	/** The fee or completion screen of the order's current dispatch, once its record shows a tip. */
	private <T extends Activity> T confirmScreen(Class<T> type, int needId, int tipId) {
		// news_id comes back from the server as text and is parsed, since the screens take it as
		// an int extra.
		Intent intent = new Intent(app, type).putExtra("need_id", needId)
				.putExtra("news_id", Integer.parseInt(server.order(needId, "news_id")));
		T screen = start(type, intent);
		// A non-empty tip means the confirmation record has loaded and the screen has drawn it.
		waitFor("the confirmation record", () -> !text(screen, tipId).isEmpty());
		return screen;
	}

	/** The evaluation screen as the fee screen's 评价 opens it. */
	private Intent evaluateIntentFrom(int needId) {
		FeeConfirmActivity fee = feeScreen(needId);
		tap(fee.findViewById(R.id.fg_fee_confirm_evaluate));
		Intent intent = nextStarted(fee);
		assertEquals(EvaluateActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The recent orders' list, once its adapter is set. */
	private static ListView orderList(Activity recent) {
		ListView list = recent.findViewById(R.id.fg_recent_order_list_view);
		waitFor("the orders", () -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, which the test reads directly.
		return list.getAdapter().getView(position, null, list);
	}


	/** A finger put down on a star. */
	private static void touch(View star) {
		// Down time, event time, coordinates and meta state are all 0; only the DOWN action
		// matters to the star.
		star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8×8 bitmap compressed at quality 90 gives a small JPEG to upload as the completion
		// photo.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
