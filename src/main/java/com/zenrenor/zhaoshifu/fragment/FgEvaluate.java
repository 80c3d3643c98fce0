/*
 * Lets a customer rate a worker with one to five stars and an optional comment, then posts the
 * evaluation. onCreateView reads the need id, worker id and any earlier score and comment from the
 * host activity's intent and pre-fills the stars and text. It also starts WorkerInfoTask to fill
 * in the worker's name and mobile. Touching a star sets mSelectedScore. submitEvaluate requires a
 * positive score and posts it through SubmitEvaluateTask, which locks the form on success and may
 * open the app-store page. Both tasks get their client from createHttpClient, which subclasses can
 * override.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FgEvaluate extends Fragment {
	private View mRootView;
	private int mNeedId;
	private int mWorkerAccountId, mInitialScore;
	private ImageView[] mStarImages;
	private EditText mContentEdit;
	private TextView mWorkerNameView, mWorkerMobileView;
	private LinearLayout mMobileLayout;
	private Button mSubmitButton;
	private String mComment;
	private int mSelectedScore = 0;

	/**
	 * The star's tag holds its 0-based index, so the score is index plus one. For example,
	 * touching the third star (tag 2) gives score 3, lights stars 0 to 2 and dims 3 and 4.
	 */
	private void updateStars(View view) {
		int starIndex = (Integer) view.getTag();

		mSelectedScore = starIndex + 1;
		for (int i = 0; i < 5; i++) {
			if (i <= starIndex) {
				mStarImages[i].setBackgroundResource(R.drawable.star1);
			} else {
				mStarImages[i].setBackgroundResource(R.drawable.star0);
			}
		}
	}

	/**
	 * Opens this app's listing through a market: URI. If no app handles it, startActivity throws
	 * and a toast asks the user to open the store manually.
	 */
	private void openMarket() {
		try {
			String marketUrl = "market://details?id=com.zenrenor.zhaoshifu";
			Uri marketUri = Uri.parse(marketUrl);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(marketIntent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "跳转到应用市场失败，请您手动打开", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	private void submitEvaluate() {
		// Zero means no star was touched and no earlier score was passed in, so nothing is sent.
		if (mSelectedScore <= 0) {

			Toast.makeText(getActivity(), R.string.info_evalueate_score_null, Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("need_id", "" + mNeedId);
		params.put("score", "" + mSelectedScore);
		// The comment is trimmed and may be empty.
		params.put("comment", mContentEdit.getText().toString().trim());
		params.put("workerAccountId", "" + mWorkerAccountId);

		new SubmitEvaluateTask().execute(params);
	}

	/**
	 * Factory for every request this fragment makes; overriding it switches both the worker lookup
	 * and the submission to another client.
	 */
	protected HttpRequester createHttpClient() {
		return new HttpRequester();
	}

	private class SubmitEvaluateTask extends AsyncTask<Map<String, String>, Void, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {

			HttpRequester client = createHttpClient();
			return client.postForm("/needevaluate", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) return;
			result = AppUtils.parseResponse(getActivity(), result);
			if (result != null) {
				for (int i = 0; i < 5; i++) {
					// Disabled views do not dispatch touches to their listener, so the rating can
					// no longer change after a successful submit.
					mStarImages[i].setEnabled(false);
				}
				mContentEdit.setEnabled(false);
				// INVISIBLE keeps the button's space, so the layout does not shift.
				mSubmitButton.setVisibility(View.INVISIBLE);
				Context context = getActivity();
				Toast.makeText(context, context.getString(R.string.info_submit_success), Toast.LENGTH_SHORT).show();
				try {
					JSONObject dataObj = new JSONObject(result);
					// A missing or non-numeric flag throws and is ignored, so the store opens only
					// on an explicit 1.
					if (dataObj.getInt("app_review_able") == 1) {
						openMarket();

					}
				} catch (Exception e) {
				}
			}

		}
	}

	private class WorkerInfoTask extends AsyncTask<Map<String, String>, Void, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {

			HttpRequester client = createHttpClient();
			return client.postForm("/getworker", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) return;
			result = AppUtils.parseResponse(getActivity(), result);
			if (result != null) {
				try {
					JSONObject dataObj = new JSONObject(result);
					String mobile = dataObj.getString("mobile");
					mWorkerNameView.setText(dataObj.getString("name"));
					mWorkerMobileView.setText(mobile);
					// The number is stored as the layout's tag and read back in the click handler.
					mMobileLayout.setTag(mobile);
					mMobileLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.getTag().toString()));
							startActivity(callIntent);
						}
					});
				} catch (JSONException e) {

				}
			}

		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fg_evaluate, container, false);
		Bundle extras = getActivity().getIntent().getExtras();

		mNeedId = extras.getInt("need_id");
		mWorkerAccountId = extras.getInt("worker_id");
		// Seeding mSelectedScore with the earlier score lets an unchanged rating be resubmitted
		// without touching a star.
		mSelectedScore = mInitialScore = extras.getInt("score");
		mComment = extras.getString("comment");
		mWorkerNameView = (TextView) mRootView.findViewById(R.id.fg_evaluate_worker_name);
		mWorkerMobileView = (TextView) mRootView.findViewById(R.id.fg_evaluate_worker_mobile);
		mMobileLayout = (LinearLayout) mRootView.findViewById(R.id.fg_evaluate_mobile_layout);
		mStarImages = new ImageView[5];
		mStarImages[0] = (ImageView) mRootView.findViewById(R.id.fg_evaluate_star_1);
		mStarImages[1] = (ImageView) mRootView.findViewById(R.id.fg_evaluate_star_2);
		mStarImages[2] = (ImageView) mRootView.findViewById(R.id.fg_evaluate_star_3);
		mStarImages[3] = (ImageView) mRootView.findViewById(R.id.fg_evaluate_star_4);
		mStarImages[4] = (ImageView) mRootView.findViewById(R.id.fg_evaluate_star_5);

		for (int i = 0; i < 5; i++) {
			mStarImages[i].setTag(i);
			mStarImages[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						updateStars(v);
					}
					// Returning true consumes the whole gesture, so the star changes when the
					// finger goes down rather than on release.
					return true;
				}

			});
		}
		mContentEdit = (EditText) mRootView.findViewById(R.id.fg_evaluate_edit_content);
		mSubmitButton = (Button) mRootView.findViewById(R.id.fg_evaluate_submit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitEvaluate();

			}
		});
		// Only when an earlier rating exists are its stars lit and its comment restored; a zero
		// score leaves the stars as the layout drew them.
		if (mInitialScore > 0) {
			for (int i = 0; i < 5; i++) {
				if (i < mInitialScore) {
					mStarImages[i].setBackgroundResource(R.drawable.star1);
				}
			}
			mContentEdit.setText(mComment);
		}
		// load worker mobile and name
		Map<String, String> params = new HashMap<String, String>();
		params.put("worker_id", "" + mWorkerAccountId);
		new WorkerInfoTask().execute(params);
		return mRootView;
	}
}
