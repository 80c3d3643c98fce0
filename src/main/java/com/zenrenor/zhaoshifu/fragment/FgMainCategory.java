/*
 * Builds the main service catalogue: a column of category labels that scroll a list of service
 * items, where tapping an item opens an order form titled with the category and item names.
 * onCreateView wires both sets of views and pairs each item with its category through the tag
 * text. It also sets up the WXAPI used by the share button. Each onResume asks the server for fee
 * confirmations waiting on this customer and shows the first one as a dialog that can confirm the
 * fee directly or open FeeConfirmActivity.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.FeeConfirmActivity;
import com.zenrenor.zhaoshifu.customui.TimedAnimation;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FgMainCategory extends Fragment {
    /**
     * The latest form created by showOrderFragment; each item tap replaces it.
     */
    private OrderFragment orderFragment;

    /**
     * Category labels keyed by their view tag; extractCategory pulls the same key out of an item's
     * tag.
     */
    private HashMap<String,TextView> categoryViews;
    private ArrayList<LinearLayout> orderItems;
    private LinearLayout categoryLayout;
    private ScrollView itemScrollView;
    private TimedAnimation onlineNumberView;

    /**
     * True while a feeConfirmNews request is in flight. It is set in checkConfirmNews and cleared
     * in that request's onPostExecute.
     */
    private boolean loading = false;

    private IWXAPI wxApi;
    private TextView shareWxButton;

    /**
     * Returns the prefix followed by the current time in milliseconds, or just the milliseconds
     * when the prefix is null; two calls in the same millisecond return the same string.
     */
    private String uniqueId(String prefix) {
        return prefix != null ? (prefix+System.currentTimeMillis()) : System.currentTimeMillis()+"";
    }

    /**
     * Accepts the fee straight from the dialog with toStatus 1, the same value FgFeeConfirm sends
     * from its yes button. On success it only shows a toast.
     */
    private void confirmFee(int newsId, int needId) {
        Map<String,String> params = new HashMap<>();
        params.put("needId",""+needId);
        params.put("assignId",""+newsId);
        params.put("toStatus","1");
        new AsyncTask<Map<String, String>, Void, String>() {
            @Override
            protected String doInBackground(Map<String, String>... params) {
                return new HttpRequester().postForm("/feeConfirmByCustomer",params[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (getActivity() == null) return;
                String info = AppUtils.parseResponse(getActivity(),s);
                if (info == null) return;
                Toast.makeText(getActivity(),"确认成功",Toast.LENGTH_SHORT).show();

            }
        }.execute(params);
    }

    /**
     * Builds a view id name from a category tag; for example, tag abc becomes item_abc.
     */
    private String toItemId(String tag) {
        return "item_"+tag;
    }

    private void checkConfirmNews() {
        // A resume while a request is pending returns here, so only one of these requests runs at
        // a time.
        if (this.loading) return;
        this.loading = true;
        Map<String,String> params = new HashMap<>();
        params.put("mobile",AppUtils.getLastMobile(getActivity())+"");
        new AsyncTask<Map<String,String>, Void, String>() {
            @Override
            protected String doInBackground(Map<String,String>... params) {
                return new HttpRequester().postForm("/feeConfirmNews",params[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The flag is cleared before the detached check so that a reply arriving after the
                // fragment leaves does not block later checks.
                loading = false;
                if (getActivity() == null) return;
                String news = AppUtils.parseResponse(getActivity(),s);
                if (news == null) return;
                // Parsing and dialog building share one try, so a missing key anywhere skips the
                // dialog without any message.
                try {
                    JSONObject object = new JSONObject(news);
                    JSONArray newsArray = object.getJSONArray("news");
                    int sz = newsArray.length();
                    JSONObject firstNews = null;
                    // Only the first entry of news is shown; an empty array shows nothing.
                    if (sz > 0) {
                        firstNews = newsArray.getJSONObject(0);
                        JSONObject need = firstNews.getJSONObject("need");
                        JSONObject workerAccount = firstNews.getJSONObject("worker_account");
                        final int newsId = firstNews.getInt("id");
                        final int needId = need.getInt("id");
                        StringBuffer message = new StringBuffer();
                        message.append(need.getString("service_name"))
                                .append("，").append(need.getString("city"))
                                .append(need.getString("address"))
                                .append("，").append(AppUtils.formatTime(need.getInt("submit_time")*1000L)).append("发单\n");
                        message.append(workerAccount.getString("mask_name")).append("师傅已完成订单，收费￥").append(firstNews.getInt("complete_confirm_submit_fee")).append("元\n");
                        message.append("以上费用您已线下支付给师傅");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(FgMainCategory.this.getActivity(), R.style.AlertDialogCustom);
                        dialog.setTitle("订单费用需要您确认");
                        dialog.setMessage(message.toString());
                        dialog.setPositiveButton("确认无误", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // newsId is the news entry's own id and needId is the nested
                                // need's id; confirmFee sends them as assignId and needId.
                                confirmFee(newsId,needId);
                            }
                        });
                        dialog.setNegativeButton("查看详情", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent i = new Intent(getActivity(),FeeConfirmActivity.class);
                                Bundle b = new Bundle();
                                try {
                                    // need_id and news_id are the keys FgFeeConfirm reads from its
                                    // host intent.
                                    b.putInt("need_id",needId);
                                    b.putInt("news_id",newsId);
                                } catch (Exception e) {

                                }
                                i.putExtras(b);
                                startActivity(i);
                            }
                        });

                        dialog.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();
                    }
                } catch (Exception e) {

                }
            }
        }.execute(params);
    }

    // Returns the part of the tag between its first and last underscore
    private String extractCategory(String tag) {
        // For example, tag x_pipe_3 gives pipe. With fewer than two underscores the end index
        // falls before the start index and substring throws: a_b gives start 2 and end 1.
        return tag.substring(tag.indexOf("_")+1,tag.lastIndexOf("_"));
    }

    private void resetCategoryColors() {
        Collection<TextView> values = categoryViews.values();
        for (TextView view : values) {
            // Every label goes back to gray before the clicked one turns black, so only the
            // clicked label stays black.
            view.setTextColor(getResources().getColor(R.color.gray_title));
        }
    }

    /**
     * Each call replaces the OrderFragment in fg_main_order with a new one, so one form stays.
     */
    private void showOrderFragment(String serviceTitle) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        orderFragment = new OrderFragment();
        orderFragment.setServiceTitle(serviceTitle);
        transaction.replace(R.id.fg_main_order,orderFragment);
        orderFragment.setServiceName(serviceTitle);
        transaction.show(orderFragment);
        transaction.commit();
    }

    public void shareToWeixin() {
        WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
        wxMiniProgramObject.webpageUrl = "http://share.example";
        wxMiniProgramObject.userName = "YOUR_MINI_PROGRAM_ID";
        wxMiniProgramObject.path = "/pages/index/index2";
        WXMediaMessage message = new WXMediaMessage(wxMiniProgramObject);
        message.title = "师傅到家-维修安装在线接单";
        message.description = "师傅在线接单：家具家电，维修清洗、安装修理、防水疏通、改水改电等";
        // The bundled drawable is re-encoded as JPEG at quality 100 to fill thumbData.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.wxcard320);
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        message.thumbData = baos.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = uniqueId("webpage"); // 用于唯一标识一个请求
        req.message = message;
        req.scene = 0;
        wxApi.sendReq(req);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fg_main_category, container,false);

        onlineNumberView = (TimedAnimation) root.findViewById(R.id.fg_main_grid_online_number);

        // registerApp runs here with the same id given to createWXAPI, before the share button can
        // be tapped.
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        shareWxButton = (TextView)root.findViewById(R.id.fg_main_share_wx);
        shareWxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin();
            }
        });

        itemScrollView = (ScrollView) root.findViewById(R.id.item_scroll_view);

        categoryLayout = (LinearLayout)root.findViewById(R.id.main_category);
        categoryViews = new HashMap<>();
        // Only TextView children become category labels. Their tags are cast to String and become
        // the keys of categoryViews.
        int childCount = categoryLayout.getChildCount();
        for (int i=0;i<childCount;i++) {
            if (categoryLayout.getChildAt(i) instanceof TextView) {
                TextView view = (TextView)categoryLayout.getChildAt(i);
                final String tag = (String)view.getTag();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetCategoryColors();
                        TextView textView = (TextView)v;
                        textView.setTextColor(getResources().getColor(R.color.black));
                        // A label with tag t scrolls to the view whose id name is item_t.
                        String tag4Id = toItemId(tag);
                        // The name is resolved in package com.zenrenor.zhaoshifu. A view with that id
                        // must exist inside the scroll view for the scroll to work.
                        int resId = getResources().getIdentifier(tag4Id, "id", "com.zenrenor.zhaoshifu");
                        View item = itemScrollView.findViewById(resId);
                        // getY is the item's offset within its parent, and it is used as the
                        // vertical scroll target.
                        itemScrollView.smoothScrollTo(0,(int)item.getY());
                    }
                });
                categoryViews.put(tag,view);
            }
        }

        orderItems = new ArrayList<>();

        LinearLayout itemLayout = (LinearLayout) itemScrollView.findViewById(R.id.item_view_layout);
        int count = itemLayout.getChildCount();
        // Two levels are walked: each LinearLayout child of item_view_layout is a category group,
        // and every child of a group is cast to LinearLayout. Children without a tag get no
        // listener and are not added to orderItems.
        for (int i=0;i<count;i++) {
            View vCategory = itemLayout.getChildAt(i);
            if (vCategory instanceof LinearLayout) {
                LinearLayout categoryGroup = (LinearLayout)vCategory;
                int childSize = categoryGroup.getChildCount();
                for (int j=0;j<childSize;j++) {
                    final LinearLayout item = (LinearLayout) categoryGroup.getChildAt(j);
                    final String tag = (String)item.getTag();
                    if (tag == null) continue;
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The key between the underscores of the item tag must equal a
                            // category label's tag for categoryViews to find that label.
                            String category = extractCategory(tag);
                            System.out.println(category);
                            final TextView categoryView = categoryViews.get(category);
                            String categoryText = categoryView.getText().toString();
                            final LinearLayout item = (LinearLayout) v;
                            // The item's text is its second child. The title joins the category
                            // and item texts with a hyphen; for example, category A and item B
                            // give A-B.
                            final TextView textView = (TextView)item.getChildAt(1);
                            String itemText = textView.getText().toString();
                            String serviceTitle = categoryText+"-"+itemText;
                            showOrderFragment(serviceTitle);
                        }
                    });
                    orderItems.add(item);
                }
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking on every resume means that returning from FeeConfirmActivity, or any other
        // screen, asks again for pending confirmations.
        checkConfirmNews();
    }

    /**
     * Needs onCreateView to have run so onlineNumberView is set. Each call passes the number to
     * the view, sets a 3000 ms duration and starts it.
     */
    public void animateOnlineNumber(int number) {
        onlineNumberView.withNumber(number);
        onlineNumberView.setDuration(3000L);
        onlineNumberView.start();
    }
}
