/*
 * Fetches the server configuration and reacts to it on the UI thread. check() posts an empty map
 * to "/config" in an AsyncTask, and onPostExecute parses the JSON and stores the values in fields.
 * It then hands the component visibility flag and enterprise download URL to CustomApplication and
 * runs checkUpdateSFJD and checkNotice, which read those fields. The update dialog's confirm
 * button leads to checkUpdate, which tries the app market, then a browser download, then a toast.
 * Every parsing or dialog exception is swallowed, so a bad response produces no dialogs.
 */
package com.zenrenor.zhaoshifu.customui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.NoticeActivity;
import com.zenrenor.zhaoshifu.util.CustomApplication;
import com.zenrenor.zhaoshifu.util.HttpRequest;
import com.zenrenor.zhaoshifu.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class InitCheck
{
    private int version = 0;

    private String versionInfo;

    private String notice;
    private String noticeUrl;

    /**
     * Defaults to 1 until a config response overwrites it, and only the parsed value is pushed to
     * CustomApplication.
     */
    private int componentVisiable = 1;

    private String enterpriseDownloadUrl;

    /**
     * Activity used to reach the application object, string resources, dialogs and preferences,
     * and to start other activities.
     */
    private Activity context;

    public InitCheck( Activity context )
    {
        this.context = context;
    }

    public void check() 
    {
        // Sent as params[0], so the config request carries no fields.
        HashMap<String, String> requestValues = new HashMap<String, String>();
        AsyncTask<HashMap<String, String>, Void, String> createTask = new AsyncTask<HashMap<String, String>, Void, String>()
        {

            @Override
            protected String doInBackground( HashMap<String, String>[] params )
            {
                return new HttpRequest().post( "/config", params[0] );
            }

            @Override
            protected void onPostExecute( String result )
            {
                super.onPostExecute( result );

                // The raw response goes through Util.getHttpResponseJsonData with the activity,
                // and a null return skips parsing and both dialogs.
                result = Util.getHttpResponseJsonData( context, result );
                if (result != null)
                {
                    try
                    {
                        JSONObject response = new JSONObject( result );

                        // getInt and getString throw when a key is missing, so one absent key
                        // abandons the remaining fields and both dialogs through the catch below.
                        version = response.getInt( "version" );
                        versionInfo = response.getString( "version_info" );

                        notice = response.getString( "notice" );
                        noticeUrl = response.getString( "notice_url" );

                        componentVisiable = response.getInt( "component_visiable" );

                        enterpriseDownloadUrl = response.getString( "enterprise_download_url" );
                        ((CustomApplication) context.getApplication())
                                .setComponentVisiable( componentVisiable );
                        ((CustomApplication) context.getApplication())
                                .setEnterpriseDownloadUrl( enterpriseDownloadUrl );

                        // Runs only after all fields are set, since both checks read them; the
                        // update dialog is built before the notice dialog.
                        checkUpdateSFJD();

                        checkNotice();

                    }
                    catch (Exception ex)
                    {
                    }

                }

            }
        };
        createTask.execute( requestValues );
    }

    private void checkNotice()
    {
        String mDigest = Util.md5( notice );
        String oDigest = Util.getSharedPreferences( context, "SF_NOTICCE_MD5" );
        // A null, empty or whitespace-only notice shows nothing and stores no digest.
        if (notice != null && !notice.trim().equals( "" ))
        {
            // The notice is shown only when no digest is stored or the stored digest differs, so
            // an unchanged notice is not repeated on later checks.
            if (oDigest == null || !oDigest.equals( mDigest ))
            {
                String positiveBtn = context.getString( R.string.dialog_ok );
                // When the notice URL is not blank, the positive button uses the go label instead
                // of OK.
                if (noticeUrl != null && !noticeUrl.trim().equals( "" ))
                {
                    positiveBtn = context.getString( R.string.check_notice_dialog_go );
                }

                AlertDialog.Builder builder = new AlertDialog.Builder( context,
                        R.style.AlertDialogCustom );
                builder.setMessage( this.notice );
                builder.setPositiveButton( positiveBtn, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();

                        // Opens NoticeActivity with the URL in the "url" extra; without a URL the
                        // button only dismisses.
                        if (noticeUrl != null && !noticeUrl.trim().equals( "" ))
                        {
                            Intent intent = new Intent( context, NoticeActivity.class );
                            intent.putExtra( "url", noticeUrl );
                            context.startActivity( intent );
                        }
                    }
                } );
                builder.setNegativeButton( context.getString( R.string.dialog_cancel ),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                dialog.dismiss();
                            }
                        } );
                builder.create().show();

                // The digest is saved as soon as the dialog is shown, so cancelling still marks
                // this notice as seen.
                Util.setSharedPreferences( context, "SF_NOTICCE_MD5", mDigest );
            }
        }
    }

    private void checkUpdateSFJD()
    {
        // Prompts only when the server version exceeds 11: a reported 12 shows the dialog, while
        // 11 or the default 0 does not.
        if (version > 11)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( context,
                    R.style.AlertDialogCustom );
            // A blank or null version_info falls back to the check_update_dialog_info string.
            if (versionInfo != null && !versionInfo.trim().equals( "" ))
            {
                builder.setMessage( this.versionInfo );
            }
            else
            {
                builder.setMessage( context.getString( R.string.check_update_dialog_info ) );
            }
            builder.setPositiveButton( context.getString( R.string.check_update_dialog_go ),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();

                            // Passes the fixed package name and APK URL written here to
                            // checkUpdate.
                            checkUpdate(
                                    "com.zenrenor.zhaoshifu", 
                                    "http://apps.example/download/com_zenrenor_zhaoshifu.apk" );
                        }
                    } );
            builder.setNegativeButton( context.getString( R.string.dialog_cancel ),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();
                        }
                    } );
            builder.create().show();
        }
    }

    /**
     * Public entry that tries the market: URI first. startActivity throws when no app handles an
     * intent, which moves on to opening downloadUrl. If that also throws, a short toast tells the
     * user that no market or browser is installed.
     */
    public void checkUpdate( String packageName, String downloadUrl )
    {
        try
        {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( "market://details?id=" + packageName ) );
            context.startActivity( intent );
        }
        catch (Exception e)
        {
            try 
            {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( downloadUrl ) );
                context.startActivity( intent );
            }
            catch (Exception ex) 
            {
                Toast.makeText(
                        context,
                        "未安装应用市场或浏览器，无法完成下载",
                        Toast.LENGTH_SHORT ).show();
            }
            
        }
    }

}
