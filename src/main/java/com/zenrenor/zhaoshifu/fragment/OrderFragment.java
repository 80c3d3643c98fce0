/*
 * Drives an order form for booking a service: it collects address, phone, an optional SMS code,
 * price, message, appointment time and an optional photo, then posts them to the server.
 * Submitting runs onSubmitClick's checks and an optional agreement dialog, then either
 * UploadPhotoTask followed by submitOrder or submitOrder directly; SubmitOrderTask opens
 * ResultActivity on success. The photo comes from the camera or gallery after a storage permission
 * check, and its local path stays in photoPath until the upload turns it into photoUrl.
 * SendSmsTask stores the server cookie in smsToken, which the order request sends back, while a
 * Timer and Handler run a 60-second resend countdown. City, district and coordinates are read from
 * the host activity, which is cast to MainActivity and so must be one.
 */
package com.zenrenor.zhaoshifu.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrenor.zhaoshifu.R;
import com.zenrenor.zhaoshifu.activity.AgreementActivity;
import com.zenrenor.zhaoshifu.activity.CityActivity;
import com.zenrenor.zhaoshifu.activity.MainActivity;
import com.zenrenor.zhaoshifu.activity.ResultActivity;
import com.zenrenor.zhaoshifu.customui.CustomPopup;
import com.zenrenor.zhaoshifu.util.AppUtils;
import com.zenrenor.zhaoshifu.util.CustomApplication;
import com.zenrenor.zhaoshifu.util.HttpRequester;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment {
    private View rootView;
    private DateTimePickerFragment dateSelectFragment;
    private TextView agreementLink;

    /**
     * Session cookie captured by SendSmsTask after /validatesms; SubmitOrderTask sends it with
     * /addneed, so it stays null until a code has been requested in this fragment instance.
     */
    private String smsToken;
    private Timer countdownTimer;
    private Handler countdownHandler;
    /**
     * Seconds left before the SMS button is re-enabled; set to 60 by startCountdown, decremented
     * on the Timer thread and read by countdownHandler on the main thread.
     */
    private int countdownSeconds;

    private String serviceName;
    private String serviceTitle;
    private TextView validateButton;
    private TextView titleView, dateView, locateView;
    private EditText smsEdit, mobileEdit, locationEdit, moneyEdit, messageEdit;
    private Button submitButton;
    private TextView cityView;

    /**
     * Looked up lazily from the fragment manager by container id in hideOrderFragment, so it
     * refers to whichever OrderFragment occupies fg_main_order.
     */
    private OrderFragment mainOrderFragment;

    private Toast toast;
    private int serviceId;

    /**
     * Mobile number stored after the last successful order; while the field still holds this
     * number, the SMS code row stays hidden and no code is required.
     */
    private String savedMobile;
    /**
     * "0" (and "000") mean no time chosen yet; getAppointTime then pulls the picker's current
     * selection instead.
     */
    private String appointTime = "0";
    private String address;
    MainActivity mainActivity;
    private LinearLayout smsLayout;

    /**
     * Server URL of the uploaded photo, set by UploadPhotoTask just before submitOrder runs; null
     * when no photo was chosen.
     */
    private String photoUrl;
    /**
     * Local file of the chosen photo, either the gallery file's path or the compressed camera
     * copy; a non-empty value makes submission upload it first.
     */
    private String photoPath;
    /**
     * File the camera app is asked to write the full-size shot to; handleCameraResult reads it
     * back from here.
     */
    private String tempPhotoPath;
    private ImageView photoView;
    private ProgressDialog uploadDialog;
    /**
     * Request codes shared by the permission request, the picker intent and onActivityResult,
     * which routes results on them.
     */
    private int CAMERA_REQUEST = 12;
    private int ALBUM_REQUEST = 13;

    /**
     * Reads the "channel" meta-data entry from the app's manifest. A null context or any exception
     * yields "", and so does missing meta-data; meta-data that exists but lacks the key yields the
     * text "null", because Bundle.get returns null and String.valueOf(Object) turns that into
     * "null".
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return "";
        }
        String ret = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if ((appInfo != null) && (appInfo.metaData != null)) {
                    ret = String.valueOf(appInfo.metaData.get("channel"));
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns the MediaStore DATA column of the first matching row, or null when the query gives
     * no cursor or no rows; a returned cursor is closed either way.
     */
    private String queryImagePath(Uri source, String selection) {
        String path = null;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(source, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }

            cursor.close();
        }
        return path;
    }

    /**
     * The camera and the gallery both ask for read and write storage access, because the camera
     * copy is saved under DCIM and gallery files are decoded by path.
     */
    private void requestPickPermissions(int requestCode) {
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        this.checkPermissions(requestCode, permissions);
    }

    /**
     * Starts the camera or gallery activity once permissions are settled; a false succeed stops
     * here, so a denied permission leaves the form unchanged. A requestCode matching neither
     * constant starts nothing.
     */
    private void launchPickerIntent(int requestCode, boolean succeed) {

        if (!succeed) {
            return;
        }
        Intent intent = null;
        if (requestCode == CAMERA_REQUEST) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // A fresh timestamped path is made for each capture; from Android N on, the file is
            // exposed through the FileProvider authority made of the package name plus
            // ".fileprovider", while older versions pass a plain file URI.
            tempPhotoPath = createPhotoFilePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    File out = new File(tempPhotoPath);
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", out);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                } catch (Exception e) {
                    // If the provider URI cannot be built, the capture still starts without
                    // EXTRA_OUTPUT, and handleCameraResult then falls back to the bitmap in the
                    // result's "data" extra.
                    e.printStackTrace();
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));
            }
        } else if (requestCode == ALBUM_REQUEST) {
            // ACTION_PICK on the external images collection returns a content URI, which
            // handlePickResult resolves to a file path.
            intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Collects the permissions not yet granted. If none are missing the picker launches at once;
     * otherwise the request goes through the activity, and this fragment's
     * onRequestPermissionsResult launches the picker for the same requestCode when it receives the
     * answer. Any exception is swallowed, and then nothing launches.
     */
    private void checkPermissions(int requestCode, String[] permissions) {
        if (permissions == null) {
            return;
        }
        try {
            Activity a = getActivity();
            List<String> missingPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // A result other than PERMISSION_GRANTED means the permission is still missing and
                // must be requested.
                if (ContextCompat.checkSelfPermission(a, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permissions[i]);
                }
            }
            if (!missingPermissions.isEmpty()) {
                String[] ps = new String[missingPermissions.size()];
                missingPermissions.toArray(ps);
                ActivityCompat.requestPermissions(a, ps, requestCode);
            } else {
                this.launchPickerIntent(requestCode, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the last toast in the toast field; each call replaces the reference with the new one.
     */
    private void showToast(Context context, int resourceId, int duration) {
        this.toast = Toast.makeText(context, resourceId, duration);
        this.toast.show();
    }

    /**
     * Before KitKat the picked URI is a plain content URI, so its DATA column is queried directly.
     */
    private void getImagePathLegacy(Intent data) {
        Uri uri = data.getData();
        String path = queryImagePath(uri, null);
        showPhoto(path);
    }

    /**
     * A null token, as from a view not attached to a window, is skipped.
     */
    private void hideKeyboard(IBinder windowToken) {
        if (windowToken != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Resolves a KitKat-era picker result to a file path. Media-provider document ids look like
     * "image:42", so the part after the colon becomes the selection "_id=42" on the images table;
     * download documents map to a public_downloads content URI. Plain content URIs are queried
     * directly and file URIs give their path. Any other case leaves the path null, and showPhoto
     * then shows the failure toast.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getImagePathFromDocument(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document ids are parsed as a number here, and Long.parseLong throws for
                // a non-numeric id.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(docId));
                imagePath = queryImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = queryImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        showPhoto(imagePath);
    }

    /**
     * Chooses the resolver by SDK level; on KitKat and later the document-aware path also handles
     * plain content and file URIs.
     */
    private void handlePickResult(Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getImagePathFromDocument(data);
        } else {
            this.getImagePathLegacy(data);
        }
    }

    /**
     * Builds the /addneed form and starts SubmitOrderTask. Values joined with "" turn a null into
     * the text "null", while device_token and photo_url are put as they are and may be null. The
     * button stays disabled until SubmitOrderTask.onPostExecute re-enables it.
     */
    private void submitOrder() {
        address = locationEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        String smsValidateText = smsEdit.getText().toString().trim();
        String moneyText = moneyEdit.getText().toString().trim();
        String message = messageEdit.getText().toString().trim();
        // Visibility of the SMS row decides sms_validatable: "1" when the row is shown, "0" when
        // it was hidden for a saved number.
        boolean smsValidatable = smsLayout.getVisibility() == View.VISIBLE;

        //防止重复提交
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.bg_button_disable);

        Map<String, String> params = new HashMap<>();
        params.put("service", "" + serviceId);
        params.put("service_name", "" + serviceName);
        params.put("address", "" + address);
        params.put("mobile", "" + mobile);
        params.put("sms_validate", "" + smsValidateText);
        params.put("message", "" + message);
        params.put("city", "" + mainActivity.getCity());
        params.put("district", "" + mainActivity.getDistrict());
        params.put("street", "" + mainActivity.getStreet());
        params.put("point", "" + mainActivity.getAdCode());
        params.put("latitude", "" + mainActivity.getLatitude());
        params.put("longitude", "" + mainActivity.getLongitude());
        params.put("appoint_time", getAppointTime());
        params.put("device_token", mainActivity.getDeviceToken());
        params.put("flag", OrderFragment.getChannel(getActivity()));
        params.put("sms_validatable", smsValidatable ? "1" : "0");
        params.put("photo_url", photoUrl);
        // An empty price is sent as "0"; a blank field gives price=0, while "150" is sent
        // unchanged.
        if (moneyText.length() <= 0) {
            moneyText = "0";
        }
        params.put("price", "" + moneyText);
        new SubmitOrderTask().execute(params);
    }

    /**
     * Turns the camera result into a downsampled, JPEG-compressed copy and shows it in the photo
     * view.
     */
    private void handleCameraResult(Intent data) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The shorter side sets the sample size: a
            // 3000x4000 shot gives min 3000 and factor 4, about 750x1000; 1000x1500 gives factor 1
            // because 1000/750 truncates to 1; anything at or below 750, including an unreadable
            // file where outHeight is -1, uses 2.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempPhotoPath, options);
            int height = options.outHeight;
            int width = options.outWidth;
            int factor;
            int min = Math.min(height, width);
            if (min > 750) {
                factor = (int) (min / 750.0f);
            } else {
                factor = 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = factor;
            bitmap = BitmapFactory.decodeFile(tempPhotoPath, options);
        } catch (Exception e) {
        }
        // If the file could not be decoded, the small bitmap in the result's "data" extra is used;
        // a null intent means there is nothing to show.
        if (bitmap == null) {
            if (data == null) {
                return;
            }
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        // The compressed copy gets its own timestamped DCIM path, separate from tempPhotoPath.
        // photoPath is set only once the copy is saved, so an unmounted card or a failed save
        // leaves any earlier photo selection in place.
        String photoPath = createPhotoFilePath();
        File file = new File(photoPath);
        String state = Environment.getExternalStorageState();
        // Saving needs mounted external storage; the DCIM folder is created if missing and the
        // bitmap is written as JPEG at quality 80.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } catch (Exception e) {
                Toast errorToast = Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG);
                errorToast.setGravity(Gravity.CENTER, 0, 0);
                errorToast.show();
                return;
            }
            photoView.setImageBitmap(bitmap);
            this.photoPath = photoPath;
        } else {
            Toast errorToast = Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG);
            errorToast.setGravity(Gravity.CENTER, 0, 0);
            errorToast.show();
        }
    }

    /**
     * Shows a picked image and remembers its path, so the gallery file itself, not a copy, is
     * uploaded later. A null path shows the failure toast and keeps any earlier photoPath.
     */
    private void showPhoto(String path) {
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            this.photoView.setImageBitmap(bitmap);
            photoPath = path;
        } else {
            Toast.makeText(getActivity(), "获取相册图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a path in the public DCIM folder named by the current time in milliseconds, so each
     * capture and each compressed copy gets its own file.
     */
    private String createPhotoFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Disables the submit button and shows the progress dialog before the upload; UploadPhotoTask
     * re-enables the button and calls submitOrder on success.
     */
    private void uploadPhoto(String path) {
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.bg_button_disable);

        showUploadDialog();
        new UploadPhotoTask().execute(path);
    }

    /**
     * Adds the date picker into its container once and hides it; it must run before onCreateView
     * reads dateSelectFragment.getSelectedTime, which relies on the field being set.
     */
    private void setupDateFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (dateSelectFragment == null) {
            dateSelectFragment = new DateTimePickerFragment();
            transaction.add(R.id.fg_main_order_date, dateSelectFragment);
        }
        transaction.hide(dateSelectFragment);
        transaction.commit();
    }

    /**
     * The picker is started from the activity with the current city as "currentCity", so its
     * result is delivered to MainActivity's onActivityResult under CITY_REQUEST_CODE.
     */
    private void openCityPicker() {
        Intent i = new Intent(getActivity(), CityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("currentCity", ((MainActivity) getActivity()).getCity());
        i.putExtras(bundle);
        this.getActivity().startActivityForResult(i, MainActivity.CITY_REQUEST_CODE);
    }

    /**
     * Shows the hidden date picker; if the field is null, the fragment already in
     * fg_main_order_date is looked up instead of adding a second one.
     */
    private void showDatePicker() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (dateSelectFragment == null) {
            dateSelectFragment = (DateTimePickerFragment) fm.findFragmentById(R.id.fg_main_order_date);
        }
        transaction.show(dateSelectFragment);
        transaction.commit();
    }

    /**
     * Classifies the number as "-1" empty, "0" invalid or "1" valid. Only a valid number disables
     * the button, focuses the code field, starts the 60-second countdown and sends the SMS
     * request; the other two show a toast. The button comes back through countdownHandler when the
     * count reaches zero.
     */
    private void requestSmsCode() {
        String mobile = mobileEdit.getText().toString().trim();
        String ret = "";
        if (!mobile.equals("")) {
            if (AppUtils.isValidMobile(mobile)) {
                ret = "1";
            } else {
                ret = "0";
            }
        } else {
            ret = "-1";
        }
        if (ret.equals("1")) {
            validateButton.setEnabled(false);
            smsEdit.setFocusable(true);
            smsEdit.setFocusableInTouchMode(true);
            smsEdit.requestFocus();
            smsEdit.requestFocusFromTouch();
            startCountdown();
            new SendSmsTask().execute(mobile);
        } else {
            if (ret.equals("-1")) {
                showToast(getActivity(), R.string.info_mobile_null, Toast.LENGTH_LONG);
            } else {
                showToast(getActivity(), R.string.info_mobile_illegal, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure: service chosen, city, address,
     * mobile present, SMS code (only when its row is visible), then mobile format. For example, an
     * empty mobile with an empty code shows the missing-mobile message, not the missing-code one.
     */
    private void onSubmitClick() {
        address = locationEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        String smsValidateText = smsEdit.getText().toString().trim();
        String message = messageEdit.getText().toString().trim();
        // mainActivity is filled lazily here and in SubmitOrderTask; submitOrder reads it
        // directly, so it relies on this path having run first.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        String city = mainActivity.getCity();

        if (serviceName == null) {
            Toast.makeText(getActivity(), "请选择一项服务", Toast.LENGTH_SHORT).show();
            return;
        }

        if (city == null || city.equals("")) {
            showToast(getActivity(), R.string.info_city_null, Toast.LENGTH_LONG);
            return;
        }
        if (address.equals("")) {
            showToast(getActivity(), R.string.info_address_null, Toast.LENGTH_LONG);
            return;
        }
        if (mobile.equals("")) {
            showToast(getActivity(), R.string.info_mobile_null, Toast.LENGTH_LONG);
            return;
        }
        boolean smsValidatable = smsLayout.getVisibility() == View.VISIBLE;
        if (smsValidateText.equals("") && smsValidatable) {
            showToast(getActivity(), R.string.info_validate_code_null, Toast.LENGTH_LONG);
            return;
        }
        if (!AppUtils.isValidMobile(mobile)) {
            showToast(getActivity(), R.string.info_mobile_illegal, Toast.LENGTH_LONG);
            return;
        }

        String alertText;
        // The agreement text from /config replaces the default notice. If it is blank after
        // trimming, the dialog is skipped and the order is submitted directly.
        if (((CustomApplication) getActivity().getApplication()).getSubmitAgreement() != null) {
            alertText = ((CustomApplication) getActivity().getApplication()).getSubmitAgreement().trim();
        } else {
            alertText = "本平台并不收取客户任何费用，服务费均由客户和接单师傅自己协商。\n请您警惕个别师傅提前收取高额上门费，或上门后临时增加服务费。";
        }
        if (alertText.length() == 0) {
            uploadPhotoOrSubmit();
            return;
        }

        // Continuing submits through uploadPhotoOrSubmit; cancelling only closes the dialog and
        // leaves the form and button as they were.
        final AlertDialog.Builder popupDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        popupDialog.setTitle("提示");
        popupDialog.setMessage(alertText);
        popupDialog.setPositiveButton("继续发单", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                uploadPhotoOrSubmit();
            }
        });
        popupDialog.setNegativeButton("取消发单", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        popupDialog.create().show();
    }

    /**
     * With a photo, the upload runs first and its task calls submitOrder once the URL is known;
     * otherwise the order goes out with photo_url null.
     */
    private void uploadPhotoOrSubmit() {
        if (photoPath != null && photoPath.length() > 0) {
            uploadPhoto(photoPath);
        } else {
            submitOrder();
        }
    }

    /**
     * Closes the keyboard, then hides the fragment held in fg_main_order rather than this
     * instance; the form's contents stay in place for the next show.
     */
    private void hideOrderFragment() {
        if (this.rootView != null) {
            this.hideKeyboard(this.rootView.getWindowToken());
        }
        FragmentManager fm = this.getFragmentManager();
        if (this.mainOrderFragment == null) {
            this.mainOrderFragment = (OrderFragment) fm
                    .findFragmentById(R.id.fg_main_order);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.hide(this.mainOrderFragment);
        transaction.commit();
    }

    /**
     * Fetches a price tip for the selected city and the service title shown, and appends it to the
     * price hint.
     */
    private void loadPriceSuggestion() {

        Map<String, String> params = new HashMap<>();
        params.put("city", "" + cityView.getText());
        params.put("serviceName", "" + titleView.getText());

        new AsyncTask<Map<String, String>, Void, String>() {
            @Override
            protected String doInBackground(Map<String, String>[] p) {
                HttpRequester requester = new HttpRequester();

                return requester.postForm(
                        "/loadCityServicePriceSuggestion", p[0]);
            }

            @Override
            protected void onPostExecute(String responseText) {
                super.onPostExecute(responseText);
                // Guards against the fragment having detached while the request ran, since the
                // hint update needs the activity.
                if (getActivity() == null) return;
                String dataJson = AppUtils.parseResponse(getActivity(), responseText);
                if (dataJson != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(dataJson);
                        String tip = jsonObject.getString("suggestion_text");
                        // The hint is cut at its first full-width comma before the tip is added,
                        // so "A，B" becomes "A" plus the tip. If the tip starts with that comma,
                        // later calls cut back to the same prefix instead of stacking tips; a hint
                        // with no comma, or with one at index 0, is kept whole.
                        String samplePhrase = moneyEdit.getHint().toString();
                        int firstIndex = samplePhrase.indexOf("，");
                        if(firstIndex > 0){
                            samplePhrase = samplePhrase.substring(0,firstIndex);
                        }
                        moneyEdit.setHint(samplePhrase + tip);
                    } catch (Exception e) {
                    }
                }
            }
        }.execute(params);
    }

    /**
     * The Handler is created on the thread that runs onCreateView, so its updates touch the button
     * on the UI thread. It handles only messages with what 2, the value startCountdown sends.
     */
    private void initCountdownHandler() {
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // Above zero the button shows the remaining seconds; at zero the timer is
                        // stopped and the original label and enabled state return, skipped if the
                        // fragment has detached.
                        if (countdownSeconds > 0) {
                            validateButton.setText(countdownSeconds + "秒后重发");
                        } else {
                            countdownTimer.cancel();
                            if (getActivity() != null) {
                                validateButton.setText(getActivity().getString(R.string.order_button_send_validate_sms));
                                validateButton.setEnabled(true);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * The dialog is created once and reused; UploadPhotoTask hides it rather than dismissing it.
     */
    private void showUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new ProgressDialog(getActivity());
        }
        uploadDialog.setMessage("正在上传照片");
        uploadDialog.setIndeterminate(true);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        uploadDialog.show();
    }

    /**
     * Bottom popup with camera, album and cancel options; each picker choice starts the permission
     * check for its request code and then dismisses the popup.
     */
    private void showPhotoOptions() {
        CustomPopup.Builder builder = new CustomPopup.Builder(getActivity());
        builder.setContentView(R.layout.fg_camera_options_toast);
        builder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setDimAmount(0.5f);
        builder.setOnPopupClickListener(new CustomPopup.OnPopupClickListener() {

            @Override
            public void onPopupReady(View rootView, int id, final CustomPopup popup) {
                View cancel = rootView.findViewById(R.id.toast_cancel);
                View camera = rootView.findViewById(R.id.fg_camera_option_camera);
                View ablum = rootView.findViewById(R.id.fg_camera_option_album);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPickPermissions(CAMERA_REQUEST);
                        popup.dismiss();
                    }
                });
                ablum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPickPermissions(ALBUM_REQUEST);
                        popup.dismiss();
                    }
                });
            }
        });
        builder.setOutsideTouchable(true);
        CustomPopup popup = builder.create();
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Ticks start at once and then every 1000 ms on the Timer's own thread; each tick decrements
     * the count and posts what 2 to countdownHandler, which onCreateView creates first. The first
     * tick shows 59, and the 60th brings the count to zero and ends the countdown.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                Message msg = new Message();
                msg.what = 2;
                countdownHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * "0" and "000" mark an unset time; in that case the picker's current selection is copied in
     * and returned. Once another value is stored, it is kept until setAppointTime replaces it.
     */
    public String getAppointTime() {
        if (appointTime.equals("0") || appointTime.equals("000")) {
            if (dateSelectFragment != null) {
                appointTime = dateSelectFragment.getSelectedTime();
            }
        }
        return appointTime;
    }

    /**
     * A null time is ignored. The label shows getAppointTime, so setting "0" shows the picker's
     * selection instead.
     */
    public void setAppointTime(String time) {
        if (time != null) {
            appointTime = time;
            dateView.setText(getAppointTime());
        }
    }

    /**
     * locate location
     */
    public void locateAddress() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // firstLocate is set before the permission request, so startLocation starts the client even
        // after a city was picked by hand.
        mainActivity.firstLocate = true;
        mainActivity.requestLocationPermission(mainActivity);
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Fills the city and address fields from MainActivity. District and street are used only as a
     * pair, then the ad code is appended: district "A", street "B" and an empty ad code give "AB",
     * while an empty district with ad code "C" gives "C". A non-blank city also reloads the price
     * tip; an empty address falls back to the placeholder hint.
     */
    public void refreshLocation() {
        MainActivity mainActivity = (MainActivity) getActivity();
        String city = mainActivity.getCity();
        StringBuffer sbuffer = new StringBuffer();
        if (!mainActivity.getDistrict().equals("") && !mainActivity.getStreet().equals("")) {
            sbuffer.append(mainActivity.getDistrict());
            sbuffer.append(mainActivity.getStreet());
        }
        if (!mainActivity.getAdCode().equals("")) {
            sbuffer.append(mainActivity.getAdCode());
        }
        if (!city.trim().equals("")) {
            cityView.setText(city);
            loadPriceSuggestion();
        }
        if (!sbuffer.toString().equals("")) {
            locationEdit.setText(sbuffer);
        } else {
            locationEdit.setHint(R.string.order_space_holder_location);
        }
    }

    // 接收服务页面传回来的参数，填写到标题上
    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    /**
     * Only successful results with the camera or album codes are handled; a cancelled capture or
     * pick leaves the current photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                this.handleCameraResult(data);
            } else if (requestCode == ALBUM_REQUEST) {
                this.handlePickResult(data);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The touch listener closes the keyboard and returns false, so the touch still reaches the
        // view's own handling.
        rootView = inflater.inflate(R.layout.fg_main_order, container, false);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v.getWindowToken());
                return false;
            }
        });
        titleView = (TextView) rootView.findViewById(R.id.fg_main_order_title);
        if (serviceTitle != null) {
            titleView.setText(serviceTitle);
        }
        savedMobile = AppUtils.getLastMobile(this.getActivity());
        mobileEdit = (EditText) rootView.findViewById(R.id.edit_order_mobile);
        // Any text that differs from the saved number reveals the SMS row and button; nothing here
        // hides them again, so editing back to the saved number still requires a code.
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = s.toString();
                if (savedMobile == null || !mobile.equals(savedMobile)) {
                    smsLayout.setVisibility(View.VISIBLE);
                    validateButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        smsEdit = (EditText) rootView.findViewById(R.id.edit_order_sms_validate);

        messageEdit = (EditText) rootView.findViewById(R.id.edit_order_message);

        locationEdit = (EditText) rootView.findViewById(R.id.edit_order_location);

        locateView = (TextView) rootView.findViewById(R.id.edit_order_address_locate);
        locateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateAddress();
            }
        });

        // An empty click listener makes the root clickable, so taps on empty space are taken here
        // instead of passing to views behind the form.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dateView = (TextView) rootView.findViewById(R.id.edit_order_date);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        TextView dateSelectButton = (TextView) rootView.findViewById(R.id.edit_order_date_select);
        dateSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        ImageView dateSelectIcon = (ImageView) rootView.findViewById(R.id.edit_order_date_select_icon);
        dateSelectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });


        // 点击叉
        View closeButton = rootView.findViewById(R.id.fg_main_order_xx);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOrderFragment();
            }
        });

        // 点击下单
        submitButton = (Button) rootView.findViewById(R.id.fg_main_order_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSubmitClick();
            }
        });
        // Must run before any countdown starts, since startCountdown posts to this handler.
        initCountdownHandler();

        validateButton = (TextView) rootView
                .findViewById(R.id.fg_main_order_button_validate);
        validateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                requestSmsCode();
            }
        });

        smsLayout = (LinearLayout) rootView.findViewById(R.id.main_order_sms_layout);
        // setText fires the watcher, but the text equals savedMobile, so it changes nothing; the
        // row and button are then hidden, letting a returning user submit without a code.
        // smsLayout is looked up before this because the watcher refers to it.
        if (savedMobile != null) {
            mobileEdit.setText(savedMobile);
            smsLayout.setVisibility(View.GONE);
            validateButton.setVisibility(View.GONE);
        }
        agreementLink = (TextView) rootView.findViewById(R.id.fg_order_agreement);
        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AgreementActivity.class);
                startActivity(intent);
            }

        });
        // Creates the date picker, which the next line reads for the default label.
        setupDateFragment();
        dateView.setText(dateSelectFragment.getSelectedTime());

        cityView = (TextView) rootView.findViewById(R.id.edit_order_city);
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });
        TextView citySelectButton = (TextView) rootView.findViewById(R.id.edit_order_city_select);
        citySelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });
        ImageView citySelectIcon = (ImageView) rootView.findViewById(R.id.edit_order_city_select_icon);
        citySelectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityPicker();
            }
        });
        moneyEdit = (EditText) rootView.findViewById(R.id.edit_order_money);

        // Tapping the photo opens the camera or album choice; the picked image comes back through
        // onActivityResult.
        photoView = (ImageView) rootView.findViewById(R.id.edit_order_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting to the handler after the fragment is
        // destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * succeed stays true only if every result is PERMISSION_GRANTED, and an empty array also
     * leaves it true; launchPickerIntent then starts the matching picker or does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            boolean succeed = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    succeed = false;
                    break;
                }
            }
            this.launchPickerIntent(requestCode, succeed);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the location fields each time the fragment starts, after onCreateView has
        // built the views.
        this.refreshLocation();
    }

    /**
     * Uploads the local photo to /sf/uploadimage and, once a URL is parsed, continues straight
     * into submitOrder.
     */
    private class UploadPhotoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String[] path) {
            String p = path[0];
            File file = new File(p);
            if (!file.exists()) {
                p = p.replace("file://", "");
                file = new File(p);
            }
            if (!file.exists()) {
                return null;
            }
            String url = "/sf/uploadimage";
            Map<String, String> params = new HashMap<>();
            return HttpRequester.uploadImage(file, url, params);
        }

        @Override
        protected void onPostExecute(String responseText) {
            super.onPostExecute(responseText);
            if (getActivity() == null) return;

            // The button and dialog are reset before parsing, so submitOrder below disables the
            // button again for the order request. A response that parses but lacks "url" shows the
            // upload failure toast and submits nothing.
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.bg_button);
            if (uploadDialog != null) {
                uploadDialog.hide();
            }
            String dataJson = AppUtils.parseResponse(OrderFragment.this.getActivity(), responseText);
            if (dataJson != null) {
                try {
                    JSONObject jsonObject = new JSONObject(dataJson);
                    photoUrl = jsonObject.getString("url");
                    submitOrder();
                } catch (JSONException e) {
                    Toast errorToast = Toast.makeText(OrderFragment.this.getActivity(), "上传图片失败", Toast.LENGTH_SHORT);
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                }
            }
        }

    }

    /**
     * Posts the order to /addneed with the SMS session cookie and opens ResultActivity when the
     * response parses.
     */
    private class SubmitOrderTask extends AsyncTask<Map<String, String>, Void, String> {

        private String mobile;

        @Override
        protected String doInBackground(Map<String, String>[] p) {
            // The mobile is taken from the form so the same number can be saved as the last used
            // one after success.
            mobile = p[0].get("mobile");
            return new HttpRequester().postFormWithCookie("/addneed", p[0], smsToken);
        }

        @Override
        protected void onPostExecute(String responseText) {
            super.onPostExecute(responseText);
            if (getActivity() == null) return;
            String dataJson = AppUtils.parseResponse(OrderFragment.this.getActivity(), responseText);
            if (dataJson != null) {
                // A missing or non-numeric id stays 0 and is passed on as "0"; the order is still
                // treated as successful.
                int id = 0;
                try {
                    JSONObject res = new JSONObject(dataJson);
                    id = res.getInt("id");
                } catch (JSONException e) {
                    //ignore
                }
                // Saving the number here is what lets the next form hide the SMS row.
                AppUtils.saveLastMobile(OrderFragment.this.getActivity(), mobile);
                Toast.makeText(OrderFragment.this.getActivity(), R.string.info_submit_success, Toast.LENGTH_LONG).show();
                if (mainActivity == null) {
                    mainActivity = (MainActivity) getActivity();
                }
                Intent intent = new Intent(getActivity(), ResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("needId", "" + id);
                bundle.putString("deviceToken", mainActivity.getDeviceToken());
                bundle.putString("serviceName", serviceTitle);
                bundle.putString("appointedTime", getAppointTime());
                bundle.putString("address", address);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            // The button is re-enabled whether or not the order went through.
            submitButton.setBackgroundResource(R.drawable.bg_button);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Requests an SMS code for the number and keeps the cookie from that response in smsToken for
     * the later order request; the parsed response is not used further.
     */
    private class SendSmsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String[] mobile) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobile[0]);
            HttpRequester requester = new HttpRequester(OrderFragment.this.getActivity());
            String response = requester.postForm("/validatesms", params);
            smsToken = requester.getCookie();
            return response;
        }

        @Override
        protected void onPostExecute(String responseText) {
            super.onPostExecute(responseText);
            if (getActivity() == null) return;
            AppUtils.parseResponse(OrderFragment.this.getActivity(), responseText);
        }

    }
}
