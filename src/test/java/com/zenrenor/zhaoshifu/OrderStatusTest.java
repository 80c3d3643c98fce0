/*
 * Drives ResultActivity and ResultGrActivity under Robolectric against the server from
 * AppTestBase. Each test places an order with order(), opens a screen with open(), then polls
 * views with waitFor until the asynchronous replies arrive. open() sets the screen's mode: a null
 * clock starts the waiting clock, while "no" blocks until the status panel is visible. Between
 * openings the tests change server state, such as workers going offline, accepts, fee and
 * completion submissions and settings, and then reopen the screen to read the new text. answer(),
 * call() and assertConfirmTexts() replay what the confirm screens and the phone would do.
 */
package com.zenrenor.zhaoshifu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.zenrenor.zhaoshifu.activity.CompleteConfirmActivity;
import com.zenrenor.zhaoshifu.activity.EvaluateGrActivity;
import com.zenrenor.zhaoshifu.activity.FeeConfirmActivity;
import com.zenrenor.zhaoshifu.activity.NoticeActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.activity.ResultGrActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The order status screens FgResult (ResultActivity) and FgResultGr (ResultGrActivity):
 * waiting clock, status panel, other workers, cancel, confirm bar, calls and the backup dispatch,
 * and the backup clock going on from the handed-on seconds.
 */
public class OrderStatusTest extends AppTestBase {

	/**
	 * Mobile that the screens show for worker 1; the dispatch dialog text and every dial intent
	 * are checked against it.
	 */
	private static final String WANG = "13858015678";

	@Test
	public void waitingClockPollsUntilDispatchThenWorkerDialogDials() throws Exception {
		// With workers 1 to 3 offline, the new order cannot be dispatched, so the screen stays on
		// its waiting clock.
		offline(1, 2, 3);
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, null);
		// The pattern accepts 0:03 to 0:09, so the wait ends once the clock has counted up at
		// least three seconds; the query panel is still hidden then.
		waitFor("the clock", () -> text(result, R.id.fg_result_timer).matches("0:0[3-9]"));
		assertEquals(View.GONE, result.findViewById(R.id.fg_result_query_result).getVisibility());

		// Once worker 1 is online, the screen's polling finds a dispatch and raises the worker
		// dialog.
		server.setOnline(1, true);
		waitFor("the worker dialog", () -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("订单已分派到王师傅\n联系电话" + WANG, dialogMessage(latestDialog()));
		// The positive button starts a dial intent, which assertDials reads as the next started
		// activity.
		tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertDials(result, WANG);
		assertEquals("已分派给王师傅", text(result, R.id.fg_result_worker_name));
		// The clock text is captured and read again 1.5 seconds later; equal values show that the
		// dispatch stopped the clock.
		String stopped = text(result, R.id.fg_result_timer);
		pause(1500);
		assertEquals(stopped, text(result, R.id.fg_result_timer));
	}

	@Test
	public void statusPanelShowsOrderAndAssignedWorker() throws Exception {
		// Workers are online here, so the order is already assigned to worker 1 when the panel
		// first shows.
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, "no");
		assertEquals("已分派给王师傅", text(result, R.id.fg_result_worker_name));
		assertEquals(WANG, text(result, R.id.fg_result_worker_mobile));
		assertEquals("空调维修", text(result, R.id.fg_result_service_name));
		assertEquals("8月3日（明天）9点30分", text(result, R.id.fg_result_appointed_time));
		assertEquals("文三路100号", text(result, R.id.fg_result_address));
		// submit_time comes back from the server in epoch seconds, so the expected text follows
		// whatever time the server stamped, formatted by minute().
		assertEquals(minute(Long.parseLong(server.order(needId, "submit_time"))) + "发单",
				text(result, R.id.fg_result_submit_time));
		assertEquals("愿出价\n￥80", text(result, R.id.fg_result_order_money));
		assertEquals("取消订单", text(result, R.id.text_common_head_right));
		// Opened from recent orders, the clock is INVISIBLE rather than GONE, so the layout keeps
		// its space.
		assertEquals(View.INVISIBLE, result.findViewById(R.id.fg_result_timer).getVisibility());

