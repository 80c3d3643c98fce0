/*
 * Tracks one service order on screen and lets the customer act on it. onCreateView reads the
 * intent extras and binds views. Unless pushNoticeClick is "yes" or timerRunable is "no", it
 * starts a one-second timer whose ticks reach the main thread through timerHandler, which polls
 * the server every second tick and stops after about five minutes. Every QueryNeedStatusTask reply
 * refills the shared fields (needInfo, workerAccountInfo, workerBusinessNow, otherWorkers,
 * orderStatus), which the cancel, worker-change and confirm actions then read. While the timer
 * runs, a reply only refreshes the order summary; after that it draws the full worker section. A
 * call that stays off-hook for more than 90 seconds posts /sf/changeNewsStatus.
 */
package com.zenrenor.zhaoshifu.fragment;

import app.telephony.PhoneCallListener;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.CompleteConfirmActivity;
import com.zenrenor.zhaoshifu.activity.EvaluateActivity;
import com.zenrenor.zhaoshifu.activity.FeeConfirmActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.activity.ResultGrActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the status of one order, named by the needId extra. While the count-up timer runs it polls
 * the server, and it offers cancelling, switching or re-choosing the worker, confirming completion
 * and calling the worker. It also reacts to phone call state changes through onStateChanged().
 */
public class FgResult extends Fragment implements PhoneCallListener.CallStateCallback {
	/**
	 * The "need" object from the latest parsed status reply; null until one arrives, so actions
	 * that read it do nothing or show an error before then.
	 */
	private JSONObject needInfo;
	private TextView serviceNameView;
	private TextView appointedTimeView;
	private TextView addressView;
	private TextView orderMoneyView;
	private TextView submitTimeView;
	/**
	 * The reply's "workerAccount" object, or null when the reply has none; null selects the
	 * "师傅未接单" branch when the worker section is drawn.
	 */
	private JSONObject workerAccountInfo;
	/**
	 * Built in createTimerHandler on the main thread, so its handleMessage runs there even though
	 * the Timer posts from its own thread.
	 */
	private Handler timerHandler;
	private Timer timer;
	private View rootView;
	/**
	 * Seconds counted since startTimer; incremented on the Timer thread and read on the main
	 * thread, and handed on as timerRunInitSeconds.
	 */
	private int timerTicks = 0;
	private TextView timerView;
	private TextView cancelButton;
	/**
	 * True from startTimer until stopTimer; while true, status replies skip the worker section and
	 * the other-worker list.
	 */
	private boolean timerRunning;
	private LinearLayout confirmLayout;
	private LinearLayout otherWorker1Layout;
	private LinearLayout otherWorker2Layout;
	private ImageView dividerView;
	private Button evaluateButton;
	private PhoneCallListener callStateListener;
	/**
	 * Wall-clock milliseconds of the last off-hook event; it stays 0 until one is seen, and
	 * onHangup ignores idle events until then.
	 */
	private long callStartTime;
	/**
	 * The reply's "workerBusinesNow" object, or null. It carries the ids passed to the confirm
	 * screens and the fields that showConfirmStatus reads.
	 */
	private JSONObject workerBusinessNow;
	/**
	 * Order status from "need". The code treats a negative value as cancelled, and any value other
	 * than 0 stops the timer.
	 */
	private int orderStatus;
	/**
	 * Seconds added to complete_confirm_submit_time to give the auto-transfer deadline shown in
	 * check mode.
	 */
	private int completeConfirmTimeDown;
	private TextView otherCountView;
	/**
	 * The reply's "workerOther" array. Only its first two entries are drawn, and a length above 1
	 * blocks requestAnotherWorker.
	 */
	private JSONArray otherWorkers;
	private TextView anotherWorkerButton;
	private Button submitAgainButton;
	private String address;
	private String appointedTimeText;

	private String serviceName;

