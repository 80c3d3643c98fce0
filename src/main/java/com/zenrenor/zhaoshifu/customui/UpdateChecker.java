/*
 * Fetches remote configuration on each checkUpdate call and acts on it. A form POST to /config
 * runs on a background thread, and the JSON reply is parsed back on the main thread. The parsed
 * values fill this object's fields, and three of them are also stored on the CustomApplication. An
 * update prompt and then a notice prompt may follow. The update prompt's button goes through
 * openAppStore, which tries an app-store link, then a browser download, and finally shows a toast.
 */
package com.zenrenor.zhaoshifu.customui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.NoticeActivity;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.CustomApplication;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateChecker {
    private String versionInfo;
    /**
     * Stays 0 until a response is parsed, which keeps the update dialog hidden.
     */
    private int versionCode= 0;
    private String notice;
    private String noticeUrl;
    private int componentVisible = 1;
    private String enterpriseDownloadUrl;
    private String submitAgreement;
    private Activity activity;

    public UpdateChecker(Activity activity){
        this.activity=activity;
    }

    private void showNoticeDialog() {
        // The hash of the notice text, stored under SF_NOTICCE_MD5, records which notice the user
        // has already seen.
        String noticeMd5 = AppUtils.md5(notice);
        String userNoticeMd5 = AppUtils.getUserInfo(activity,"SF_NOTICCE_MD5");
        // Shows only a non-blank notice whose hash differs from the stored one. A notice changed
        // on the server therefore appears once more, while the same text is not shown again.
        if(notice != null && !notice.trim().equals("") && (userNoticeMd5 == null || !userNoticeMd5.equals(noticeMd5))) {
            String userAction = activity.getString(R.string.dialog_ok);
            // With a non-blank notice URL, the positive button becomes a go action that opens
            // NoticeActivity with that URL; otherwise it only closes the dialog.
            if(noticeUrl != null && !noticeUrl.trim().equals("")) {
                userAction = activity.getString(R.string.check_notice_dialog_go);
            }
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            b.setMessage(notice);
            b.setPositiveButton(userAction,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if(noticeUrl != null && !noticeUrl.trim().equals("")) {
                                Intent intent = new Intent(activity, NoticeActivity.class);
                                intent.putExtra("url", noticeUrl);
                                activity.startActivity(intent);
                            }
                        }
                    });
            b.setNegativeButton(activity.getString(R.string.dialog_cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            b.create().show();

            // Saved as soon as the dialog is shown, whichever button is pressed later, so
            // cancelling also counts as seen.
            AppUtils.saveUserInfo(activity,"SF_NOTICCE_MD5",noticeMd5);
        }
    }

    private void showUpdateDialog() {
        // 服务端版本号大于 22 时提示更新
        if(versionCode > 22) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            String message = versionInfo;
            // A blank version_info falls back to the message from the string resources.
            if(message == null || message.trim().equals("")) {
                message = activity.getString(R.string.check_update_dialog_info);
            }
            b.setMessage(message);
            b.setPositiveButton(activity.getString(R.string.check_update_dialog_go),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Passes the app's own package for the store link and a fixed download
                            // address for the browser fallback.
                            openAppStore("com.zenrenor.zhaoshifu", "http://download.example/download/app.apk");
                        }
                    });
            b.setNegativeButton(activity.getString(R.string.dialog_cancel),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            b.create().show();
        }
    }

    public void checkUpdate() {
        // The request body is an empty form; everything used below comes from the reply.
        final HashMap<String, String> map = new HashMap<String, String>();

        new AsyncTask<HashMap<String, String>, Void, String>() {

            @Override
            protected String doInBackground(HashMap<String, String>... params) {
                // Runs off the main thread. The raw body goes to onPostExecute, which runs on the
                // main thread where dialogs can be created.
                return new HttpRequester().postForm("/config", params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A null from parseResponse skips all parsing, so the fields, application values
                // and dialogs stay as they were.
                result = AppUtils.parseResponse(activity, result);
                if(result != null)
                {
                    try {
                        // Every key is required. A missing key makes getInt or getString throw
                        // JSONException, which is caught below: fields read before it keep their
                        // new values, later fields keep their old ones, and no application value
                        // or dialog is set.
                        JSONObject json = new JSONObject(result);
                        versionCode = json.getInt("version");
                        versionInfo = json.getString("version_info");
                        notice = json.getString("notice");
                        noticeUrl = json.getString("notice_url");
                        componentVisible = json.getInt("component_visiable");
                        enterpriseDownloadUrl = json.getString("enterprise_download_url");
                        submitAgreement = json.getString("submit_agreement");
                        ((CustomApplication)activity.getApplication()).setComponentVisiable(componentVisible);
                        ((CustomApplication)activity.getApplication()).setEnterpriseDownloadUrl(enterpriseDownloadUrl);
                        ((CustomApplication)activity.getApplication()).setSubmitAgreement(submitAgreement);

                        // The update dialog is shown before the notice dialog, and neither once the
                        // screen is closing.
                        if (activity.isFinishing()) return;
                        showUpdateDialog();
                        showNoticeDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(map);


    }

    public void openAppStore(String packageName, String defaultUrl){
        try{
            //先尝试使用应用市场进行下载
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Tries the store app first. startActivity throws ActivityNotFoundException when no
            // app handles the market scheme, which leads to the browser attempt.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            activity.startActivity(intent);
        }catch (Exception e){
            //无法打开应用市场，尝试使用默认浏览器下载
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(defaultUrl));
                activity.startActivity(intent);
            }catch (Exception e2){
                Toast.makeText(activity, "未安装应用市场或浏览器，无法完成下载", Toast.LENGTH_SHORT).show();
                //无法打开浏览器，提示用户
            }
        }
    }
}
