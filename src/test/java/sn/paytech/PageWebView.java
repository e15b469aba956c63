package sn.paytech;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the portal's page: a WebView that has the page's title and keeps every URL it loads. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static String title;
    final List<String> loads = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        loads.add(url);
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    /** As on a device, the WebView refuses a call from a thread other than the UI thread. */
    @Implementation
    @Override
    protected void clearCache(boolean includeDiskFiles) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
        }
        super.clearCache(includeDiskFiles);
    }

    static PageWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    /** The data of the last sendCustomEvent(event, base64) the page received, decoded. */
    static String lastEvent(WebView webView, String event) {
        Matcher m = Pattern.compile("javascript:sendCustomEvent\\('" + event + "', '([^']*)'\\);", Pattern.DOTALL)
                .matcher(of(webView).getLastLoadedUrl());
        if (!m.matches()) {
            throw new AssertionError("no " + event + " in " + of(webView).getLastLoadedUrl());
        }
        return new String(Base64.decode(m.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** The snackbar shown on the activity: its text, or null where none shows. */
    static TextView snackbarText(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    static int snackbarColor(Activity activity) {
        View bar = (View) snackbarText(activity).getParent().getParent();
        return ((ColorDrawable) bar.getBackground()).getColor();
    }
}
