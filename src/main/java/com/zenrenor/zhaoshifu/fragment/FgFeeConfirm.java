/*
 * Shows one order's fee confirmation record and lets the customer accept or dispute the fee the
 * worker submitted. onStart calls loadConfirmInfo, which posts the ids read in onCreateView and
 * passes the parsed reply to showDetails. showDetails fills the views and binds the buttons. A
 * button click goes through submitConfirm and, on success, back to loadConfirmInfo, so the screen
 * shows the new status. The yes and no button fields are only assigned inside showDetails, so
 * submitConfirm can only be reached after a first successful load.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.EvaluateActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FgFeeConfirm extends Fragment {

    private View rootView;
    /**
     * Both ids come from the host activity's intent extras in onCreateView; newsId is sent to the
     * server under the name assignId.
     */
    private int needId;
    private int newsId;

    /**
     * Reassigned on every showDetails call and used by submitConfirm to block repeated taps while
     * a request runs.
     */
    private TextView noButton;
    private TextView yesButton;

    /**
     * The post runs off the main thread; onPostExecute stops if the fragment is detached or
     * AppUtils.parseResponse gives null, and in either case the views keep their old content.
     */
    private void loadConfirmInfo() {
        Map<String,String> params = new HashMap<>();
        params.put("needId",needId+"");
        params.put("assignId",newsId+"");
        new AsyncTask<Map<String, String>, Void, String>() {
            @Override
            protected String doInBackground(Map<String, String>... params) {
                return new HttpRequester().postForm("/getNeedCompleteConfirm",params[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (getActivity() == null) return;
                String info = AppUtils.parseResponse(getActivity(),s);
                if (info == null) return;
                showDetails(info);
            }
        }.execute(params);
    }

    /**
     * toStatus is 1 from the yes button and -1 from the no button. Both buttons are disabled first
     * so a second tap cannot send a duplicate request.
     */
    private void submitConfirm(int toStatus) {
        noButton.setEnabled(false);
        yesButton.setEnabled(false);
        Map<String,String> params = new HashMap<>();
        params.put("needId",""+needId);
        params.put("assignId",""+newsId);
        params.put("toStatus",""+toStatus);
        new AsyncTask<Map<String, String>, Void, String>() {
            @Override
            protected String doInBackground(Map<String, String>... params) {
                return new HttpRequester().postForm("/feeConfirmByCustomer",params[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (getActivity() == null) return;
                // The buttons are enabled again before the reply is parsed, so a failed reply
                // leaves them usable for a retry. On success the record is fetched again rather
                // than edited locally.
                noButton.setEnabled(true);
                yesButton.setEnabled(true);
                String info = AppUtils.parseResponse(getActivity(),s);
                if (info == null) return;
                loadConfirmInfo();
            }
        }.execute(params);
    }

    /**
     * Fills the screen from the record's JSON. A missing key or wrong type throws into the catch,
     * which logs it, and every field after that point keeps its previous content.
     */
    private void showDetails(String info) {
        if (info == null) return;
        final TextView orderServiceName = (TextView) rootView.findViewById(R.id.fg_fee_confirm_order_service_name);
        final TextView orderSubmitTime = (TextView) rootView.findViewById(R.id.fg_fee_confirm_order_submit_time);
        final TextView orderAppointedTime = (TextView) rootView.findViewById(R.id.fg_fee_confirm_order_appointed_time);
        final TextView orderAddress = (TextView) rootView.findViewById(R.id.fg_fee_confirm_order_address);
        final TextView orderMoney = (TextView) rootView.findViewById(R.id.fg_fee_confirm_order_order_money);
        final TextView tip = (TextView) rootView.findViewById(R.id.fg_fee_confirm_tip);
        final TextView submitTime = (TextView) rootView.findViewById(R.id.fg_fee_confirm_submit_time);
        final TextView worker = (TextView) rootView.findViewById(R.id.fg_fee_confirm_worker);
        final TextView workerCall = (TextView) rootView.findViewById(R.id.fg_fee_confirm_worker_call);
        final TextView fee = (TextView) rootView.findViewById(R.id.fg_fee_confirm_money);
        noButton = (TextView) rootView.findViewById(R.id.fg_fee_confirm_no);
        yesButton = (TextView) rootView.findViewById(R.id.fg_fee_confirm_yes);
        final TextView evaluate = (TextView) rootView.findViewById(R.id.fg_fee_confirm_evaluate);
        try {
            JSONObject object = new JSONObject(info);
            // The value is read and discarded, so a record without id throws before any view is
            // touched.
            object.getInt("id");
            JSONObject workerAccount = object.getJSONObject("worker_account");
            JSONObject need = object.getJSONObject("need");
            int submitTimeValue = object.getInt("complete_confirm_submit_time");
            final int status = object.getInt("complete_confirm_status");
            int confirmTime = object.getInt("complete_confirm_time");
            int submitFeeValue = object.getInt("complete_confirm_submit_fee");
            // The buttons start hidden and are shown only when the worker has submitted (submit
            // time above 0) and status is still 0, meaning neither accepted (above 0) nor disputed
            // (below 0).
            int visibility = View.GONE;
            String tipString = "";
            if (submitTimeValue > 0) {
                if (status == 0) {
                    tipString = "平台将按照您最终确认的费用，为师傅计算业绩";
                    visibility = View.VISIBLE;
                } else if (status > 0) {
                    // Seconds are multiplied by the long 1000L because an int would overflow:
                    // 1500000000 × 1000 is far above 2147483647.
                    tipString = AppUtils.formatTime(confirmTime * 1000L)+"您已确认无误";
                } else {
                    tipString = "您认为费用有误，请等待师傅再次提交费用确认";
                }
            } else {
                tipString = "请等待师傅提交费用确认";
            }
            noButton.setVisibility(visibility);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitConfirm(-1);
                }
            });
            yesButton.setVisibility(visibility);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitConfirm(1);
                }
            });
            // visibility is VISIBLE only when the submit time is positive, so evaluate is hidden
            // exactly while a decision is pending and shown in every other state.
            if (submitTimeValue > 0 && visibility == View.VISIBLE) {
                evaluate.setVisibility(View.GONE);
            } else {
                evaluate.setVisibility(View.VISIBLE);
            }
            evaluate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEvaluate(need);
                }
            });
            tip.setText(tipString);
            // If mobile is missing, getString throws before setText runs, so the worker label
            // keeps its earlier text.
            String workerMobile = workerAccount.getString("mobile");
            worker.setText(workerAccount.getString("mask_name") + " " + workerMobile);
            workerCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callWorker(workerMobile);
                }
            });
            // A submit time of 0 or less shows the not-yet-submitted text instead of a formatted
            // time.
            submitTime.setText(submitTimeValue <= 0 ? "尚未提交" : AppUtils.formatTime(submitTimeValue * 1000L));
            fee.setText("￥" + submitFeeValue);
            orderServiceName.setText(need.getString("service_name"));
            orderSubmitTime.setText(AppUtils.formatTime(need.getInt("submit_time")*1000L)+"发单");
            orderAppointedTime.setText(AppUtils.formatTime(need.getInt("remark_appointed_timestamp")*1000L));
            orderAddress.setText(need.getString("address"));
            // A paid amount above 0 wins over the wanted amount. For example, paid 0 and wanted
            // 150 shows the offer line with 150, and both at 0 hides the view and sets it to empty
            // text.
            int intendPay = need.getInt("want_pay_amount");
            int acceptPay = need.getInt("have_paid_amount");
            String money = "";
            if (acceptPay > 0) {
                orderMoney.setVisibility(View.VISIBLE);
                money = "出价\n" + acceptPay;
            } else if (intendPay > 0) {
                orderMoney.setVisibility(View.VISIBLE);
                money = "愿出价\n" + intendPay;
            } else {
                orderMoney.setVisibility(View.GONE);
            }
            orderMoney.setText(money);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys are read in order inside one try, so a missing key stops the copying at that point.
     * The activity still starts with whatever entries were put before it.
     */
    private void openEvaluate(JSONObject need) {
        if (need == null) return;
        Intent i = new Intent(getActivity(),EvaluateActivity.class);
        Bundle b = new Bundle();
        try {
            b.putInt("need_id",need.getInt("id"));
            b.putInt("worker_id",need.getInt("accepted_worker_id"));
            b.putInt("score",need.getInt("evaluate_score"));
            b.putString("comment",need.getString("evaluate_comment"));
        } catch (Exception e) {

        }
        i.putExtras(b);
        startActivity(i);
    }

    private void callWorker(String workerMobile) {
        // A null or blank number is ignored. ACTION_DIAL opens the dialer with the number filled
        // in and does not place the call itself.
        if (workerMobile == null || workerMobile.trim().length() == 0) return;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + workerMobile));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_fee_confirm,container,false);
        // Expects the extras to hold need_id and news_id, the same keys FgMainCategory puts into
        // its FeeConfirmActivity intent.
        Bundle b = getActivity().getIntent().getExtras();
        needId = b.getInt("need_id");
        newsId = b.getInt("news_id");
        return rootView;
    }

    @Override
    public void onStart() {
        // Loading in onStart fetches the record again each time the fragment becomes visible, for
        // example after returning from the evaluate screen or the dialer.
        super.onStart();
        loadConfirmInfo();
    }
}