	/**
	 * Asks the server for a different worker after three local checks. If needInfo is still null,
	 * the getInt call throws, the catch leaves id at 0, and the user sees the data-error toast
	 * instead of a crash.
	 */
	private void requestAnotherWorker() {
		int id;
		int status;

		// id stays 0 when "id" is missing, which triggers the error toast below. status falls
		// back to 0.
		id = 0;

		try {

			id = needInfo.getInt("id");
			status = needInfo.getInt("status");
		} catch (Exception e) {

			status = 0;
		}

		if (id == 0) {

			Toast.makeText(getActivity(), "数据出错", Toast.LENGTH_SHORT)
					.show();

			return;
		}

		if (status < 0) {

			Toast.makeText(getActivity(), "订单已取消", Toast.LENGTH_SHORT)
					.show();

			return;
		}

		// 最多换两次
		if (otherWorkers != null && otherWorkers.length() > 1) {

			// Reached when workerOther already holds two or more entries. For example, a length of
			// 2 stops here, while 0 or 1 lets the request go on.
			Toast.makeText(getActivity(), "最多只能换2次", Toast.LENGTH_SHORT)
					.show();

			return;
		}

		Map<String, String> params = new HashMap<String, String>();

		params.put("needId", id + "");

		new AsyncTask<Map<String, String>, Void, String>() {

			@Override
			protected String doInBackground(Map<String, String>... params) {

				return new HttpRequester().postForm("/anotherWorker",
						params[0]);
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);

				// The fragment may have been detached while the request ran; without an activity
				// there is nothing to toast or redraw.
				if (getActivity() == null) {

					return;
				}

				String body;
				body = AppUtils.parseResponse(getActivity(), result);

				if (body == null) {

					return;
				}

				try {

					JSONObject data;
					data = new JSONObject(body);

					// A body with "id" means a replacement was made, so a fresh status query
					// redraws the page. A body without it, or one that is not JSON, gets the
					// no-worker toast.
					if (data.has("id")) {

						queryNeedStatus();
					} else {

						Toast.makeText(getActivity(), "没有合适的师傅可换",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					Toast.makeText(getActivity(), "没有合适的师傅可换",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(params);
	}

	/**
	 * Posts the chosen worker id with the needId taken from the intent extra. The choose buttons
	 * are only visible while the list is expanded (arrow ▴), so the toggle on success collapses
	 * the list before the refresh.
	 */
	private void rechooseWorker(int workerId) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("needId", needId + "");
		params.put("workerAccountId", workerId + "");

		new AsyncTask<Map<String, String>, Void, String>() {

			@Override
			protected String doInBackground(Map<String, String>... params) {

				return new HttpRequester().postForm("/rechooseWorker",
						params[0]);
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);

				if (getActivity() == null) {

					return;
				}

				String body;
				body = AppUtils.parseResponse(getActivity(), result);

				if (body == null) {

					return;
				}

				toggleOtherWorkers();
				queryNeedStatus();
			}
		}.execute(params);
	}

	/**
	 * Receives the raw reply that CancelOrderTask already saw with code 1. If its body has a
	 * non-empty "message", the user must confirm a second time; otherwise the cancellation is
	 * taken as done, so the timer stops and the page refreshes.
	 */
	private void showCancelConfirmDialog(String response) {

		String message;
		String workerMobile;

		workerMobile = "";
		message = "";

		try {

			JSONObject jsonObj;

			jsonObj = new JSONObject(response);

			int code;
			code = jsonObj.getInt("code");

			if (code == 1) {

				String content;
				content = AppUtils.parseResponse(getActivity(), response);

				if (content != null) {

					JSONObject jsonMsg;
					jsonMsg = new JSONObject(content);

					if (jsonMsg.has("message")) {

						message = jsonMsg.getString("message");
						// If "workerMobile" is missing, getString throws after message is already
						// set. The dialog still opens, and its call button gets an empty number,
						// which callPhone ignores.
						workerMobile = jsonMsg.getString("workerMobile");
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (message == null || message.length() == 0) {

			if (timer != null) {

				stopTimer();
			}

			queryNeedStatus();

			return;
		}

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

		builder.setTitle("确定取消吗？");
		builder.setMessage(message);

		final String fMobile = workerMobile;

		builder.setPositiveButton("确定取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Disabled until the next CancelOrderTask reply turns it back on, which
						// blocks repeated taps while the request is in flight.
						cancelButton.setEnabled(false);

						dialog.dismiss();

						// deviceToken is never null after onCreateView because it defaults to "",
						// so in practice this check only guards against a missing needId extra.
						if (needId != null && deviceToken != null) {

							Toast.makeText(getActivity(), "正在取消...",
									Toast.LENGTH_SHORT).show();

							Map<String, String> params;
							params = new HashMap<String, String>();
							params.put("needId", needId);
							params.put("device_token", deviceToken);
							// This request differs from cancelOrder's only by cancelConfirm=1, and
							// its reply comes back through the same CancelOrderTask path.
							params.put("cancelConfirm", "1");

							new CancelOrderTask().execute(params);
						}
					}
				});

		builder.setNegativeButton("联系师傅",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						callPhone(fMobile);

						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Runs on every idle call state. For example, off-hook at T and idle at T+95000 gives a diff
	 * of 95000, which is more than 90000, so the news status is updated. Exactly 90000 is not.
	 * callStartTime is not cleared here, so each later idle is measured from the most recent
	 * off-hook.
	 */
	private void onHangup() {

		if (callStartTime <= 0) {

			return;
		}

		long diff = System.currentTimeMillis() - callStartTime;

		if (diff > 90000L) {

			updateNewsStatus();
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call itself. Null or
	 * blank numbers are ignored.
	 */
	private void callPhone(String mobile) {

		if (mobile != null && mobile.trim().length() != 0) {

			startActivity(new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:" + mobile)));
		}
	}

	/**
	 * submitTime is in seconds and is scaled to milliseconds as a long, so 60 becomes 60000. The
	 * paid amount takes precedence: havePaid 0 with wantPay 50 shows "愿出价\n￥50", and both at 0
	 * hides the money view.
	 */
	private void refreshOrderViews() {

		this.serviceNameView.setText(this.serviceName);

		this.appointedTimeView.setText(this.appointedTimeText);
		this.addressView.setText(this.address);

		long time;

		time = this.submitTime * 1000;

		this.submitTimeView.setText(AppUtils.formatTime(time) + "发单");

		String text;

		if (this.havePaidAmount > 0) {

			this.orderMoneyView.setVisibility(View.VISIBLE);

			text = "出价\n￥" + this.havePaidAmount;
		} else {

			if (this.wantPayAmount > 0) {

				this.orderMoneyView.setVisibility(View.VISIBLE);

				text = "愿出价\n￥" + this.wantPayAmount;
			} else {

				text = "";
				this.orderMoneyView.setVisibility(View.GONE);
			}
		}

		this.orderMoneyView.setText(text);
	}

	/**
	 * Used in check mode (pay_calc_mode 2). If workerBusinessNow is null or lacks a key, the catch
	 * leaves the bundle without the remaining ids, and the activity still starts.
	 */
	private void openCompleteConfirm() {

		Intent intent;
		intent = new Intent(getActivity(), CompleteConfirmActivity.class);

		Bundle bundle;
		bundle = new Bundle();

		try {

			bundle.putInt("need_id", workerBusinessNow.getInt("need_id"));
			bundle.putInt("news_id", workerBusinessNow.getInt("id"));
		} catch (Exception e) {

		}

		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Extras are added in order, so a failure at evaluate_score leaves only need_id and worker_id
	 * in the bundle, and the activity opens anyway.
	 */
	private void openEvaluate() {

		if (needInfo == null) {

			return;
		}

		Intent intent = new Intent(getActivity(), EvaluateActivity.class);

		Bundle bundle = new Bundle();

		try {

			bundle.putInt("need_id", needInfo.getInt("id"));
			bundle.putInt("worker_id", needInfo.getInt("accepted_worker_id"));
			bundle.putInt("score", needInfo.getInt("evaluate_score"));
			bundle.putString("comment", needInfo.getString("evaluate_comment"));
		} catch (Exception e) {

		}

		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Used in fee mode, with the same two ids and the same partial-bundle behaviour as
	 * openCompleteConfirm.
	 */
	private void openFeeConfirm() {

		Intent intent;
		intent = new Intent(getActivity(), FeeConfirmActivity.class);

		Bundle bundle;
		bundle = new Bundle();

		try {

			bundle.putInt("need_id", workerBusinessNow.getInt("need_id"));
			bundle.putInt("news_id", workerBusinessNow.getInt("id"));
		} catch (Exception e) {

		}

		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * The divider turns white when the bar is hidden and theme_orange when showConfirmStatus shows
	 * it.
	 */
	private void hideConfirmLayout() {

		this.confirmLayout.setVisibility(View.GONE);
		this.dividerView.setBackgroundColor(this.getResources().getColor(
				R.color.white));
	}

	/**
	 * Does the same as the cancel button's listener registered in onCreateView.
	 */
	public void onCancelClick(View view) {

		cancelOrder();
	}

	private int havePaidAmount;
	private int wantPayAmount;
	/**
	 * Set from the extra, with "" when the extra is absent; "yes" opens the page without the
	 * timer.
	 */
	private String pushNoticeClick;
	private String needId;
	private int cancelFreeTimeDownSeconds;
	/**
	 * Read from the "timerRunable" extra; "no" disables the timer, and the value is forwarded
	 * unchanged to ResultGrActivity.
	 */
	private String timerRunnable;
	private int feeCustomerCancelNeed;
	private String deviceToken;
	private long submitTime;
	/**
	 * Reset to "" at the start of each status reply and refilled from workerAccount, so a reply
	 * without a worker leaves no stale name or number.
	 */
	private String workerMaskName;
	private String workerMobile;

	/**
	 * needId stays null if its extra is absent. The other three strings default to "" so that the
	 * equals checks below cannot meet null. The first status query is not sent here; onStart sends
	 * it after the view exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		this.rootView = inflater.inflate(R.layout.fg_result, parent, false);

		this.timerView = (TextView) this.rootView
				.findViewById(R.id.fg_result_timer);

		Bundle bundle = getActivity().getIntent().getExtras();

		needId = bundle.getString("needId");

		deviceToken = bundle.getString("deviceToken") == null ? ""
				: bundle.getString("deviceToken");
		pushNoticeClick = bundle.getString("pushNoticeClick") == null ? ""
				: bundle.getString("pushNoticeClick");
		timerRunnable = bundle.getString("timerRunable") == null ? ""
				: bundle.getString("timerRunable");

		serviceNameView = (TextView) rootView
				.findViewById(R.id.fg_result_service_name);

		appointedTimeView = (TextView) rootView
				.findViewById(R.id.fg_result_appointed_time);

		addressView = (TextView) rootView.findViewById(R.id.fg_result_address);

		this.orderMoneyView = (TextView) rootView
				.findViewById(R.id.fg_result_order_money);
		submitTimeView = (TextView) rootView
				.findViewById(R.id.fg_result_submit_time);

		cancelButton = (TextView) rootView
				.findViewById(R.id.fg_order_result_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancelOrder();
			}
		});

		submitAgainButton = (Button) rootView
				.findViewById(R.id.fg_result_submit_again);
		submitAgainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getActivity().finish();
			}
		});

		evaluateButton = (Button) rootView
				.findViewById(R.id.fg_result_evaluate);
		evaluateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openEvaluate();
			}
		});

		this.confirmLayout = (LinearLayout) this.rootView
				.findViewById(R.id.fg_result_confirm);

		this.dividerView = (ImageView) this.rootView
				.findViewById(R.id.fg_result_query_result_lbvline);

		timerRunning = false;

		// In this branch timerRunning stays false, so the first status reply draws the full worker
		// section immediately.
		if (pushNoticeClick.equals("yes") || timerRunnable.equals("no")) {

			cancelButton.setVisibility(View.INVISIBLE);
			timerView.setVisibility(View.INVISIBLE);
		} else {

			this.createTimerHandler();
			this.startTimer();
		}

		// The listener stays registered for the fragment's whole life and is stopped in onDestroy;
		// its callbacks arrive through onStateChanged.
		this.callStateListener = new PhoneCallListener(getActivity());
		this.callStateListener.setCallback(this);
		this.callStateListener.startListening();

		return this.rootView;
	}

	/**
	 * stopTimer checks for a null timer, so this also works when the timer was never started.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		stopTimer();

		if (this.callStateListener != null) {

			this.callStateListener.stopListening();
		}
	}

	/**
	 * Each time the screen becomes visible again, its data is refreshed.
	 */
	@Override
	public void onStart() {

		super.onStart();

		queryNeedStatus();
	}

	/**
	 * Taps are ignored until a status reply has set needInfo, and after the order is cancelled.
	 * This first request has no cancelConfirm, so the server may reply with a message that needs a
	 * second confirmation.
	 */
	private void cancelOrder() {

		if (needInfo == null || orderStatus < 0) {

			return;
		}

		Toast.makeText(getActivity(), "正在取消...", Toast.LENGTH_SHORT).show();

		Map<String, String> params;
		params = new HashMap<String, String>();

		params.put("needId", needId);
		params.put("device_token", deviceToken);

		new CancelOrderTask().execute(params);
	}

	/**
	 * Each call starts its own task, so timer polls and action-triggered refreshes can overlap,
	 * and whichever reply lands last wins.
	 */
	private void queryNeedStatus() {

		Map<String, String> params;
		params = new HashMap<String, String>();
		params.put("needId", this.needId);

		new QueryNeedStatusTask().execute(params);
	}

	/**
	 * A "▾" after the first character means collapsed. For example, "另外2位师傅 ▾" hides both rows,
	 * "另外1位师傅 ▴" shows only the first, and "另外2位师傅 ▴" shows both.
	 */
	private void updateOtherWorkersVisibility() {

		String title;

		title = this.otherCountView.getText().toString();

		int count;

		count = this.otherWorkers == null ? 0 : this.otherWorkers.length();

		if (title.indexOf("▾") > 0 || count <= 0) {

			// 若是收起，则隐藏所有
			this.otherWorker1Layout.setVisibility(View.GONE);

			this.otherWorker2Layout.setVisibility(View.GONE);
		} else if (count == 1) {

			// 展示一个
			this.otherWorker1Layout.setVisibility(View.VISIBLE);

			this.otherWorker2Layout.setVisibility(View.GONE);
		} else {

			// 展示两个
			this.otherWorker1Layout.setVisibility(View.VISIBLE);

			this.otherWorker2Layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Formats timerTicks as m:ss, so 125 becomes "2:05". It queries on even ticks, which is every
	 * two seconds, and stops once a tick exceeds 300, which is at tick 301.
	 */
	private void createTimerHandler() {

		this.timerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					String text;
					text = "";
					text += (timerTicks / 60);
					text += ":";
					text += ((timerTicks % 60 < 10) ? ("0" + timerTicks % 60)
							: (timerTicks % 60));

					timerView.setText(text);

					if (timerTicks % 2 == 0 && needId != null) {

						queryNeedStatus();
					}

					if (timerTicks > 5 * 60) {

						if (timer != null) {

							stopTimer();
						}
					}
				}
			}
		};
	}

	/**
	 * Shown from a status reply when the timer is still running and the order status has become
	 * positive, using the worker fields that reply just filled.
	 */
	private void showAssignedWorkerDialog() {

		String message;
		message = "订单已分派到" + workerMaskName + "师傅\n联系电话"
				+ workerMobile;

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

		builder.setMessage(message);

		builder.setPositiveButton("联系师傅", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				callPhone(workerMobile);
			}
		});

		builder.setNegativeButton("关闭", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Called only when viewMobileTime is positive. pay_calc_mode 2 selects check mode, and any
	 * other value selects fee mode. A missing key throws after the bar is already visible, leaving
	 * the bar with the texts and click action it had before.
	 */
	private void showConfirmStatus() {

		this.confirmLayout.setVisibility(View.VISIBLE);
		this.dividerView.setBackgroundColor(this.getResources().getColor(
				R.color.theme_orange));

		try {

			long deleteTime;

			// A positive delete_time hides the bar and skips every text below.
			deleteTime = workerBusinessNow.getInt("delete_time");

			if (deleteTime > 0) {

				this.hideConfirmLayout();

				return;
			}

			int payCalcMode;
			int confirmSubmitTime;
			int confirmStatus;

			payCalcMode = workerBusinessNow.getInt("pay_calc_mode");
			confirmSubmitTime = workerBusinessNow.getInt("complete_confirm_submit_time");
			confirmStatus = workerBusinessNow.getInt("complete_confirm_status");

			boolean checkMode;
			checkMode = payCalcMode == 2 ? true : false;

			String finishTitle, finishInfo;
			finishTitle = "";
			finishInfo = "";

			String buttonText;
			buttonText = "";

			// confirmSubmitTime 0 means the worker has not yet submitted, so the title says "after
			// completion" instead of "completed".
			if (confirmSubmitTime == 0) {

				finishTitle = "师傅完成后" + (checkMode ? "请验收" : "请确认费用和评价");
			} else {

				finishTitle = "师傅已完成" + (checkMode ? "请验收" : "请确认费用和评价");
			}

			if (confirmSubmitTime > 0) {

				if (confirmStatus == 0) {

					if (checkMode) {

						// The sum is computed as an int and then scaled as a long. For example, a
						// submit time of 1000 with a countdown of 86400 gives 87400000 ms.
						finishInfo = "截止到"
								+ AppUtils
										.formatTime((confirmSubmitTime + completeConfirmTimeDown) * 1000L)
								+ "未验收，费用将自动转给师傅";
					} else {

						finishInfo = "您线下付费给师傅后，需要您确认实际收费";
					}
				} else {

					// A positive confirmStatus means accepted or confirmed; a negative one means
					// rejected, and the worker must resubmit.
					if (confirmStatus > 0) {

						if (checkMode) {

							finishInfo = "已验收通过，上门费已转给师傅";
						} else {

							finishInfo = "已确认费用无误";
						}
					} else {

						if (checkMode) {

							finishInfo = "验收未通过，请等待师傅再次提交验收";
						} else {

							finishInfo = "您认为费用有误，请等待师傅再次提交确认";
						}
					}
				}
			} else {

				if (checkMode) {

					finishInfo = "请等待师傅完成后通知您验收";
				} else {

					finishInfo = "您线下付费给师傅后，师傅需通知您确认实际收费";
				}
			}

			if (checkMode) {

				buttonText = "去验收";
			} else {

				buttonText = "前往确认";
			}

			TextView titleView;
			TextView infoView;
			TextView goView;

			titleView = (TextView) this.rootView
					.findViewById(R.id.fg_result_confirm_title);
			infoView = (TextView) this.rootView
					.findViewById(R.id.fg_result_confirm_subtitle);
			goView = (TextView) this.rootView
					.findViewById(R.id.fg_result_confirm_go);

			titleView.setText(finishTitle);
			infoView.setText(finishInfo);
			goView.setText(buttonText);

			goView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (checkMode) {

						openCompleteConfirm();
					} else {

						openFeeConfirm();
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Runs on every full status reply. It resets the title to "▾", so a refresh always collapses
	 * the list, and it rebinds the rows and listeners from the current otherWorkers. It also
	 * assigns otherCountView, which toggleOtherWorkers needs.
	 */
	private void updateOtherWorkerViews() {

		int count;

		count = this.otherWorkers == null ? 0 : this.otherWorkers.length();

		LinearLayout otherLayout;
		otherLayout = (LinearLayout) this.rootView
				.findViewById(R.id.fg_result_query_result_others);

		if (count > 0) {

			otherLayout.setVisibility(View.VISIBLE);
		} else {

			otherLayout.setVisibility(View.GONE);
		}

		this.otherCountView = (TextView) this.rootView
				.findViewById(R.id.fg_result_query_result_others_count);
		otherCountView.setText("另外" + count + "位师傅 ▾");
		otherCountView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				toggleOtherWorkers();
			}
		});

		this.otherWorker1Layout = (LinearLayout) this.rootView
				.findViewById(R.id.fg_result_query_result_others_1);

		TextView otherWorker1View;
		otherWorker1View = (TextView) this.rootView
				.findViewById(R.id.fg_result_query_result_others_1_info);

		TextView otherWorker1ChooseButton;
		otherWorker1ChooseButton = (TextView) this.rootView
				.findViewById(R.id.fg_result_query_result_others_1_choose);

		this.otherWorker2Layout = (LinearLayout) this.rootView
				.findViewById(R.id.fg_result_query_result_others_2);

		TextView otherWorker2View;
		otherWorker2View = (TextView) this.rootView
				.findViewById(R.id.fg_result_query_result_others_2_info);

		TextView otherWorker2ChooseButton;
		otherWorker2ChooseButton = (TextView) this.rootView
				.findViewById(R.id.fg_result_query_result_others_2_choose);

		if (count > 0) {

			try {

				JSONObject item;
				item = this.otherWorkers.getJSONObject(0);

				// A missing key skips this row's text and listener, but the row can still be shown
				// with its earlier content.
				final int workerId = item.getInt("id");
				String name = item.getString("mask_name");
				String mobile = item.getString("mobile");
				String text = name + " " + AppUtils.maskMobile(mobile);

				otherWorker1View.setText(text);

				otherWorker1ChooseButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								rechooseWorker(workerId);
							}
						});
			} catch (Exception e) {

			}
		}

		if (count > 1) {

			try {

				JSONObject item;
				item = this.otherWorkers.getJSONObject(1);

				final int workerId = item.getInt("id");
				String name = item.getString("mask_name");
				String mobile = item.getString("mobile");

				String text;
				text = name + " " + AppUtils.maskMobile(mobile);

				otherWorker2View.setText(text);

				otherWorker2ChooseButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								rechooseWorker(workerId);
							}
						});
			} catch (Exception e) {

			}
		}

		this.updateOtherWorkersVisibility();
	}

	/**
	 * The first tick comes after 1000 ms and then every 1000 ms. The task runs on the Timer's own
	 * thread, so it only counts and sends a message, leaving all view work to timerHandler.
	 */
	private void startTimer() {

		this.timerRunning = true;
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {

			@Override
			public void run() {

				timerTicks++;

				Message message = new Message();
				message.what = 1;

				timerHandler.sendMessage(message);
			}
		}, 1000, 1000);
	}

	/**
	 * A cancelled Timer cannot be reused, and nothing here creates a new one, so once stopped the
	 * countdown stays off for this fragment.
	 */
	private void stopTimer() {

		this.timerRunning = false;

		if (this.timer != null) {

			this.timer.cancel();
		}
	}

	/**
	 * Flips the arrow between ▾ and ▴ and then recomputes row visibility; the count comes from the
	 * current otherWorkers.
	 */
	private void toggleOtherWorkers() {

		String title;
		title = this.otherCountView.getText().toString();

		int count;
		count = this.otherWorkers == null ? 0 : this.otherWorkers.length();

		if (title.indexOf("▾") > 0) {

			this.otherCountView.setText("另外" + count + "位师傅 ▴");
		} else {

			this.otherCountView.setText("另外" + count + "位师傅 ▾");
		}

		this.updateOtherWorkersVisibility();
	}

	/**
	 * The phone number argument is not used; only the off-hook and idle states matter.
	 */
	@Override
	public void onStateChanged(int state, String phone) {

		switch (state) {

			case TelephonyManager.CALL_STATE_IDLE :

				onHangup();
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK :

				callStartTime = System.currentTimeMillis();
				break;

			case TelephonyManager.CALL_STATE_RINGING :

				break;

		}
	}

	/**
	 * The central refresh: it stores every field the other methods read, stops the timer once the
	 * order leaves status 0, and, when the timer is off, draws the worker section, the action
	 * buttons and the other-worker list.
	 */
	private class QueryNeedStatusTask
			extends
				AsyncTask<Map<String, String>, Void, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {

			return new HttpRequester().postForm("/queryneedstatus", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// A reply that lands after the user left the screen has nothing to show.
			if (getActivity() == null) {

				return;
			}

			String body;
			body = AppUtils.parseResponse(getActivity(), result);

			if (body == null) {

				return;
			}

			int grAssigned;
			int grNeedId;

			workerMaskName = "";
			workerMobile = "";

			int viewMobileTime;

			viewMobileTime = 0;

			int status;

			status = 0;

			try {

				JSONObject jsonObj;
				jsonObj = new JSONObject(body);

				needInfo = jsonObj.getJSONObject("need");

				grAssigned = needInfo.getInt("gr_assigned");

				grNeedId = needInfo.getInt("gr_need_id");

				// When both values are positive, this screen closes and ResultGrActivity opens
				// with the same needId, token and timer flag, plus the seconds counted so far.
				if (grAssigned > 0 && grNeedId > 0) {

					stopTimer();

					getActivity().finish();

					Intent intent;
					intent = new Intent(getActivity(), ResultGrActivity.class);

					Bundle bundle;
					bundle = new Bundle();

					bundle.putString("needId", needId + "");
					bundle.putString("deviceToken", deviceToken);
					bundle.putString("timerRunable", timerRunnable);
					bundle.putInt("timerRunInitSeconds", timerTicks);

					intent.putExtras(bundle);

					startActivity(intent);

					return;
				}

				// Keys are read in sequence. The first missing one throws to the outer catch,
				// leaving that field and the ones after it with their values from the previous
				// reply; refreshOrderViews runs only if all order fields were read.
				orderStatus = needInfo.getInt("status");
				serviceName = needInfo.getString("service_name");
				appointedTimeText = needInfo
						.getString("remark_appointed_time");
				address = needInfo.getString("address");
				submitTime = needInfo.getLong("submit_time");

				havePaidAmount = needInfo.getInt("have_paid_amount");
				wantPayAmount = needInfo.getInt("want_pay_amount");

				refreshOrderViews();

				workerAccountInfo = jsonObj.has("workerAccount")
						? jsonObj.getJSONObject("workerAccount")
						: null;

				if (workerAccountInfo != null) {

					workerMaskName = workerAccountInfo.getString("mask_name");
					workerMobile = workerAccountInfo.getString("mobile");
				}

				completeConfirmTimeDown = jsonObj
						.getInt("complete_confirm_timedown");
				feeCustomerCancelNeed = jsonObj
						.getInt("fee_customer_cancel_need");
				cancelFreeTimeDownSeconds = jsonObj
						.getInt("cancel_free_timedown_seconds");

				// Without a current dispatch workerBusinessNow is null, and viewMobileTime keeps
				// its default.
				workerBusinessNow = jsonObj.optJSONObject("workerBusinesNow");

				// "workerOther" is required; if it is missing, otherWorkers and
				// workerBusinessNow-derived values keep their previous state.
				otherWorkers = jsonObj.getJSONArray("workerOther");

				if (workerBusinessNow != null) {

					viewMobileTime = workerBusinessNow.getInt("view_mobile_time");

					try {

						// A dispatch without "status" keeps 0, which is drawn as still assigned.
						status = workerBusinessNow.getInt("status");
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e) {

			}

			// 订单状态不为0时停止计时
			if (orderStatus != 0) {

				// The dialog appears only on the change seen while the timer is running. For
				// example, status 1 with the timer on shows the dialog once, then stops the timer,
				// and later replies draw the full section.
				if (timer != null) {

					if (timerRunning) {

						// 计时中且状态大于0时提示师傅信息
						if (orderStatus > 0) {

							showAssignedWorkerDialog();
						}
					}

					stopTimer();
				}
			}

			// While polling is active, only the order summary above changes.
			if (timerRunning) {

				return;
			}

			View queryResultView;
			queryResultView = rootView
					.findViewById(R.id.fg_result_query_result);
			queryResultView.setVisibility(View.VISIBLE);

			TextView workerNameView;
			TextView workerMobileView;
			ImageView workerMobileCallView;
			LinearLayout workerMobileLayout;

			workerNameView = (TextView) rootView
					.findViewById(R.id.fg_result_worker_name);
			workerMobileView = (TextView) rootView
					.findViewById(R.id.fg_result_worker_mobile);
			workerMobileCallView = (ImageView) rootView
					.findViewById(R.id.fg_result_worker_mobile_call);
			workerMobileLayout = (LinearLayout) rootView
					.findViewById(R.id.fg_result_mobile_layout);

			anotherWorkerButton = (TextView) rootView
					.findViewById(R.id.fg_result_another);
			anotherWorkerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					requestAnotherWorker();
				}
			});

			if (workerAccountInfo != null) {

				String name;

				int visibilieState;

				visibilieState = View.VISIBLE;

				// A positive viewMobileTime shows the accepted text and the confirm bar.
				if (workerBusinessNow != null && viewMobileTime > 0) {

					name = workerMaskName + "师傅已接单";

					showConfirmStatus();
				} else {

					// Dispatch status 0 means assigned. Any other value means the worker declined,
					// which hides the number, the call icon and the another-worker button.
					if (status == 0) {

						name = "已分派给" + workerMaskName + "师傅";
					} else {

						name = workerMaskName + "师傅放弃接单";

						visibilieState = View.GONE;
					}

					// 隐藏确认栏
					hideConfirmLayout();
				}

				workerNameView.setText(name);

				workerMobileView.setText(workerMobile);
				// The number is stored as a tag so the listener dials whatever the latest reply
				// set.
				workerMobileLayout.setTag(workerMobile);

				workerMobileLayout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								callPhone(v.getTag().toString());
							}
						});

				workerMobileView.setVisibility(visibilieState);
				workerMobileCallView.setVisibility(visibilieState);

				anotherWorkerButton.setVisibility(visibilieState);

				// Only a cancelled order shows submit-again, which closes the activity. The
				// evaluate button is hidden in both cases.
				if (orderStatus >= 0) {

					evaluateButton.setVisibility(View.GONE);
					submitAgainButton.setVisibility(View.GONE);
				} else {

					evaluateButton.setVisibility(View.GONE);
					submitAgainButton.setVisibility(View.VISIBLE);
				}
			} else {

				workerNameView.setText("师傅未接单");
				workerMobileView.setVisibility(View.GONE);
				workerMobileCallView.setVisibility(View.GONE);

				anotherWorkerButton.setVisibility(View.GONE);

				evaluateButton.setVisibility(View.GONE);

				if (orderStatus >= 0) {

					submitAgainButton.setVisibility(View.GONE);
				} else {

					submitAgainButton.setVisibility(View.VISIBLE);
				}
			}

			ResultActivity ra;
			ra = (ResultActivity) getActivity();

			// The host must be ResultActivity, because the cast throws otherwise.
			ra.setRightText(orderStatus < 0 ? "订单已取消" : "取消订单");

			updateOtherWorkerViews();
		}
	}

	/**
	 * Fire-and-forget: the server reply is received but not read.
	 */
	private class NewsStatusTask
			extends
				AsyncTask<Map<String, String>, Void, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {

			return new HttpRequester().postForm("/sf/changeNewsStatus",
					params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Only a code-1 reply goes on to the dialog step. A null or unparsable result shows
	 * parseResponse's failure toast. Any reply makes the cancel button usable again.
	 */
	private class CancelOrderTask
			extends
				AsyncTask<Map<String, String>, Void, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {

			return new HttpRequester().postForm("/cancelorder", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (getActivity() == null) {

				return;
			}

			// The button is re-enabled for any reply, before the code check, so a failed or
			// refused cancel can be retried.
			cancelButton.setEnabled(true);

			try {

				JSONObject jsonObj;
				jsonObj = new JSONObject(result);

				int code;
				code = jsonObj.getInt("code");

				if (code != 1) {

					return;
				}

				showCancelConfirmDialog(result);
			} catch (Exception e) {

				AppUtils.parseResponse(getActivity(), result);
			}
		}
	}

	/**
	 * Sends the needId from the intent with toStatus 1; it is triggered only by a call that lasted
	 * more than 90 seconds.
	 */
	private void updateNewsStatus() {

		Map<String, String> params;
		params = new HashMap<String, String>();

		params.put("needId", this.needId);

		params.put("toStatus", "1");

		new NewsStatusTask().execute(params);
	}
}