		// A second screen on the same intent is set up and left while its requests are still
		// outstanding.
		ActivityController<ResultActivity> again = Robolectric.buildActivity(ResultActivity.class, result.getIntent());
		leaveBeforeReplies(again, again::setup);
	}

	@Test
	public void workerLineAndPriceFollowTheOrder() throws Exception {
		offline(1, 2, 3);
		// A price of 0 with no worker available: both the money label and the change-worker button
		// are GONE.
		int waiting = order(0);
		ResultActivity result = open(ResultActivity.class, waiting, "no");
		assertEquals("师傅未接单", text(result, R.id.fg_result_worker_name));
		assertEquals(View.GONE, result.findViewById(R.id.fg_result_order_money).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.fg_result_another).getVisibility());

		// Worker 1 comes online so the order gets a worker who can give it up; after the give-up
		// the mobile and change button are hidden.
		server.setOnline(1, true);
		server.giveUp(waiting);
		result = open(ResultActivity.class, waiting, "no");
		assertEquals("王师傅放弃接单", text(result, R.id.fg_result_worker_name));
		assertEquals(View.GONE, result.findViewById(R.id.fg_result_worker_mobile).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.fg_result_another).getVisibility());

		int paid = order(80);
		server.accept(paid, 1);
		result = open(ResultActivity.class, paid, "no");
		assertEquals("王师傅已接单", text(result, R.id.fg_result_worker_name));
		// After the worker submits 120 and the customer's accepting answer (toStatus 1) is posted,
		// the label switches from the offered 80 to the paid 120.
		server.submitFee(paid, 120);
		answer("/feeConfirmByCustomer", paid, 1);
		result = open(ResultActivity.class, paid, "no");
		assertEquals("出价\n￥120", text(result, R.id.fg_result_order_money));
	}

	@Test
	public void otherWorkersOpenCloseAndRechoose() throws Exception {
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, "no");
		// Asking for another worker assigns worker 2 and moves the previous worker into the folded
		// others list.
		tap(result.findViewById(R.id.fg_result_another));
		waitFor("the new worker", () -> text(result, R.id.fg_result_worker_name).equals("已分派给李师傅"));
		View list = result.findViewById(R.id.fg_result_query_result_others_count);
		View row = result.findViewById(R.id.fg_result_query_result_others_1);
		// The arrow shows the list state: ▾ when folded, ▴ when open.
		assertEquals("另外1位师傅 ▾", text(result, R.id.fg_result_query_result_others_count));
		assertEquals(View.GONE, row.getVisibility());
		tap(list);
		assertEquals("另外1位师傅 ▴", text(result, R.id.fg_result_query_result_others_count));
		assertEquals(View.VISIBLE, row.getVisibility());
		// The other worker's mobile is masked, keeping the first three and last four digits.
		assertEquals("王 138****5678", text(result, R.id.fg_result_query_result_others_1_info));
		tap(list);
		assertEquals(View.GONE, row.getVisibility());

		// Opening the list again and choosing the listed worker puts the order back on worker 1,
		// which the server's worker_id confirms.
		tap(list);
		tap(result.findViewById(R.id.fg_result_query_result_others_1_choose));
		waitFor("the worker chosen again", () -> text(result, R.id.fg_result_worker_name).equals("已分派给王师傅"));
		assertEquals("1", server.order(needId, "worker_id"));
	}

	@Test
	public void workerChangesAreLimited() throws Exception {
		int needId = order(80);
		// The order is already on worker 1; with workers 2 and 3 offline, a change finds no
		// candidate, so a toast refuses and worker_id stays 1.
		offline(2, 3);
		ResultActivity result = open(ResultActivity.class, needId, "no");
		tap(result.findViewById(R.id.fg_result_another));
		waitFor("the refusal", () -> "没有合适的师傅可换".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", server.order(needId, "worker_id"));

		server.setOnline(2, true);
		server.setOnline(3, true);
		tap(result.findViewById(R.id.fg_result_another));
		waitFor("李", () -> text(result, R.id.fg_result_worker_name).equals("已分派给李师傅"));
		tap(result.findViewById(R.id.fg_result_another));
		waitFor("张", () -> text(result, R.id.fg_result_worker_name).equals("已分派给张师傅"));
		// After two successful changes, the third tap is refused with a toast that exists right
		// after the tap, so no waitFor is needed.
		tap(result.findViewById(R.id.fg_result_another));
		assertEquals("最多只能换2次", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelWithFeeAsksFirstThenCancels() throws Exception {
		// A free-cancel window of 0 seconds is already over, so cancelling first asks in a dialog
		// that names the deduction.
		server.settings().setProperty("cancel_free_timedown_seconds", "0");
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, "no");
		tap(result.findViewById(R.id.layout_common_head_right));
		waitFor("the confirm dialog", () -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("确定取消吗？", shadowOf(latestDialog()).getTitle().toString());
		assertTrue(dialogMessage(latestDialog()).contains("现在取消将扣除￥20元"));
		tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("the cancelled order", () -> text(result, R.id.text_common_head_right).equals("订单已取消"));
		// Status -1 on the server marks the order as cancelled.
		assertEquals("-1", server.order(needId, "status"));
		assertEquals(View.VISIBLE, result.findViewById(R.id.fg_result_submit_again).getVisibility());
		// The resubmit button finishes this screen.
		tap(result.findViewById(R.id.fg_result_submit_again));
		assertTrue(result.isFinishing());
	}

	@Test
	public void cancelDialogDialsAndFreeCancelStopsTheClock() throws Exception {
		server.settings().setProperty("cancel_free_timedown_seconds", "0");
		int dispatched = order(80);
		ResultActivity result = open(ResultActivity.class, dispatched, "no");
		tap(result.findViewById(R.id.layout_common_head_right));
		waitFor("the confirm dialog", () -> latestDialog() != null && latestDialog().isShowing());
		// The negative button dials the worker instead of cancelling, so the status stays 1.
		tap(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertDials(result, WANG);
		assertEquals("1", server.order(dispatched, "status"));

		// With a 300-second free window and an order still waiting, the cancel button cancels
		// straight away, with no dialog to answer.
		server.settings().setProperty("cancel_free_timedown_seconds", "300");
		offline(1, 2, 3);
		int waiting = order(80);
		ResultActivity clocked = open(ResultActivity.class, waiting, null);
		waitFor("the clock", () -> text(clocked, R.id.fg_result_timer).matches("0:\\d\\d"));
		tap(clocked.findViewById(R.id.fg_order_result_cancel));
		waitFor("the cancelled order", () -> text(clocked, R.id.text_common_head_right).equals("订单已取消"));
		assertEquals("师傅未接单", text(clocked, R.id.fg_result_worker_name));
		assertEquals(View.VISIBLE, clocked.findViewById(R.id.fg_result_submit_again).getVisibility());
		// The clock must stop on cancel: its text is compared again after 1.5 seconds.
		String stopped = text(clocked, R.id.fg_result_timer);
		pause(1500);
		assertEquals(stopped, text(clocked, R.id.fg_result_timer));
	}

	@Test
	public void confirmBarOpensFeeOrCompleteConfirm() throws Exception {
		int fee = order(80);
		server.accept(fee, 1);
		ResultActivity result = open(ResultActivity.class, fee, "no");
		assertEquals(View.VISIBLE, result.findViewById(R.id.fg_result_confirm).getVisibility());
		assertEquals("前往确认", text(result, R.id.fg_result_confirm_go));
		tap(result.findViewById(R.id.fg_result_confirm_go));
		assertConfirmOpened(nextStarted(result), FeeConfirmActivity.class, fee);

		int check = order(80);
		server.accept(check, 2);
		result = open(ResultActivity.class, check, "no");
		assertEquals("去验收", text(result, R.id.fg_result_confirm_go));
		tap(result.findViewById(R.id.fg_result_confirm_go));
		assertConfirmOpened(nextStarted(result), CompleteConfirmActivity.class, check);
	}

	@Test
	public void confirmBarTextsFollowTheSubmission() throws Exception {
		int fee = order(80);
		server.accept(fee, 1);
		// Pay mode 1 with nothing submitted yet; each later step changes server state and reopens
		// the screen to read the two texts.
		assertConfirmTexts(fee, "师傅完成后请确认费用和评价", "您线下付费给师傅后，师傅需通知您确认实际收费");
		server.submitFee(fee, 120);
		assertConfirmTexts(fee, "师傅已完成请确认费用和评价", "您线下付费给师傅后，需要您确认实际收费");
		answer("/feeConfirmByCustomer", fee, -1);
		assertConfirmTexts(fee, "师傅已完成请确认费用和评价", "您认为费用有误，请等待师傅再次提交确认");

		int check = order(80);
		server.accept(check, 2);
		assertConfirmTexts(check, "师傅完成后请验收", "请等待师傅完成后通知您验收");
		server.submitCompletion(check, 150, null);
		// The completion deadline is the worker's submit time plus 86400 seconds (one day), read
		// back from /queryneedstatus and formatted to the minute.
		long deadline = post("/queryneedstatus", "needId", "" + check)
				.getJSONObject("workerBusinesNow").getLong("complete_confirm_submit_time") + 86400;
		assertConfirmTexts(check, "师傅已完成请验收", "截止到" + minute(deadline) + "未验收，费用将自动转给师傅");
		answer("/needCompleteConfirmByCustomer", check, 1);
		assertConfirmTexts(check, "师傅已完成请验收", "已验收通过，上门费已转给师傅");
	}

	/**
	 * App classes are not instrumented by default, so their System.currentTimeMillis is the real
	 * clock; instrumenting the fragments makes FgResult's follow the looper clock that idleFor moves.
	 */
	@Test
	@Config(instrumentedPackages = "com.zenrenor.zhaoshifu.fragment")
	public void callOverNinetySecondsMarksTheDispatch() throws Exception {
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, "no");
		// A 30-second call is below the limit, so news status stays 0; settle drains pending work
		// first so the check does not race the screen.
		call(result, 30);
		settle();
		assertEquals(0, server.newsStatus(needId));
		// 91 seconds crosses the 90-second limit, so the screen reports the dispatch and news
		// status becomes 1.
		call(result, 91);
		waitFor("the news status", () -> server.newsStatus(needId) == 1);
	}

	@Test
	public void backupDispatchOpensWorkerCardCountdownAndEvaluation() throws Exception {
		offline(1, 2, 3);
		int needId = order(80);
		ResultActivity result = open(ResultActivity.class, needId, null);
		waitFor("the clock", () -> text(result, R.id.fg_result_timer).matches("0:\\d\\d"));
		// Handing the order to the backup flow finishes ResultActivity and starts
		// ResultGrActivity, passing the order, the device token and the clock's elapsed seconds as
		// an Integer.
		server.handToBackup(needId);
		waitFor("the hand-over", () -> result.isFinishing());
		Intent handed = nextStarted(result);
		assertEquals(ResultGrActivity.class.getName(), handed.getComponent().getClassName());
		assertEquals("" + needId, handed.getStringExtra("needId"));
		assertEquals("test-device", handed.getStringExtra("deviceToken"));
		assertTrue(handed.getExtras().get("timerRunInitSeconds") instanceof Integer);

		server.setOnline(1, true);
		// Worker 1 is online before the handed intent starts, so the backup screen finds a worker
		// at once.
		ResultGrActivity gr = start(ResultGrActivity.class, handed);
		waitFor("the worker", () -> text(gr, R.id.fg_result_worker_name).equals("已分派给王师傅"));
		WebView card = gr.findViewById(R.id.fg_result_gr_worker_card_webview);
		// The worker card and the evaluation list load pages keyed by the worker id, here wid=1.
		assertEquals(server.baseUrl() + "/sfapp/interfaceview/workercard?wid=1", shadowOf(card).getLastLoadedUrl());
		// The accept countdown must show 2:xx or 3:xx, below the worker's accept deadline.
		waitFor("the accept countdown", () -> text(gr, R.id.fg_result_worker_accept_timer).matches("[23]:\\d\\d"));
		assertEquals("内未接单另派", text(gr, R.id.fg_result_worker_accept_result));
		tap(gr.findViewById(R.id.fg_result_gr_worker_card_evaluate));
		Intent evaluations = nextStarted(gr);
		assertEquals(NoticeActivity.class.getName(), evaluations.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/sfapp/interfaceview/workerevaluate?wid=1", evaluations.getStringExtra("url"));

		server.accept(needId, 1);
		waitFor("the accepted worker", () -> text(gr, R.id.fg_result_worker_name).equals("王师傅已接单"));
		// Acceptance empties the accept countdown text.
		assertEquals("", text(gr, R.id.fg_result_worker_accept_timer));
		tap(gr.findViewById(R.id.fg_result_evaluate));
		Intent evaluate = nextStarted(gr);
		assertEquals(EvaluateGrActivity.class.getName(), evaluate.getComponent().getClassName());
		assertEquals(needId, evaluate.getIntExtra("need_id", 0));
		assertEquals(1, evaluate.getIntExtra("worker_id", 0));
	}

	@Test
	public void backupClockGoesOnFromTheHandedSeconds() throws Exception {
		offline(1, 2, 3);
		int needId = order(80);
		// An empty timerRunable and 100 initial seconds make the clock resume at 100 seconds,
		// shown as 1′ 40″; the prefix "1′ 4" accepts 1′ 40″ to 1′ 49″.
		Intent handed = new Intent(app, ResultGrActivity.class).putExtra("needId", "" + needId)
				.putExtra("timerRunable", "").putExtra("timerRunInitSeconds", 100);
		ResultGrActivity gr = start(ResultGrActivity.class, handed);
		waitFor("the clock", () -> text(gr, R.id.fg_result_timer).startsWith("1′ 4"));
	}

	@Test
	public void backupAcceptCountdownAsksAnotherWorkerAtZero() throws Exception {
		offline(1, 2, 3);
		int needId = order(80);
		ResultGrActivity gr = open(ResultGrActivity.class, needId, null);
		// The backup clock uses ′ and ″ marks, unlike the m:ss form on ResultActivity.
		waitFor("the clock", () -> text(gr, R.id.fg_result_timer).matches("0′ \\d\\d″"));
		// Shortening the accept wait to 5 seconds lets the countdown reach 0:01 to 0:04 and then
		// hit zero within the test.
		server.settings().setProperty("need_assign_accept_waiting_seconds", "5");
		server.setOnline(1, true);
		server.setOnline(2, true);
		waitFor("the accept countdown", () -> text(gr, R.id.fg_result_worker_accept_timer).matches("0:0[1-4]"));
		assertEquals("内未接单另派", text(gr, R.id.fg_result_worker_accept_result));
		// At zero the screen asks for another worker, so worker_id moves off 1 and a toast says a
		// new dispatch is under way.
		waitFor("another worker", () -> !"1".equals(server.order(needId, "worker_id")));
		assertEquals("正在另派...", ShadowToast.getTextOfLatestToast());
		// A give-up hides the worker card.
		server.giveUp(needId);
		waitFor("the give-up", () -> text(gr, R.id.fg_result_worker_name).endsWith("师傅放弃接单"));
		assertEquals(View.GONE, gr.findViewById(R.id.fg_result_gr_worker_card).getVisibility());
	}

	@Test
	public void backupScreenChangesWorkersAndCancels() throws Exception {
		server.settings().setProperty("cancel_free_timedown_seconds", "0");
		int needId = order(80);
		ResultGrActivity gr = open(ResultGrActivity.class, needId, "no");
		tap(gr.findViewById(R.id.fg_result_gr_worker_card_another));
		waitFor("the new worker", () -> text(gr, R.id.fg_result_worker_name).equals("已分派给李师傅"));
		// Each poll of the accept countdown folds the list again: click without idling.
		gr.findViewById(R.id.fg_result_query_result_others_count).performClick();
		assertEquals(View.VISIBLE, gr.findViewById(R.id.fg_result_query_result_others_1).getVisibility());
		tap(gr.findViewById(R.id.fg_result_query_result_others_1_choose));
		waitFor("the worker chosen again", () -> text(gr, R.id.fg_result_worker_name).equals("已分派给王师傅"));
		tap(gr.findViewById(R.id.layout_common_head_right));
		waitFor("the confirm dialog", () -> latestDialog() != null && latestDialog().isShowing());
		tap(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("the cancelled order", () -> text(gr, R.id.text_common_head_right).equals("订单已取消"));
		assertEquals(View.VISIBLE, gr.findViewById(R.id.fg_result_submit_again).getVisibility());
	}

	/** Places an order of 13800001111 in 杭州市 offering price; gives its id. */
	private int order(int price) {
		// The customer mobile, city and service are fixed, so each order differs only in its
		// price.
		return placeOrder("13800001111", "杭州市", "空调维修", "" + price);
	}

	/** The customer's answer to the worker's submission, as the confirm screens send it. */
	private void answer(String path, int needId, int toStatus) throws Exception {
		// The assignId sent is the order's current news_id; toStatus 1 accepts the worker's
		// submission and -1 disputes it.
		post(path, "needId", "" + needId, "assignId", server.order(needId, "news_id"), "toStatus", "" + toStatus);
	}

	private void offline(int... workerIds) {
		for (int id : workerIds) {
			server.setOnline(id, false);
		}
	}

	/** Opens the screen as the order form (clock null) or the recent orders ("no") do. */
	private <T extends Activity> T open(Class<T> type, int needId, String clock) {
		Intent intent = new Intent(app, type).putExtra("needId", "" + needId)
				.putExtra("deviceToken", "test-device");
		// Only a non-null clock is put as timerRunable, so a null clock leaves the extra absent.
		if (clock != null) {
			intent.putExtra("timerRunable", clock);
		}
		T screen = start(type, intent);
		// Recent-order mode has no clock, so readiness is judged by the status panel turning
		// VISIBLE.
		if ("no".equals(clock)) {
			View panel = screen.findViewById(R.id.fg_result_query_result);
			waitFor("the status", () -> panel.getVisibility() == View.VISIBLE);
		}
		return screen;
	}

	/** A call that goes off-hook and back to idle after the given seconds. */
	private void call(Activity screen, int seconds) {
		// The phone goes off-hook, the main looper's clock moves the given seconds, then the phone
		// returns to idle, so the call lasts exactly that long on the looper clock.
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, WANG);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, WANG);
	}

	private void assertConfirmTexts(int needId, String title, String info) {
		// Each call reopens the screen, so the texts reflect the server state at that moment.
		ResultActivity result = open(ResultActivity.class, needId, "no");
		assertEquals(title, text(result, R.id.fg_result_confirm_title));
		assertEquals(info, text(result, R.id.fg_result_confirm_subtitle));
	}

	private void assertConfirmOpened(Intent intent, Class<?> type, int needId) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// need_id is an int extra and news_id must equal the server's current dispatch;
		// getIntExtra's default 0 surfaces a missing extra as a mismatch.
		assertEquals(needId, intent.getIntExtra("need_id", 0));
		assertEquals(Integer.parseInt(server.order(needId, "news_id")), intent.getIntExtra("news_id", 0));
	}

	private static void assertDials(Activity activity, String mobile) {
		Intent dial = nextStarted(activity);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + mobile, dial.getDataString());
	}

	private static String minute(long epochSeconds) {
		// Epoch seconds are multiplied by 1000 for Date and formatted to the minute in
		// Locale.CHINA; for example a deadline of submit + 86400 prints the same minute one day
		// later.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(epochSeconds * 1000));
	}
}
