/*
 * Bridge whose @JavascriptInterface methods page JavaScript can call once this object is
 * registered on a WebView. They let the page show snackbars through AppUtils, drive one shared
 * loading dialog, show alerts, open URLs, clear the cache, load contacts and store the user in
 * DataHolder. The boolean methods return true on every normal path, so the value carries no
 * status. The static sendCustomEvent works the other way, pushing an event with Base64-encoded
 * data into a page.
 */
package sn.paytech.Service;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import sn.paytech.MainActivity;
import sn.paytech.R;

public class JAndroidInterface {
    /**
     * Used for dialogs, intents, permission checks and UI-thread posting; getAllContact also
     * requires it to be a MainActivity.
     */
    private Activity mActivity;
    private static final String TAG = "JInterface";


    public JAndroidInterface(Activity activity, WebView webView) {
        this.mActivity = activity;
        mWebView = webView;
    }

    /**
     * Null until the first showLoader, then reused, so showLoader and hideLoader always act on the
     * same dialog.
     */
    private ProgressDialog mProgressDialog;


    private final WebView mWebView ;

    @JavascriptInterface
    public String getPhoneImei( String notification) {
        Log.d(TAG, "getPhoneImei"+(notification==null?"":notification));

        return AppUtils.requestPhoneImei();
    }


    @JavascriptInterface
    public boolean finishActivity( String notification) {
        // finishAffinity closes this activity and every activity below it in the task with the
        // same affinity; the argument is ignored.
        mActivity.finishAffinity();
        return true;
    }

    @JavascriptInterface
    public boolean hideLoader( String notification) {
        Log.d(TAG, "hideLoader"+(notification==null?"":notification));
        // The null and isShowing checks make this do nothing before any showLoader or when called
        // twice.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        return true;
    }

    /**
     * Show toast
     *
     * @param message
     */
    @JavascriptInterface
    public boolean showToast( String message) {
        Log.d(TAG, "showToast" + (message == null ? "" : message));
        AppUtils.successSnakbar(message, Snackbar.LENGTH_SHORT);

        return true;
    }


    /**
     * Open url by external browser
     *
     * @param urlStr String
     */

    @JavascriptInterface
    public boolean openUrl( String urlStr) {
        Log.d("openUrl", "openUrl" + (urlStr == null ? "" : urlStr));
        // Only ActivityNotFoundException, raised when no installed app handles the URI, is caught
        // and shown as a long toast; true is still returned.
        try {
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.no_app_to_handle_url, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Clear cache
     *
     * @param notification
     */

    @JavascriptInterface
    public boolean emptyCache( String notification) {
        Log.d("emptyCache", "emptyCache"+(notification==null?"":notification));
        // Bridge calls arrive off the main thread and WebView methods must run on the UI thread,
        // so the clear is posted there and happens after true is returned.
        mActivity.runOnUiThread(() -> mWebView.clearCache(true));
        return true;
    }


    /**
     * Show toast
     *
     * @param message
     */
    @JavascriptInterface
    public boolean showErrorToast(String message) {
        Log.d(TAG, "showErrorToast"+(message == null ? "" : message));
        AppUtils.errorSnakbar(message, Snackbar.LENGTH_SHORT);
        return true;
    }


    /**
     * Show toast
     *
     * @param message
     */
    @JavascriptInterface
    public boolean showInfoToast(String message) {
        Log.d(TAG, "showInfoToast"+(message == null ? "" : message));
        AppUtils.infoSnakbar(message, Snackbar.LENGTH_SHORT);
        return true;
    }


    /**
     * Show toast
     *
     * @param message
     */
    @JavascriptInterface
    public boolean showWarningToast(String message) {
        Log.d(TAG, "showWarningToast"+(message == null ? "" : message));
        AppUtils.warningSnakbar(message, Snackbar.LENGTH_SHORT);
        return true;
    }

    @JavascriptInterface
    public boolean sendCurrentUser( String user) {
        Log.d(TAG, "sendCurrentUser"+(user==null?"":user));
        // The raw string is stored as the user; an empty string is still non-null, so it shows the
        // connected message.
        DataHolder.setUser(user);
        return true;
    }

    @JavascriptInterface
    public boolean showLoader(String notification) {
        Log.d(TAG, "showLoader"+(notification==null?"":notification));

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity, R.style.CustomDialogTheme);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            // Neither back nor an outside touch closes the dialog, so only hideLoader dismisses
            // it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        return true;
    }

    @JavascriptInterface
    public boolean showAlert(String title, String message) {
        Log.d(TAG, "showAlert"+(title==null?"":title));
        // If either argument is null, no dialog is shown, yet true is returned.
        if (title == null || message == null) {
            return true;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
        return true;
    }

    @JavascriptInterface
    public boolean getAllContact(String notification) {
        Log.d(TAG, "getContact"+(notification==null?"":notification));
        // Posted to the UI thread. When READ_CONTACTS is missing, only the request with
        // MainActivity.REQUEST is made and loadContact is not called here.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] PERMISSIONS_CONTACTS = {Manifest.permission.READ_CONTACTS};
                if (!MainActivity.hasPermissions(mActivity, PERMISSIONS_CONTACTS)) {
                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS_CONTACTS, MainActivity.REQUEST);
                } else {
                    ((MainActivity)mActivity).loadContact();
                }
            }
        });

        return true;
    }

    /**
     * Base64 stops quotes in data from ending the single-quoted JavaScript literal, but event is
     * inserted raw and must hold no single quote; null data throws. For data "hi", the page runs
     * sendCustomEvent('NEW_NOTIFICATION_EVENT', 'aGk=').
     */
    public static void sendCustomEvent( WebView webView, String event,String data){
        Log.d(TAG,"sendCustomEvent"+data);
        byte[] encodeByte = Base64.encode(data.getBytes(), Base64.DEFAULT);
        Log.d(TAG, "sendCustomEvent "+String.format("sendCustomEvent('%s', '%s');",event,new String(encodeByte)));

        webView.loadUrl(String.format("javascript:sendCustomEvent('%s', '%s');",event,new String(encodeByte)), null);
    }
}
