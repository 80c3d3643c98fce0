/*
 * Shows the live status of one service order, whose needId comes from the host activity's intent
 * extras, by polling the server and drawing the order, the assigned worker and up to two backup
 * workers. A one-second timer posts what=1 messages to a handler that redraws the elapsed time and
 * starts a QueryNeedStatusTask on even seconds; onStart also queries once. Each reply refreshes
 * shared fields such as need, workerAccount and otherWorkers, stops the elapsed timer once the
 * status is nonzero, and draws the result panel only while that timer is not running. When a
 * worker has been assigned but has not yet viewed the mobile, a second timer counts down the
 * accept window with what=2 messages and asks for another worker at zero. Cancelling takes two
 * server exchanges, and a call listener marks news status after calls longer than 90 seconds.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.activity.EvaluateGrActivity;
import com.zenrenor.zhaoshifu.activity.NoticeActivity;
import com.zenrenor.zhaoshifu.activity.ResultGrActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.BackupHttpRequester;
import com.zenrenor.zhaoshifu.util.UrlCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallStateCallback so that the PhoneCallListener started in onCreateView reports call
 * state changes to onStateChanged.
 */
public class FgResultGr extends Fragment implements PhoneCallListener.CallStateCallback {

	/**
	 * Both flags hold "" when their extra is absent, so the equals checks in onCreateView never
	 * see null.
	 */
	private String pushNoticeClick;
	private String timerRunable;
	private View rootView;
	private Timer timer;
	private TextView timerView;
	private Handler handler;
	/**
	 * Starts from the timerRunInitSeconds extra and is incremented on the Timer's own thread once
	 * per second; the handler reads it to format the display.
	 */
	private int timerSeconds = 0;

	private TextView serviceNameView;
	private TextView appointedTimeView;
	private TextView addressView;
	private TextView orderMoneyView;
	private TextView submitTimeView;

	/**
	 * True from openTimer until closeTimer; while it is true, query replies update data and order
	 * info but return before drawing the worker panel.
	 */
	private boolean timerRunning;

	/**
	 * needId is sent as the "needId" parameter of every request; deviceToken becomes "" when the
	 * extra is missing.
	 */
	private String needId, deviceToken;
	// 订单信息
	private String serviceName, appointedTime, address;
	/**
	 * Seconds since the epoch, as the server sends it; refreshOrderInfo multiplies it by 1000
	 * before formatting.
	 */
	private long submitTime;
	// 报价
	private int havePaidAmount, wantPayAmount;
	// 工人信息
	private String workerName, workerMobile;
	private int workerId;

	private Button submitAgainButton;
	private Button evaluateButton;
	private TextView otherCountView;
	private LinearLayout otherWorker1Layout;
	private LinearLayout otherWorker2Layout;
	private TextView anotherView;
	private RelativeLayout workerCardLayout;
	private WebView workerCardWebView;
	private LinearLayout workerCardEvaluateLayout, workerCardCallLayout, workerCardAnotherLayout;
	private Timer acceptWaitingTimer;
	/**
	 * Decremented on the countdown Timer's thread and can go to zero or below, which
	 * showAcceptCountdown treats as the end of the window.
	 */
	private int acceptWaitingSeconds; // 剩余未接单秒数

	private TextView acceptTimerView, acceptResultView;

	// 通话
	private PhoneCallListener callStateListener;
	/**
	 * Stays 0 until the first off-hook state, so a hang-up before any call does nothing in
	 * onHangup.
	 */
	private long callStartTime; // 保存接听电话开始时间

	/**
	 * Latest "need" object from a query reply; evaluateWorker, requestAnotherWorker and
	 * cancelOrder read it, and it stays null until the first reply parses.
	 */
	private JSONObject need;
	/**
	 * Null whenever the reply has no "workerAccount" key, which selects the "no worker" branch of
	 * the drawing code.
	 */
	private JSONObject workerAccount;
	private JSONObject workerBusinessNow;
	/**
	 * Backup worker candidates; addOtherCountEvents draws up to two of them, and
	 * requestAnotherWorker refuses once two or more are present.
	 */
	private JSONArray otherWorkers;
	private int completeConfirmTimedown; // 订单完成确认倒计时
	private int feeCustomerCancelNeed; // 订单取消要扣费（为0不扣费）
	private int cancelFreeTimedownSeconds; // 订单可免费取消时间
	/**
	 * Full length of the accept window from the last reply, from which openAcceptWaitingTimer
	 * subtracts the time already elapsed.
	 */
	private int assignAcceptWaitingSeconds; // 未接单时间

