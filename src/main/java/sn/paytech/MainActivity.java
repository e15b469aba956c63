/*
 * Hosts a web portal in a full-screen WebView behind a splash image, and retries an entry page
 * every two seconds until its title contains a pipe character or connectivity returns. onCreate
 * sets up a network monitor, the layout, a notification broadcast receiver and then the WebView,
 * which loads either the launch Intent's URI, when its scheme and host match the portal's, or the
 * portal's home URL. Links to other hosts go to external apps, and pop-up windows open in a child
 * WebView laid over the main one until it is closed or backed out of. Page scripts reach a
 * JavaScript bridge named JAndroid, and contact lists and notification payloads return to the page
 * as custom events through JAndroidInterface.sendCustomEvent.
 */
package sn.paytech;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.androidstudy.networkmanager.Tovuti;
import com.google.android.material.snackbar.Snackbar;
import com.gun0912.tedpermission.PermissionListener;
import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.main.FieldType;
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sn.paytech.Service.AppUtils;
import sn.paytech.Service.Constant;
import sn.paytech.Service.JAndroidInterface;

public class MainActivity extends AppCompatActivity implements PermissionListener {
    /**
     * Its scheme and host decide which URIs count as the app's own in isAppUri and handleUri, and
     * exact matches, with or without a trailing slash, trigger the splash check in onPageFinished.
     */
    private static final String APP_URL = "https://portal.example/app/home";
    static String TAG = MainActivity.class.getSimpleName();
    /**
     * Non-null only while a pop-up window is showing; onKeyDown uses this to decide which view
     * Back acts on.
     */
    private WebView childWebView;
    /**
     * Launch URI kept so that onPageFinished also treats it as an entry page.
     */
    private String loadedUri;
    private BroadcastReceiver mBoadcastReceiver;
    /**
     * Entry page whose last load had no pipe in its title; the network listener reloads it on
     * reconnect, and statusSwitch clears it after a good load.
     */
    private String lastFailledUrl = null;
    private AppCompatImageView mSplashScreen;
    private ConstraintLayout parentPanel;
    private FrameLayout poweredBy;
    private WebView mWebView;
    /**
     * Set only at the end of onWebViewReady, so a connectivity event arriving earlier does not
     * load into an unconfigured WebView.
     */
    private boolean mWebViewIsReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        // Hands this activity to the AppController singleton before any other setup runs.
        AppController.getInstance().setActivity(this);
        setupNetworkListener();
        // Must run before anything touches mWebView, mSplashScreen, poweredBy or parentPanel,
        // because it assigns them from the layout.
        setupUI();
        setupBroadcastRecever();
        // This only calls onWebViewReady, so the WebView is configured and loaded during onCreate
        // without any permission request.
        setupAppPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getInstance relies on createInstance having already run in onWebViewReady during
        // onCreate; syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onWebViewReady() {
        // createInstance has to come before every getInstance call, including those in onResume
        // and onPageFinished.
        CookieSyncManager.createInstance(this);
        setupWebViewOption();
        setupWebViewClient();
        loadEmbededApp();
        mWebViewIsReady = true;
    }

    private void setupNetworkListener() {
        // Of the three callback values, only the connected flag is used.
        Tovuti.from(this).monitor((connectionType, isConnected, isFast) -> {
            if (isConnected) {
                // Reloads only a page that statusSwitch recorded as failed, then clears it so each
                // reconnect retries it once.
                if (lastFailledUrl != null && mWebViewIsReady) {
                    mWebView.loadUrl(lastFailledUrl);
                    lastFailledUrl = null;
                }
            } else {
                AppUtils.errorSnakbar(getString(R.string.no_internet), Snackbar.LENGTH_INDEFINITE);
            }
        });
    }

    private void setupBroadcastRecever() {
        // The raw JSON extra is passed unchanged as the payload of a NEW_NOTIFICATION_EVENT custom
        // event on the page.
        mBoadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase(Constant.NEW_NOTIFICATION_EVENT)) {
                        try {
                            JAndroidInterface.sendCustomEvent(mWebView, Constant.NEW_NOTIFICATION_EVENT, intent.getStringExtra(Constant.KEY_RAW_JSON_DATA_NOTIFICATION));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.NEW_NOTIFICATION_EVENT);
        // Registered again in onRestart and unregistered in onStop, so the receiver is live from
        // creation or restart until the activity stops.
        registerReceiver(mBoadcastReceiver, filter);
    }

    private void unregisterBroadcastRecever() {
        if (mBoadcastReceiver != null)
            try {
                unregisterReceiver(mBoadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    private void loadEmbededApp() {
        Uri data = getIntent().getData();
        if (data != null && isAppUri(data)) {
            loadedUri = data.toString();
            // The load is deferred by 100 ms through the view's message queue instead of being
            // done inline.
            mWebView.postDelayed(() -> mWebView.loadUrl(data.toString()), 100);
        } else {
            mWebView.postDelayed(() -> mWebView.loadUrl(APP_URL), 100);
        }
    }

    private static boolean isAppUri(Uri uri) {
        Uri appUri = Uri.parse(APP_URL);
        String host = uri.getHost();
        return appUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && host != null && appUri.getHost().equalsIgnoreCase(host);
    }

    private void setupWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only entry pages are checked: the home URL or the launch URI, each also with a
                // trailing slash; other portal pages never change splash visibility.
                if (url.equalsIgnoreCase(APP_URL) || url.equalsIgnoreCase(APP_URL + "/") || (loadedUri != null && (url.equalsIgnoreCase(loadedUri) || url.equalsIgnoreCase(loadedUri + "/")))) {
                    String pageTitle = mWebView.getTitle();
                    // A title containing "|" is taken as proof that the real page rendered; any
                    // other title, or a null one, counts as a failure and schedules a retry.
                    if (pageTitle != null && pageTitle.toLowerCase().contains("|")) {
                        statusSwitch(0, url);
                    } else {
                        statusSwitch(-1, url);
                    }
                }
                // On API 21 and above, CookieManager.flush also writes cookies to persistent
                // storage.
                CookieSyncManager.getInstance().sync();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route to handleUri; this string form is the one called on older
                // API levels.
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            private boolean handleUri(final Uri uri) {
                Log.i(TAG, "Uri =" + uri);
                final String host = uri.getHost();
                // Only the host is compared, so any scheme or path on the portal host stays in the
                // WebView.
                if (host != null && host.equalsIgnoreCase(Uri.parse(APP_URL).getHost())) {
                    // Returning false means that you are going to load this url in the webView itself
                    return false;
                } else {
                    // Returning true means that you need to handle what to do with the url
                    // e.g. open web page in a Browser
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no installed app handles the URI, a toast is shown and the WebView
                        // still does not load it, because true is returned.
                        Toast.makeText(MainActivity.this, R.string.no_app_to_handle_url, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
                // Errors are only logged; splash visibility and retries depend solely on
                // onPageFinished.
                Log.d("JInterface", "onReceivedError " + description);

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                Log.d("JInterface", "onReceivedError " + error.getDescription().toString());
            }
        });
        // Page scripts see this object as window.JAndroid; it is attached before loadEmbededApp's
        // delayed first load.
        mWebView.addJavascriptInterface(new JAndroidInterface(this, mWebView), "JAndroid");
    }

    @SuppressLint("ResourceAsColor")
    private void statusSwitch(int code, String url) {
        // Failure path: record the URL, cover the WebView with the splash, and reload the same URL
        // after 2000 ms, which repeats while the title lacks a pipe.
        if (code == -1) {
            lastFailledUrl = url;
            mSplashScreen.setVisibility(View.VISIBLE);
            poweredBy.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.postDelayed(() -> mWebView.loadUrl(url), 2000);
        } else {
            lastFailledUrl = null;
            (new Handler()).postDelayed(() -> runOnUiThread(() -> {
                mSplashScreen.setVisibility(View.INVISIBLE);
                poweredBy.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);
            }), 2000);
        }
    }

    private void setupUI() {
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        mSplashScreen = findViewById(R.id.splash_screen);
        poweredBy = findViewById(R.id.poweredBy);
        parentPanel = findViewById(R.id.parentPanel);

        mSplashScreen.setVisibility(View.VISIBLE);
        poweredBy.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the WebView laid out while the splash covers it.
        mWebView.setVisibility(View.INVISIBLE);
    }

    private void setupAppPermission() {
        onWebViewReady();
    }

    private void setWebSetting(final WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(true);

        // Together with automatic window opening, this is what routes the page's window.open calls
        // to onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setNeedInitialFocus(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layers from KitKat on; older releases fall back to software rendering.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // Pre-Kitkat check
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // True when the app is built debuggable.
        boolean mIsDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (mIsDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    protected void setupWebViewOption() {
        setWebSetting(mWebView);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each pop-up gets the same settings as the main view but a plain WebViewClient,
                // so its links load inside it rather than through handleUri.
                childWebView = new WebView(MainActivity.this);
                setWebSetting(childWebView);
                childWebView.setWebViewClient(new WebViewClient());
                childWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                childWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // When the page closes the pop-up, the main WebView is shown again.
                        parentPanel.removeView(childWebView);
                        childWebView = null;
                        mWebView.setVisibility(View.VISIBLE);
                    }
                });
                // Hiding the main view, splash and footer lets the pop-up fill the panel.
                mWebView.setVisibility(View.GONE);
                mSplashScreen.setVisibility(View.GONE);
                poweredBy.setVisibility(View.GONE);
                parentPanel.addView(childWebView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(childWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through pop-up history first, then closes the pop-up, then steps through
            // main history, and only then falls through to the default handling.
            if (childWebView != null) {
                if (childWebView.canGoBack()) {
                    childWebView.goBack();
                    return true;
                } else {
                    parentPanel.removeView(childWebView);
                    childWebView = null;
                    mWebView.setVisibility(View.VISIBLE);
                    // After closing the pop-up the press is reported as unhandled, without passing
                    // it to super.
                    return false;
                }
            } else if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPermissionGranted() {
        // Granting a permission simply runs the WebView setup.
        onWebViewReady();
    }

    @Override
    public void onPermissionDenied(ArrayList<String> permissions) {
        if (permissions.size() > 0) {
            onWebViewReady();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop stopped the monitor and unregistered the receiver, so both are created again
        // here.
        setupNetworkListener();
        setupBroadcastRecever();
    }

    @Override
    public void onStop() {
        super.onStop();
        Tovuti.from(this).stop();
        unregisterBroadcastRecever();
    }


    /**
     * Returns true below API 23 or when context or permissions is null; otherwise it returns false
     * at the first permission not granted, e.g. {READ_CONTACTS} with that permission denied gives
     * false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Request code matched in onRequestPermissionsResult to trigger contact loading.
     */
    public static final int REQUEST = 112;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST: {
                // Only the first result is checked: when granted, contacts load; otherwise the
                // page gets a failure event with a French message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContact();
                } else {
                    loadContactFailed("Permission non accordé");
                }
                return;
            }
        }
    }

    /**
     * Builds {"success":1,"errorMessage":"","contacts":[{"fullName":..,"phoneNumber":..}]} with
     * each contact's first phone number, then sends it as a LOAD_CONTACT event.
     */
    public void loadContact() {
        try {
            List<ContactData> contacts = new ContactsGetterBuilder(this)
                    .addField(FieldType.NAME_DATA, FieldType.PHONE_NUMBERS)
                    .buildList();
            JSONObject final_result = new JSONObject();
            final_result.put("success", 1);
            final_result.put("errorMessage", "");
            JSONArray list = new JSONArray();
            for (int i = 0; i < contacts.size(); i++) {
                // A contact whose name or first phone number cannot be read throws here and is
                // left out, so the list may be shorter than contacts.
                try {
                    ContactData contactData = contacts.get(i);
                    JSONObject contact = new JSONObject();
                    contact.put("fullName", contactData.getNameData().getFullName());
                    contact.put("phoneNumber", contactData.getPhoneList().get(0).getMainData());
                    list.put(contact);
                } catch (Exception e) {
                }
            }
            final_result.put("contacts", list);
            finishLoadContact(final_result);
        } catch (JSONException e) {
            // A JSONException while building the top-level object sends the failure payload
            // instead.
            loadContactFailed(e.getMessage());
        }
    }

    /**
     * Failure payload has success -1; if even that cannot be built, an empty object is sent, so
     * the page always gets a LOAD_CONTACT event.
     */
    private void loadContactFailed(String errorMessage) {
        try {
            JSONObject final_result = new JSONObject();
            final_result.put("success", -1);
            final_result.put("errorMessage", errorMessage);
            finishLoadContact(final_result);
        } catch (JSONException e) {
            e.printStackTrace();
            finishLoadContact(new JSONObject());
        }
    }

    public void finishLoadContact(JSONObject object) {
        // The object is serialized to a string before it reaches the page.
        JAndroidInterface.sendCustomEvent(mWebView, Constant.LOAD_CONTACT, object.toString());
    }

}
