/*
 * Shows a customer the worker's completion submission for one assigned order and lets them accept
 * or reject it. onStart posts the need and assignment ids to fetch the confirmation record.
 * showConfirm then renders the order details, a status tip, the worker's contact and the submitted
 * photo from that JSON. Accept or reject goes through a confirmation dialog to submitConfirm,
 * which posts the chosen status and then reloads the record so the screen redraws from the
 * server's state. mNoButton and mYesButton are only assigned in showConfirm, so submitConfirm can
 * only run after a record has been rendered.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.EvaluateActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.BitmapCache;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FgCompleteConfirm extends Fragment {
	private View mRootView;
	private TextView mNoButton, mYesButton;
	/**
	 * Last photo obtained by showConfirm, from the cache or a download; the enlarged-photo dialog
	 * displays whatever this holds when it is opened.
	 */
	private Bitmap mPhotoBitmap;
	private Dialog mPhotoDialog;
	private ImageView mPhotoView;
	/**
	 * Read from the host activity's intent in onCreateView and sent as needId and assignId with
	 * every request.
	 */
	private int mNeedId;
	private int mAssignId;

	/**
	 * Builds the dialog's full-width, fit-centered image; tapping the enlarged photo dismisses
	 * mPhotoDialog, so this view is only used as that dialog's content.
	 */
	private ImageView createPhotoView(Bitmap photo) {
		ImageView pview = new ImageView(getActivity());
		pview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		pview.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		pview.setImageBitmap(photo);
		pview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPhotoDialog.dismiss();
			}
		});
		return pview;
	}

	/**
	 * Fetches the confirmation record; it runs on every onStart and after each successful submit,
	 * so the screen is re-rendered from current data each time.
	 */
	private void loadConfirm() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("needId", "" + mNeedId);
		params.put("assignId", "" + mAssignId);
		AsyncTask<Map<String, String>, Void, String> task = new AsyncTask<Map<String, String>, Void, String>() {

			@Override
			protected String doInBackground(Map<String, String>... params) {
				HttpRequester httpClient = new HttpRequester();
				return httpClient.postForm("/getNeedCompleteConfirm", params[0]);
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The fragment may have detached while the request ran; without this check
				// parseResponse and the view updates would get a null activity.
				if (getActivity() == null) return;
				// Only a non-null parsed payload is rendered; a null result leaves the screen as
				// it was.
				result = AppUtils.parseResponse(getActivity(), result);
				if (result != null) {
					showConfirm(result);
				}

			}
		};
		task.execute(params);
	}

	/**
	 * Sends the customer's decision as toStatus: -1 rejects and 1 accepts, matching how
	 * showConfirm reads complete_confirm_status (positive accepted, negative rejected, zero
	 * pending).
	 */
	private void submitConfirm(int confirmStatus) {
		// Both buttons stay disabled until the reply arrives, so a second tap cannot post the
		// decision twice.
		mNoButton.setEnabled(false);
		mYesButton.setEnabled(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("needId", "" + mNeedId);
		params.put("assignId", "" + mAssignId);
		params.put("toStatus", "" + confirmStatus);

		AsyncTask<Map<String, String>, Void, String> task = new AsyncTask<Map<String, String>, Void, String>() {

			@Override
			protected String doInBackground(Map<String, String>... params) {
				HttpRequester httpClient = new HttpRequester();
				return httpClient.postForm("/needCompleteConfirmByCustomer", params[0]);
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (getActivity() == null) return;
				// Re-enabled whether or not the request succeeded, so a failed submit can be
				// retried.
				mNoButton.setEnabled(true);
				mYesButton.setEnabled(true);
				result = AppUtils.parseResponse(getActivity(), result);
				if (result != null) {
					// Reloading lets the server's new status hide the buttons and replace the tip.
					loadConfirm();
				}
			}
		};
		task.execute(params);
	}

	/**
	 * Any missing key or wrong type throws inside the try, is printed, and stops rendering at that
	 * point. Views set before the failure keep their new values, and later ones keep their old
	 * ones.
	 */
	private void showConfirm(String data) {
		if (data == null) {
			return;
		}
		TextView serviceNameView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_order_service_name);
		TextView orderSubmitTimeView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_order_submit_time);
		TextView appointedTimeView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_order_appointed_time);
		TextView addressView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_order_address);
		TextView orderMoneyView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_order_order_money);
		TextView tipView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_tip);
		TextView submitTimeView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_submit_time);
		TextView workerView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_worker);
		TextView workerCallView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_worker_call);
		TextView moneyView = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_money);
		mNoButton = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_no);
		mYesButton = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_yes);
		final TextView btnEvaluate = (TextView) mRootView.findViewById(R.id.fg_complete_confirm_evaluate);
		try {
			JSONObject dataObj = new JSONObject(data);
			// The value is unused; the call only makes a record without an id fail before anything
			// is drawn.
			dataObj.getInt("id");
			JSONObject workerObj = dataObj.getJSONObject("worker_account");
			JSONObject needObj = dataObj.getJSONObject("need");
			int submitTime = dataObj.getInt("complete_confirm_submit_time");
			int confirmTimedown = dataObj.getInt("complete_confirm_timedown");
			int confirmStatus = dataObj.getInt("complete_confirm_status");
			String tipText = "";
			// The No and Yes buttons stay hidden unless a submitted completion is still waiting for
			// a decision.
			int confirmActionVisibility = View.GONE;
			int confirmTime = dataObj.getInt("complete_confirm_time");
			String photoUrl = dataObj.getString("complete_confirm_submit_photo_url");
			int total = needObj.getInt("have_paid_amount");
			int want = needObj.getInt("want_pay_amount");
			// submitTime is zero until the worker submits. After that, status 0 means awaiting the
			// customer, a positive value means accepted and a negative value means rejected.
			if (submitTime > 0) {

				if (confirmStatus == 0) {
					// The deadline is submit time plus the countdown, both in seconds, then
					// converted to milliseconds. The long cast before adding keeps the sum out of
					// int range. Example: 1,700,000,000 plus 86,400 gives 1,700,086,400 s, or
					// 1,700,086,400,000 ms.
					tipText = "截止到" + AppUtils.formatTime(((long) confirmTimedown + submitTime) * 1000L)
							+ "未验收，将默认验收通过，\n费用自动转给师傅";
					confirmActionVisibility = View.VISIBLE;
				} else {
					if (confirmStatus > 0) {
						tipText = AppUtils.formatTime(confirmTime * 1000L) + "已验收通过，费用已转给师傅";
					} else {
						tipText = "验收未通过，请等待师傅再次提交验收";
					}
				}
			} else {
				tipText = "请等待师傅完成后通知您验收";
			}
			// Listeners are attached in every case, but the buttons can only be tapped while
			// visible.
			mNoButton.setVisibility(confirmActionVisibility);
			mNoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder dbuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
					dbuilder.setTitle("确定验收不通过吗？");
					dbuilder.setMessage("验收不通过，需等待师傅重新提交验收");
					dbuilder.setPositiveButton("验收不通过", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							submitConfirm(-1);
						}
					});
					dbuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dbuilder.create().show();
				}
			});

			mYesButton.setVisibility(confirmActionVisibility);
			mYesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder dbuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
					dbuilder.setTitle("确定验收通过吗？");
					// The dialog quotes the already-paid amount total, not want_pay_amount.
					dbuilder.setMessage("确定验收通过，费用（￥" + total + "）将立即结算给师傅");
					dbuilder.setPositiveButton("确定验收通过", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							submitConfirm(1);
						}
					});
					dbuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dbuilder.create().show();
				}
			});

			// VISIBLE is only chosen when submitTime > 0, so evaluation is hidden exactly while a
			// decision is pending. It is shown before any submission and after any decision.
			if (submitTime > 0 && confirmActionVisibility == View.VISIBLE) {
				btnEvaluate.setVisibility(View.GONE);
			} else {
				btnEvaluate.setVisibility(View.VISIBLE);

			}
			btnEvaluate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// needObj is captured at render time; openEvaluate copies its ids and earlier
					// rating into the launch extras.
					openEvaluate(needObj);
				}
			});
			tipView.setText(tipText);

			// The same unmasked mobile is both displayed and dialed.
			final String mobile = workerObj.getString("mobile");
			workerView.setText(workerObj.getString("mask_name") + " " + mobile);
			workerCallView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialPhone(mobile);
				}
			});
			// Server times are in seconds; multiplying by 1000L turns them into millisecond longs
			// for formatTime.
			submitTimeView.setText(submitTime > 0 ? AppUtils.formatTime(submitTime * 1000L) : "尚未提交");
			serviceNameView.setText(needObj.getString("service_name"));
			orderSubmitTimeView.setText(AppUtils.formatTime(needObj.getInt("submit_time") * 1000L) + "发单");
			appointedTimeView
					.setText(AppUtils.formatTime(needObj.getInt("remark_appointed_timestamp") * 1000L));
			addressView.setText(needObj.getString("address"));
			String moneyText = "";
			// The paid amount wins over the wanted amount. For example, total 0 and want 150 shows
			// the offer label with 150, and both zero hides the view.
			if (total > 0) {
				orderMoneyView.setVisibility(View.VISIBLE);
				moneyText = "出价\n" + total;
			} else if (want > 0) {
				orderMoneyView.setVisibility(View.VISIBLE);
				moneyText = "愿出价\n" + want;
			} else {
				orderMoneyView.setVisibility(View.GONE);
			}
			orderMoneyView.setText(moneyText);
			// An empty URL means no photo was submitted, so the photo view is left untouched.
			if (photoUrl.length() > 0) {
				// The shared BitmapCache is checked first. A miss downloads the photo in the
				// background and stores the bitmap under the same URL, so later renders skip the
				// download.
				Bitmap bitmap = BitmapCache.getInstance().getBitmap(photoUrl);
				if (bitmap != null) {
					mPhotoView.setImageBitmap(bitmap);
					mPhotoBitmap = bitmap;
				} else {
					new AsyncTask<String, Void, Bitmap>() {
						// Kept from the background call so onPostExecute can cache the bitmap
						// under the requested URL.
						String imgUrl;

						@Override
						protected Bitmap doInBackground(String... params) {
							imgUrl = params[0];
							return HttpRequester.downloadBitmap(params[0]);
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							// A failed download returns null and leaves the photo view and the
							// cache unchanged.
							if (result != null) {
								mPhotoView.setImageBitmap(result);
								mPhotoBitmap = result;
								BitmapCache.getInstance().putBitmap(imgUrl, result);
							}
						}
					}.execute(photoUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The extras keys need_id, worker_id, score and comment match those FgEvaluate reads from its
	 * host activity's intent. A missing field throws and is ignored, so keys put before it are
	 * sent and the rest stay absent.
	 */
	private void openEvaluate(JSONObject needObj) {
		if (needObj == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), EvaluateActivity.class);
		Bundle args = new Bundle();
		try {
			args.putInt("need_id", needObj.getInt("id"));
			args.putInt("worker_id", needObj.getInt("accepted_worker_id"));
			args.putInt("score", needObj.getInt("evaluate_score"));
			args.putString("comment", needObj.getString("evaluate_comment"));
		} catch (Exception e) {
		}
		intent.putExtras(args);
		startActivity(intent);
	}

	/**
	 * Blank numbers are ignored. ACTION_DIAL opens the dialer with the number filled in rather
	 * than placing the call.
	 */
	private void dialPhone(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.trim().length() == 0) {
			return;
		} else {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fg_complete_confirm, container, false);
		// Assumes the launching intent carries extras; the news_id extra is stored as the
		// assignment id.
		Bundle extras = getActivity().getIntent().getExtras();
		mNeedId = extras.getInt("need_id");
		mAssignId = extras.getInt("news_id");
		// Created once and reused; each tap on the photo swaps in a fresh image view.
		mPhotoDialog = new Dialog(getActivity(), R.style.AlertDialogCustom);
		mPhotoView = (ImageView) mRootView.findViewById(R.id.fg_complete_confirm_photo);
		mPhotoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPhotoDialog.show();
				// A new view is built on every tap, so the dialog shows whatever mPhotoBitmap
				// holds at that moment, including a photo whose download finished after rendering.
				mPhotoDialog.setContentView(createPhotoView(mPhotoBitmap));
			}
		});
		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading in onStart refreshes the status each time the fragment starts again, for example
		// after returning from the evaluation screen.
		loadConfirm();

	}
}