	/**
	 * Inflates the layout, reads the order id and flags from the activity's intent extras, wires
	 * the button listeners, and starts the elapsed timer unless the screen was opened from a push
	 * notice or with timerRunable "no". It also begins listening for call states. The result panel
	 * stays unfilled until the first query reply arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 取得layout并将其转为view
		rootView = inflater.inflate(com.zenrenor.zhaoshifu.R.layout.fg_result_gr, container, false);

		// 计时器文本
		timerView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_timer);

		// 绑定数据
		Bundle bundle = getActivity().getIntent().getExtras();
		// May be null when the extra is missing; the handler checks it before querying.
		needId = bundle.getString("needId");
		deviceToken = bundle.getString("deviceToken") == null ? "" : bundle.getString("deviceToken");
		pushNoticeClick = bundle.getString("pushNoticeClick") == null ? "" : bundle.getString("pushNoticeClick");
		timerRunable = bundle.getString("timerRunable") != null ? bundle.getString("timerRunable") : "";
		// Bundle.getInt returns 0 for a missing key, so the display then starts from 0′ 00″.
		timerSeconds = bundle.getInt("timerRunInitSeconds");

		serviceNameView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_service_name);
		appointedTimeView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_appointed_time);
		addressView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_address);
		orderMoneyView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_order_money);
		submitTimeView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_submit_time);
		// 取消订单按钮
		cancelView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_order_result_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClick(v);
			}
		});
		// 重呼按钮
		submitAgainButton = (Button) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_submit_again);
		// Finishing the activity returns to the previous screen; this button is shown only when
		// the order status is negative.
		submitAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// 评价按钮
		evaluateButton = (Button) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_evaluate);
		evaluateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluateWorker();
			}
		});
		// 计时器消息处理
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Both TimerTasks run on background threads and post here. The Handler is created
				// in onCreateView on the main thread, so all view updates in these cases happen on
				// that thread.
				switch (msg.what) {
				case 1:// 更新界面
					// For example, timerSeconds 125 is shown as "2′ 05″"; seconds under 10 get a
					// leading zero.
					timerView.setText((timerSeconds / 60)
							+ "′ "
							+ (timerSeconds % 60 < 10 ? "0" + timerSeconds % 60 : timerSeconds % 60) + "″");
					// 每隔一段时间查询状态是否改变
					if (timerSeconds % 2 == 0) {
						// On even seconds a status query starts, so polling runs every two seconds
						// while this timer is on.
						if (needId != null) {
							queryNeedStates();
						}
					}
					// After 300 seconds the elapsed timer stops. At tick 301 closeTimer runs,
					// timerRunning becomes false, and the next query reply can draw the result
					// panel.
					int maxTimerRunSeconds = 5 * 60;
					if (timerSeconds > maxTimerRunSeconds) {
						if (timer != null) {
							closeTimer();
						}
					}
					break;
				case 2:
					showAcceptCountdown();
					break;
				default:
					break;
				}
			}
		};
		timerRunning = false;

		// With either flag set, openTimer is skipped, so timerRunning stays false and the first
		// reply from onStart draws the result panel at once.
		if (pushNoticeClick.equals("yes") || timerRunable.equals("no")) {
			cancelView.setVisibility(View.INVISIBLE);
			timerView.setVisibility(View.INVISIBLE);
		} else {
			openTimer();
		}

		// 监听通话
		callStateListener = new PhoneCallListener(getActivity());
		callStateListener.setCallback(this);
		callStateListener.startListening();

		// 工人名片
		workerCardLayout = (RelativeLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_gr_worker_card);
		// The card's WebView is loaded by showWorkerCard and the whole card hidden by
		// hideWorkerCard.
		workerCardWebView = (WebView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_gr_worker_card_webview);
		workerCardEvaluateLayout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_gr_worker_card_evaluate);
		workerCardEvaluateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWorkerEvaluateClick();
			}
		});
		workerCardCallLayout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_gr_worker_card_call);
		workerCardCallLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallClick();
			}
		});
		workerCardAnotherLayout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_gr_worker_card_another);
		workerCardAnotherLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAnotherWorkerClick();
			}
		});

		// 未接单
		acceptTimerView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_worker_accept_timer);
		acceptResultView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_worker_accept_result);

		return rootView;
	}

	/**
	 * Rebuilds the backup-worker block from otherWorkers. It hides the block when the list is
	 * empty, resets the header to its collapsed "▾" form with the count, and binds the first two
	 * entries to their rows and choose buttons. Each drawn query reply calls it, so the list
	 * collapses again on every refresh. A malformed entry is skipped, and its row keeps its
	 * earlier text and listener.
	 */
	private void addOtherCountEvents() {
		int count = otherWorkers == null ? 0 : otherWorkers.length();
		LinearLayout others = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others);
		if (count > 0) {
			others.setVisibility(View.VISIBLE);
		} else {
			others.setVisibility(View.GONE);
		}
		this.otherCountView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_count);
		// The arrow in this text is the only record of collapsed or expanded state;
		// refreshOtherWorkersVisibility and toggleOtherWorkers both read it back.
		this.otherCountView.setText("另外" + count + "位师傅 ▾");
		this.otherCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOtherWorkers();
			}
		});
		this.otherWorker1Layout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_1);
		TextView worker1Info = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_1_info);
		TextView worker1Choose = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_1_choose);
		this.otherWorker2Layout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_2);
		TextView worker2Info = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_2_info);
		TextView worker2Choose = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result_others_2_choose);
		if (count > 0) {
			try {
				JSONObject worker = otherWorkers.getJSONObject(0);
				// Captured as final so that each row's listener keeps its own account id.
				final int workerAccountId = worker.getInt("id");
				worker1Info.setText(worker.getString("mask_name") + " " + AppUtils.maskMobile(worker.getString("mobile")));
				worker1Choose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackupWorkerClick(workerAccountId);
					}
				});
			} catch (Exception e) {
			}
		}
		// Only two rows exist in the layout, so entries past index 1 are never shown.
		if (count > 1) {
			try {
				JSONObject worker = otherWorkers.getJSONObject(1);
				final int workerAccountId = worker.getInt("id");
				worker2Info.setText(worker.getString("mask_name") + " " + AppUtils.maskMobile(worker.getString("mobile")));
				worker2Choose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackupWorkerClick(workerAccountId);
					}
				});
			} catch (Exception e) {
			}
		}
		refreshOtherWorkersVisibility();
	}

	// 列表收起（标题带▾）或没有其他师傅时隐藏，否则按人数显示
	private void refreshOtherWorkersVisibility() {
		String buttonTitle = this.otherCountView.getText().toString();
		int count = otherWorkers == null ? 0 : otherWorkers.length();
		// The arrow sits at the end of the title, never at index 0, so > 0 detects it. When the
		// list is expanded, a count of 2 shows both rows and returns early, while a count of 1
		// shows row 1 and falls through to hide row 2.
		if (buttonTitle.indexOf("▾") > 0 || count <= 0) {
			this.otherWorker1Layout.setVisibility(View.GONE);
		} else {
			if (count != 1) {
				this.otherWorker1Layout.setVisibility(View.VISIBLE);
				this.otherWorker2Layout.setVisibility(View.VISIBLE);
				return;
			}
			this.otherWorker1Layout.setVisibility(View.VISIBLE);
		}
		this.otherWorker2Layout.setVisibility(View.GONE);
	}

	private void toggleOtherWorkers() {
		// Flips the arrow and reapplies visibility; for example "另外2位师傅 ▾" becomes "另外2位师傅 ▴" and
		// both rows appear.
		String buttonTitle = this.otherCountView.getText().toString();
		int count = otherWorkers == null ? 0 : otherWorkers.length();
		if (buttonTitle.indexOf("▾") > 0) {
			this.otherCountView.setText("另外" + count + "位师傅 ▴");
		} else {
			this.otherCountView.setText("另外" + count + "位师傅 ▾");
		}
		refreshOtherWorkersVisibility();
	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again; openTimer always creates a fresh one.
	 */
	private void closeTimer() {
		timerRunning = false;
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Besides stopping ticks, this blanks both countdown texts so no stale remaining time stays on
	 * screen.
	 */
	private void closeAcceptWaitingTimer() {
		if (acceptWaitingTimer != null) {
			acceptWaitingTimer.cancel();
		}
		acceptTimerView.setText("");
		acceptResultView.setText("");
	}

	/**
	 * Opens the evaluation screen with this order's id, accepted worker and any existing score and
	 * comment. A missing key throws and stops the puts, so the extras put before it are still
	 * passed: with "evaluate_score" missing, need_id and worker_id are sent but score and comment
	 * are not.
	 */
	private void evaluateWorker() {
		if (need == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), EvaluateGrActivity.class);
		Bundle bundle = new Bundle();
		try {
			bundle.putInt("need_id", need.getInt("id"));
			bundle.putInt("worker_id", need.getInt("accepted_worker_id"));
			bundle.putInt("score", need.getInt("evaluate_score"));
			bundle.putString("comment", need.getString("evaluate_comment"));
		} catch (Exception e) {
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs once per countdown tick on the handler thread. For example, 80 seconds is shown as
	 * "1:20". When the count reaches zero it stops the countdown, shows a toast and asks for
	 * another worker.
	 */
	private void showAcceptCountdown() {
		this.acceptTimerView.setText((this.acceptWaitingSeconds / 60)
				+ ":"
				+ (this.acceptWaitingSeconds % 60 < 10 ? "0" + this.acceptWaitingSeconds % 60 : this.acceptWaitingSeconds % 60));
		this.acceptResultView.setText("内未接单另派");
		if (this.acceptWaitingSeconds <= 0) {
			this.closeAcceptWaitingTimer();
			Toast.makeText(this.getActivity(), "正在另派...", Toast.LENGTH_SHORT).show();
			this.requestAnotherWorker();
		}
		// This runs on every tick, so while the countdown is on the status is polled once a
		// second, in addition to the elapsed timer's polling.
		queryNeedStates();
	}

	private void showWorkerCard(int workerId) {
		this.workerCardLayout.setVisibility(View.VISIBLE);
		// The worker id is URL-encoded into the query string before the API URL is built.
		String url = AppUtils.buildApiUrl("/sfapp/interfaceview/workercard?wid=" + UrlCodec.encode("" + workerId),
				"service.example");
		workerCardWebView.loadUrl(url);
	}

	private void hideWorkerCard() {
		this.workerCardLayout.setVisibility(View.GONE);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call; null or
	 * blank numbers are ignored.
	 */
	private void callPhone(String phoneNum) {
		if (phoneNum != null && phoneNum.trim().length() != 0) {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
		}
	}

	/**
	 * Posts needId to /queryneedstatus off the main thread, then parses and draws the reply in
	 * onPostExecute on the main thread.
	 */
	private class QueryNeedStatusTask extends AsyncTask<Map<String, String>, Void, String> {
		@Override
		protected String doInBackground(Map<String, String>[] params) {
			BackupHttpRequester requester = new BackupHttpRequester();
			String url = "/queryneedstatus";
			return requester.postForm(url, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply that lands after the user left the screen has nothing to show.
			if (getActivity() == null) {
				return;
			}
			String data = AppUtils.parseResponse(getActivity(), result);
			// parseResponse returns the payload or null, and null ends the update with all fields
			// unchanged.
			if (data == null) {
				return;
			}
			// Worker fields are reset before parsing, so a reply without workerAccount leaves the
			// name and mobile empty and the id at 0.
			workerName = "";
			workerMobile = "";
			workerId = 0;
			int viewMobileTime = 0;
			int status = 0;
			// A JSONException stops parsing partway. Fields set before the failing key keep their
			// new values, later ones keep the previous reply's values, and drawing still goes on
			// below.
			try {
				JSONObject json = new JSONObject(data);
				need = json.getJSONObject("need");
				needStatus = need.getInt("status");
				serviceName = need.getString("service_name");
				appointedTime = need.getString("remark_appointed_time");
				address = need.getString("address");
				submitTime = need.getLong("submit_time");
				havePaidAmount = need.getInt("have_paid_amount");
				wantPayAmount = need.getInt("want_pay_amount");
				refreshOrderInfo();
				workerAccount = json.has("workerAccount") ? json.getJSONObject("workerAccount") : null;
				if (workerAccount != null) {
					workerName = workerAccount.getString("mask_name");
					workerMobile = workerAccount.getString("mobile");
					workerId = workerAccount.getInt("id");
				}
				completeConfirmTimedown = json.getInt("complete_confirm_timedown");
				feeCustomerCancelNeed = json.getInt("fee_customer_cancel_need");
				cancelFreeTimedownSeconds = json.getInt("cancel_free_timedown_seconds");
				assignAcceptWaitingSeconds = json.getInt("need_assign_accept_waiting_seconds");
				// optJSONObject returns null when the key is absent, unlike the getters above, so
				// a missing worker business object does not abort parsing.
				workerBusinessNow = json.optJSONObject("workerBusinesNow");
				otherWorkers = json.getJSONArray("workerOther");
				if (workerBusinessNow != null) {
					viewMobileTime = workerBusinessNow.getInt("view_mobile_time");
					// A missing status inside the business object counts as 0, which the drawing
					// code below treats as still waiting for acceptance.
					try {
						status = workerBusinessNow.getInt("status");
					} catch (JSONException e) {
						status = 0;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any nonzero status, negative or positive, stops the elapsed timer, so polling then
			// continues only through onStart and the accept countdown.
			if (needStatus != 0) {
				if (timer != null) {
					closeTimer();
				}
			}
			if (timerRunning) {
				return;
			}
			rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_query_result).setVisibility(View.VISIBLE);
			TextView worker_name = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_worker_name);
			TextView worker_mobile = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_worker_mobile);
			ImageView worker_mobile_call = (ImageView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_worker_mobile_call);
			LinearLayout worker_mobile_layout = (LinearLayout) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_mobile_layout);
			anotherView = (TextView) rootView.findViewById(com.zenrenor.zhaoshifu.R.id.fg_result_another);
			anotherView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestAnotherWorker();
				}
			});
			// Three cases apply when a worker exists. If view_mobile_time is positive, the worker
			// has accepted: the card shows, the countdown stops, and evaluate and call become
			// visible. If the business status is 0, the worker is assigned and the countdown
			// starts. Any other status means the worker gave up and the card is hidden.
			int visibility = View.GONE;
			if (workerAccount != null) {
				if (workerBusinessNow != null && viewMobileTime > 0) {
					worker_name.setText(workerName + "师傅已接单");
					showWorkerCard(workerId);
					closeAcceptWaitingTimer();
					visibility = View.VISIBLE;
				} else {
					if (status == 0) {
						worker_name.setText("已分派给" + workerName + "师傅");
						showWorkerCard(workerId);
						// openAcceptWaitingTimer cancels any earlier countdown, so each reply in
						// this state replaces the countdown with one recomputed from create_time
						// instead of adding another timer.
						openAcceptWaitingTimer(workerBusinessNow);
						visibility = View.GONE;
					} else {
						worker_name.setText(workerName + "师傅放弃接单");
						hideWorkerCard();
						closeAcceptWaitingTimer();
						visibility = View.GONE;
					}
				}
				worker_mobile.setText(workerMobile);
				// The tag carries this reply's mobile, so the listener dials the number current
				// when the view was drawn.
				worker_mobile_layout.setTag(workerMobile);
				worker_mobile_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callPhone(v.getTag().toString());
					}
				});
				evaluateButton.setVisibility(visibility);
				workerCardCallLayout.setVisibility(visibility);
				// A negative status means the order was cancelled, so re-submit is offered and
				// evaluate is hidden even when a worker had accepted.
				if (needStatus < 0) {
					submitAgainButton.setVisibility(View.VISIBLE);
					evaluateButton.setVisibility(View.GONE);
				} else {
					submitAgainButton.setVisibility(View.GONE);
				}
			} else {
				worker_name.setText("师傅未接单");
				worker_mobile.setVisibility(View.GONE);
				worker_mobile_call.setVisibility(View.GONE);
				anotherView.setVisibility(View.GONE);
				evaluateButton.setVisibility(View.GONE);
				if (needStatus < 0) {
					submitAgainButton.setVisibility(View.VISIBLE);
				} else {
					submitAgainButton.setVisibility(View.GONE);
				}
			}

			((ResultGrActivity) getActivity()).setRightText(needStatus < 0 ? "订单已取消" : "取消订单");
			addOtherCountEvents();
		}
	}

	/**
	 * Refuses when the need id is missing or 0, when the status is negative, or when otherWorkers
	 * already holds two or more entries; with a length of 2, only the "最多只能换2次" toast appears.
	 * Otherwise it posts to /anotherWorker, and a reply containing "id" triggers a fresh status
	 * query.
	 */
	private void requestAnotherWorker() {
		int id = 0;
		int status;
		try {
			// If need is still null, getInt throws a NullPointerException that this catch absorbs,
			// so id stays 0 and the "数据出错" toast is shown.
			id = need.getInt("id");
			status = need.getInt("status");
		} catch (Exception e) {
			status = 0;
		}
		if (id == 0) {
			Toast.makeText(getActivity(), "数据出错", Toast.LENGTH_SHORT).show();
			return;
		}
		if (status < 0) {
			Toast.makeText(getActivity(), "订单已取消", Toast.LENGTH_SHORT).show();
			return;
		}
		if (otherWorkers != null && otherWorkers.length() > 1) {
			Toast.makeText(getActivity(), "最多只能换2次", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("needId", "" + id);
		new AsyncTask<Map<String, String>, Void, String>() {
			@Override
			protected String doInBackground(Map<String, String>[] params) {
				BackupHttpRequester requester = new BackupHttpRequester();
				String url = "/anotherWorker";
				return requester.postForm(url, params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (getActivity() == null) {
					return;
				}
				String data = AppUtils.parseResponse(getActivity(), result);
				if (data == null) {
					return;
				}
				try {
					// A reply without "id", or one that is not a JSON object, means no replacement
					// was found, and both paths show the same toast.
					if (!new JSONObject(data).has("id")) {
						Toast.makeText(getActivity(), "没有合适的师傅可换", Toast.LENGTH_SHORT).show();
						return;
					}
					queryNeedStates();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "没有合适的师傅可换", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(requestParams);
	}

	/**
	 * Posts the order id and the chosen backup account to /rechooseWorker. A successful reply
	 * flips the list arrow, which collapses a list the user had expanded to choose, and then
	 * refreshes the status.
	 */
	private void onBackupWorkerClick(int workerAccountId) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("needId", "" + this.needId);
		requestParams.put("workerAccountId", "" + workerAccountId);
		new AsyncTask<Map<String, String>, Void, String>() {
			@Override
			protected String doInBackground(Map<String, String>[] params) {
				BackupHttpRequester requester = new BackupHttpRequester();
				String url = "/rechooseWorker";
				return requester.postForm(url, params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (getActivity() == null) {
					return;
				}
				String data = AppUtils.parseResponse(getActivity(), result);
				if (data == null) {
					return;
				}
				toggleOtherWorkers();
				queryNeedStates();
			}
		}.execute(requestParams);
	}

	/**
	 * Each call starts its own task, so overlapping replies are applied in the order they arrive.
	 */
	private void queryNeedStates() {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("needId", this.needId);
		new QueryNeedStatusTask().execute(requestParams);
	}

	private void onAnotherWorkerClick() {
		requestAnotherWorker();
	}

	private void onCallClick() {
		callPhone(workerMobile);
	}

	public void onCancelClick(View v) {
		cancelOrder();
	}

	/**
	 * Opens NoticeActivity on the current worker's evaluation page; workerId is 0 before any reply
	 * names a worker.
	 */
	private void onWorkerEvaluateClick() {
		String url = AppUtils.buildApiUrl("/sfapp/interfaceview/workerevaluate?wid=" + UrlCodec.encode("" + workerId),
				"service.example");
		Intent intent = new Intent(getActivity(), NoticeActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * This is the first of two cancel steps. It is sent without cancelConfirm, and the reply
	 * decides, in showCancelConfirmDialog, whether a confirmation dialog is needed. Cancelled orders
	 * (status < 0) or missing data do nothing.
	 */
	private void cancelOrder() {
		if (need == null || needStatus < 0) {
			return;
		}
		Toast.makeText(getActivity(), "正在取消...", Toast.LENGTH_SHORT).show();
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("needId", needId);
		// deviceToken is "" when the extra was absent, so the request always carries the key.
		requestParams.put("device_token", deviceToken);
		new CancelOrderTask().execute(requestParams);
	}

	/**
	 * Called only from onHangup after a long call; it asks the server to set the news status of
	 * this order to 1.
	 */
	private void changeNewsStatus() {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("needId", needId);
		requestParams.put("toStatus", "1");
		new ChangeNewsStatusTask().execute(requestParams);
	}

	/**
	 * Fire-and-forget: the reply is received but nothing is done with it.
	 */
	private class ChangeNewsStatusTask extends AsyncTask<Map<String, String>, Void, String> {
		@Override
		protected String doInBackground(Map<String, String>[] params) {
			BackupHttpRequester requester = new BackupHttpRequester();
			String url = "/sf/changeNewsStatus";
			return requester.postForm(url, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Used by both cancel steps; the presence of "cancelConfirm" in the parameters is the only
	 * difference between them.
	 */
	private class CancelOrderTask extends AsyncTask<Map<String, String>, Void, String> {
		@Override
		protected String doInBackground(Map<String, String>[] params) {
			BackupHttpRequester requester = new BackupHttpRequester();
			String url = "/cancelorder";
			return requester.postForm(url, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			// Re-enables the cancel view that the confirm dialog's positive button disabled while
			// the second request ran.
			cancelView.setEnabled(true);
			try {
				JSONObject resultData = new JSONObject(result);
				int code = resultData.getInt("code");
				// Only code 1 is handled. Other codes produce no feedback, and null or unparseable
				// results show parseResponse's failure toast.
				if (code == 1) {
					showCancelConfirmDialog(result);
				}
			} catch (Exception e) {
				AppUtils.parseResponse(getActivity(), result);
			}
		}
	}

	/**
	 * If the reply's code is 1 and its payload has "message", a dialog offers to confirm, which
	 * sends a second request with cancelConfirm=1, or to call the worker. Without a message the
	 * cancellation is taken as done: both timers stop and the status is queried again. For
	 * example, a code-1 reply to the second step without a message lands in the else branch and
	 * redraws the cancelled state.
	 */
	private void showCancelConfirmDialog(String data) {
		String message = "";
		String phoneNum = "";
		try {
			JSONObject resultData = new JSONObject(data);
			int code = resultData.getInt("code");
			if (code == 1) {
				String resultObjStr = AppUtils.parseResponse(getActivity(), data);
				if (resultObjStr != null) {
					JSONObject resultObj = new JSONObject(resultObjStr);
					if (resultObj.has("message")) {
						message = resultObj.getString("message");
						// Both keys are read together. If "message" is present but "workerMobile"
						// is not, the catch clears phoneNum while message keeps its value, so the
						// dialog still appears and "联系师傅" passes "" to callPhone, which ignores
						// it.
						phoneNum = resultObj.getString("workerMobile");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			phoneNum = "";
		}
		if (message != null && message.length() != 0) {
			final String mobile = phoneNum;
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), com.zenrenor.zhaoshifu.R.style.AlertDialogCustom);
			builder.setTitle("确定取消吗？");
			builder.setMessage(message);
			builder.setPositiveButton("确定取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelView.setEnabled(false);
					dialog.dismiss();
					if (needId != null && deviceToken != null) {
						Toast.makeText(getActivity(), "正在取消...", Toast.LENGTH_SHORT).show();
						HashMap<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("needId", needId);
						requestParams.put("device_token", deviceToken);
						requestParams.put("cancelConfirm", "1");
						new CancelOrderTask().execute(requestParams);
					}
				}
			});
			builder.setNegativeButton("联系师傅", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callPhone(mobile);
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			if (timer != null) {
				closeTimer();
			}
			if (acceptWaitingTimer != null) {
				closeAcceptWaitingTimer();
			}
			queryNeedStates();
		}
	}

	/**
	 * The first tick comes after one second and then every second. Only onCreateView calls this,
	 * and each call creates a new Timer.
	 */
	private void openTimer() {
		timerRunning = true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerSeconds++;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 1000, 1000);
	}

	/**
	 * create_time is taken as seconds since the epoch. If the key is missing or workerBusiness is
	 * null, the exception is swallowed and the elapsed time stays 0.
	 */
	private void openAcceptWaitingTimer(JSONObject workerBusiness) {
		int elapsedSeconds = 0;
		try {
			int createTime = workerBusiness.getInt("create_time");
			elapsedSeconds = (int) (System.currentTimeMillis() / 1000 - createTime);
		} catch (Exception e) {
		}
		// For example, a waiting period of 180 with create_time 100 seconds ago leaves 80, shown
		// as "1:20". If create_time is missing or workerBusiness is null, elapsed stays 0 and the
		// full period is used.
		acceptWaitingSeconds = assignAcceptWaitingSeconds - elapsedSeconds;
		// It returns before the cancel below, so when no time remains any countdown already
		// running is left as it is.
		if (acceptWaitingSeconds <= 0) {
			return;
		}
		if (acceptWaitingTimer != null) {
			acceptWaitingTimer.cancel();
		}
		acceptWaitingTimer = new Timer();
		acceptWaitingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread; the message hands the redraw and zero check to the
				// handler.
				acceptWaitingSeconds--;
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}, 1000, 1000);
	}

	/**
	 * Latest need.status from a query reply. A negative value is treated as cancelled, and any
	 * nonzero value stops the elapsed timer.
	 */
	private int needStatus;

	/**
	 * Assigned in onCreateView; its click starts cancelOrder, and CancelOrderTask re-enables it
	 * after each reply.
	 */
	private TextView cancelView;

	/**
	 * Chooses what the price view shows. A positive paid amount shows "出价". Otherwise a positive
	 * wanted amount shows "愿出价", for example wantPay 50 becomes "愿出价\n￥50". Anything else hides
	 * the view and empties its text.
	 */
	private void refreshOrderInfo() {
		serviceNameView.setText(serviceName);
		appointedTimeView.setText(appointedTime);
		addressView.setText(address);
		// The multiplication converts seconds to milliseconds for formatTime; for example 1000
		// becomes 1000000.
		submitTimeView.setText(AppUtils.formatTime(submitTime * 1000) + "发单");
		if (havePaidAmount > 0) {
			orderMoneyView.setVisibility(View.VISIBLE);
			orderMoneyView.setText("出价\n￥" + havePaidAmount);
		} else {
			if (wantPayAmount <= 0) {
				orderMoneyView.setVisibility(View.GONE);
				orderMoneyView.setText("");
			} else {
				orderMoneyView.setVisibility(View.VISIBLE);
				orderMoneyView.setText("愿出价\n￥" + wantPayAmount);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the elapsed-time timer and the accept countdown so their ticks no longer post to
		// the handler after destruction.
		closeTimer();
		if (acceptWaitingTimer != null) {
			closeAcceptWaitingTimer();
		}
		// This pairs with startListening in onCreateView, so call states stop reaching this
		// fragment once it is destroyed.
		if (callStateListener != null) {
			callStateListener.stopListening();
		}
	}

	/**
	 * Queries each time the fragment starts, so returning from the dialer or evaluation screen
	 * refreshes the view, and the first draw does not wait for the timer's two-second poll.
	 */
	@Override
	public void onStart() {
		super.onStart();

		queryNeedStates();
	}

	@Override
	public void onStateChanged(int state, String number) {
		// Only IDLE and OFFHOOK matter here; RINGING and any other state are ignored.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			onHangup();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			onAnswered();
			break;
		default:
			break;
		}
	}

	// 挂断：通话超过90秒则更新消息状态
	private void onHangup() {
		// For example, an off-hook at time t followed by idle at t+120000 ms gives 120000 > 90000,
		// so changeNewsStatus runs. callStartTime is not cleared here, so any later idle event
		// measures from the same start.
		if (callStartTime > 0 && System.currentTimeMillis() - callStartTime > 90000) {
			changeNewsStatus();
		}
	}

	// 接听
	private void onAnswered() {
		// TelephonyManager reports OFFHOOK for dialing as well as answered calls, and each new
		// off-hook overwrites the stored start time.
		callStartTime = System.currentTimeMillis();
	}
}
