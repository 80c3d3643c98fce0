/*
 * Shows the order history tied to the mobile number last saved through AppUtils. Each onStart
 * refreshes the header text and posts the device token and that mobile to /getmobileorders in a
 * background AsyncTask. The reply, once unwrapped by AppUtils.parseResponse, is a JSON array whose
 * objects become the rows of RecentOrderAdapter. Rows are inflated with the inflater and container
 * kept from onCreateView and show service, appointed time, address, submit time, assigned worker,
 * payment and star rating, plus a button that opens ResultActivity for that order. The login link
 * starts LoginActivity; coming back from it runs onStart again, so the list reloads.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.LoginActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgRecentOrder extends Fragment {
	
	private View rootView;
	/**
	 * Kept so the adapter can inflate rows after onCreateView has returned.
	 */
	private LayoutInflater inflater;
	private ViewGroup container;
	
	private ListView orderListView;
	private TextView mobileText;
	private TextView loginText;
	private String mobile;
	private String deviceToken;
	private RelativeLayout loadingView;
	/**
	 * Raw list of the JSONObject orders from the last non-empty reply.
	 */
	private ArrayList orders;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.inflater = inflater;
		this.container = container;
		
		rootView = inflater.inflate(R.layout.fg_recent_order, container, false);
		
		orderListView = (ListView) rootView.findViewById(R.id.fg_recent_order_list_view);
		mobileText = (TextView) rootView.findViewById(R.id.fg_recent_order_mobile);
		loginText = (TextView) rootView.findViewById(R.id.fg_recent_order_login);
		
		loginText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startLogin();
			}
		});
		
		loadingView = (RelativeLayout) rootView.findViewById(R.id.id_recent_order_loading_process);
		
		// The token comes from the hosting activity's launch intent under the "deviceToken" key
		// and is reused by every later load.
		deviceToken = getActivity().getIntent().getExtras().getString("deviceToken");
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateHeaderText();
		loadOrders();
	}
	
	private void startLogin(){
		Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
		startActivity(intentLogin);
	}
	
	private void loadOrders(){
		// The spinner stays visible until onPostExecute runs for this request.
		loadingView.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_token", deviceToken);
		params.put("mobile", AppUtils.getLastMobile(getActivity()));
		new LoadOrdersTask().execute(params);
	}

	private void updateHeaderText(){
		String mobileStr;
		String loginStr;
		// Also caches the saved mobile in the field; null means none is saved, so the header
		// invites a login instead of naming a number.
		if ( (mobile = AppUtils.getLastMobile(getActivity())) != null ){
			mobileStr = "以下是"+mobile+"的订单";
			loginStr = "点击更换手机号";
		}else{
			mobileStr = "没有找到您的订单记录";
			loginStr = "手机登录后查询";
		}
		mobileText.setText(mobileStr);
		loginText.setText(loginStr);
	}
	
	private class LoadOrdersTask extends AsyncTask<Map<String, String>, Void, String>{

		@Override
		protected String doInBackground(Map<String, String>... arg) {
			Map<String, String> params = arg[0];
			HttpRequester requester = new HttpRequester();
			return requester.postForm("/getmobileorders", params);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// A null activity means the fragment was detached while the request ran, so no view is
			// touched.
			if (getActivity() == null) return;
			loadingView.setVisibility(View.GONE);
			// parseResponse yields the payload string or null; on null the spinner is hidden but
			// the list keeps its previous adapter.
			String jsonStr = AppUtils.parseResponse(getActivity(), response);
			if (jsonStr != null) try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				// With an empty array the list is emptied and a toast is shown.
				if ( jsonArray.length() > 0 ) {
					// A fresh list on each reply keeps a restart, or two loads in flight, from
					// appending the same orders to the previous result.
					orders = new ArrayList();
					JSONObject obj;
					for (int i = 0; i < jsonArray.length(); i++) {
						obj = (JSONObject) jsonArray.get(i);
						orders.add(obj);
					}
					orderListView.setAdapter( new RecentOrderAdapter(getActivity(), orders) );
				} else {
					orderListView.setAdapter(null);
					Toast.makeText(getActivity(), R.string.info_no_recored, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private class RecentOrderAdapter extends BaseAdapter{
		
		private List items;

		public RecentOrderAdapter(Context context, List orders) {
			this.items = orders;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			if(items != null){
				return items.size();
			}else{
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Positions double as ids.
			return i;
		}

		@Override
		public View getView(int i, View row, ViewGroup viewGroup) {
			// Rows are recycled: a new row gets its holder and detail listener once, and a reused
			// row takes its holder back from its tag.
			final OrderRowHolder holder;
			if (row == null) {
				row = inflater.inflate(R.layout.fg_recent_order_row, container, false);
				holder = new OrderRowHolder();
				holder.serviceText = (TextView) row.findViewById(R.id.fg_recent_order_row_service);
				holder.appointedText = (TextView) row.findViewById(R.id.fg_recent_order_row_appointed);
				holder.addressText = (TextView) row.findViewById(R.id.fg_recent_order_row_address);
				holder.createTimeText = (TextView) row.findViewById(R.id.fg_recent_order_row_create_time);
				holder.commentText = (TextView) row.findViewById(R.id.fg_recent_order_row_comment);
				holder.cancelButton = (TextView) row.findViewById(R.id.fg_recent_order_row_cancel);
				holder.moneyText = (TextView) row.findViewById(R.id.fg_recent_order_row_money);
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the order from the button's tag, which getView resets on every
						// bind, so a recycled row opens the order it currently shows.
						JSONObject orderInfo = (JSONObject)v.getTag();
						try {
							int id = orderInfo.getInt("id");
							Intent intent = new Intent(getActivity(), ResultActivity.class);
							Bundle bundle = new Bundle();
							// The order id travels as a string under "needId", with "timerRunable"
							// set to "no".
							bundle.putString("needId", id+"");
							bundle.putString("timerRunable", "no");
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				row.setTag(holder);
			} else {
				holder = (OrderRowHolder) row.getTag();
			}

			JSONObject order;
			try {
				order = (JSONObject) items.get(i);
				int status = order.getInt("status");
				int acceptedWorkerId = order.getInt("accepted_worker_id");
				int needMoney = order.getInt("want_pay_amount");
				int realNeedMoney = order.getInt("have_paid_amount");
				holder.commentText.setTag(order);
				holder.cancelButton.setTag(order);
				holder.serviceText.setText(order.getString("service_name"));
				holder.appointedText.setText(order.getString("appointed_time"));
				holder.addressText.setText(order.getString("address"));

				// submit_time is multiplied by 1000, treating it as seconds, before
				// AppUtils.formatTime; both branches below replace this text with a longer line.
				holder.createTimeText.setText(AppUtils.formatTime(order.getLong("submit_time")*1000));
				// The paid amount wins over the offered one; e.g. have_paid 0 and want 50 shows
				// the offer line with 50. Both zero hide the view and clear its text, so a
				// recycled row shows no old price.
				if ( realNeedMoney > 0 ){
					holder.moneyText.setVisibility(View.VISIBLE);
					holder.moneyText.setText("出价\n￥"+realNeedMoney);
				} else if ( needMoney > 0){
					holder.moneyText.setVisibility(View.VISIBLE);
					holder.moneyText.setText("愿出价\n￥"+needMoney);
				}else{
					holder.moneyText.setVisibility(View.GONE);
					holder.moneyText.setText("");
				}
				// A positive accepted_worker_id means a worker took the order; only then is a
				// rating shown, and only once evaluate_time is positive.
				if ( acceptedWorkerId > 0 ){
					if (order.getInt("evaluate_time") > 0) {
						StringBuffer star = new StringBuffer();
						int score = order.getInt("evaluate_score");
						int starIndex = 0;
						// Filled stars up to the score, then hollow ones up to five; e.g. score 3
						// gives ★★★☆☆, and a score of 5 or more gives only filled stars.
						while(starIndex < score){
							star.append("★");
							starIndex++;
						}
						while(starIndex < 5){
							star.append("☆");
							starIndex++;
						}
						holder.commentText.setText(star.toString());
					} else {
						holder.commentText.setText("");
					}

					String acceptedWorkerName = order.getString("accepted_worker_name");
					holder.createTimeText.setText(AppUtils.formatTime(order.getLong("submit_time")*1000)+"发单 派给"+acceptedWorkerName+"师傅");
				}else{
					holder.commentText.setText("");
					holder.createTimeText.setText(AppUtils.formatTime(order.getLong("submit_time")*1000)+"发单 师傅未接单");
				}
				// Reset on every bind, so each row, new or recycled, shows the same enabled
				// details button.
				holder.cancelButton.setEnabled(true);
				holder.cancelButton.setText("查看详情");
				holder.cancelButton.setTextColor(getResources().getColor(R.color.theme_orange));
			} catch (JSONException e) {
			}
			return row;
		}

		private class OrderRowHolder{
			private TextView serviceText;
			private TextView appointedText;
			private TextView addressText;
			private TextView createTimeText;
			private TextView commentText;
			private TextView cancelButton;
			private TextView moneyText;
		}
	}
	
}
