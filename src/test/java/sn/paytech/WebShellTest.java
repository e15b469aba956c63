/*
 * Launches MainActivity under Robolectric and checks the shell around the portal page: the splash
 * kept until the page has a usable title, which URLs stay in the WebView and which go to other
 * apps, the connectivity snackbar and reload, notification broadcasts forwarded to the page, and
 * popup windows with back-key handling. launchIntent and idle are shared with BridgeTest. idle
 * moves the main looper's clock forward, which is how the tests reach the app's delayed steps.
 * PageWebView shadows every WebView, so its static title decides the title the app reads after a
 * page finishes.
 */
package sn.paytech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.mateware.snacky.Snacky;
import sn.paytech.Service.JAndroidInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class WebShellTest {
    /**
     * The URL loaded when the app is launched without a portal link; BridgeTest compares against
     * it too.
     */
    static final String APP_URL = "https://portal.example/app/home";

    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        // Keeps the controller so tests can later pause, stop and restart the same activity;
        // idle(100) passes the delay before the app URL loads.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        return controller.get();
    }

    private MainActivity launch() {
        return launch(launchIntent());
    }

    /** The intent that Android starts the app with from its launcher entry. */
    static Intent launchIntent() {
        // Gives null if the package declares no launcher activity.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("sn.paytech");
    }

    static void idle(long millis) {
        // Runs every task due by the new clock time, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void launchShowsSplashThenLoadsAppUrl() {
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof AppController);
        // The application's stored activity is this one right after setup, so the activity
        // registers itself during launch.
        assertSame(activity, AppController.getInstance().getActivity());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());

        WebView webView = webView(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poweredBy).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertTrue(shadowOf(webView).getJavascriptInterface("JAndroid") instanceof JAndroidInterface);

        // Worked timing: no URL is loaded after setup or 99 ms later, and the app URL is loaded at
        // 100 ms, so the first load is delayed by 100 ms.
        idle(99);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        idle(1);
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkLoadsPortalUriElseAppUrl() {
        // The link names sn.paytech as its package, so the resolve check shows the manifest sends
        // this portal URL to MainActivity, which must then load the link's own URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/app/pay/42"));
        link.setPackage("sn.paytech");
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals("https://portal.example/app/pay/42", shadowOf(webView(launch(link))).getLastLoadedUrl());

        // A link to another host falls back to APP_URL.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/app/pay/42"));
        assertEquals(APP_URL, shadowOf(webView(launch(other))).getLastLoadedUrl());
    }

    @Test
    public void pageWithTitleShowsWebViewElseReloads() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // With the title "Erreur", finishing a page must not load anything at once; 2000 ms later
        // the finished URL is loaded again while the splash stays and the WebView stays hidden.
        PageWebView.title = "Erreur";
        int loads = PageWebView.of(webView).loads.size();
        client.onPageFinished(webView, APP_URL + "/");
        assertEquals(loads, PageWebView.of(webView).loads.size());
        idle(2000);
        assertEquals(APP_URL + "/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // With the portal's title the page is revealed after a delay: at 1900 ms the WebView is
        // still hidden, and at 2000 ms the splash and footer are hidden and the WebView shown.
        PageWebView.title = "Accueil | Portail";
        client.onPageFinished(webView, APP_URL);
        idle(1900);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.poweredBy).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void portalLinksStayOthersOpenOutside() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false keeps a portal URL in the WebView; true means the app handled the URL itself, here
        // by starting an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/app/history"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/pay"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://bank.example/pay", started.getDataString());
        // A host that only shares the leading portal label still counts as outside and opens in
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.othershop.example/offer"));
        assertEquals("https://portal.othershop.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no activity to resolve an unknown scheme, the URL is still reported handled and a
        // toast explains why nothing opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:pay"));
        assertEquals(activity.getString(R.string.no_app_to_handle_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsSnackbarAndOnlineReloadsFailedPage() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo online = manager.getActiveNetworkInfo();
        // Losing the active network and firing onLost on every registered callback must, once the
        // looper runs, show the no_internet text in an error-coloured snackbar.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        idle(10000);
        assertEquals(activity.getString(R.string.no_internet), PageWebView.snackbarText(activity).getText().toString());
        assertEquals(Snacky.ERROR_COLOR, PageWebView.snackbarColor(activity));

        // A null title makes the finished page count as failed; when the network returns, the app
        // URL must load exactly once, straight from the callback with no idle.
        PageWebView.title = null;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, APP_URL);
        int loads = PageWebView.of(webView).loads.size();
        shadowOf(manager).setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        assertEquals(loads + 1, PageWebView.of(webView).loads.size());
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

        // Stopping must unregister the network callback and restarting must register one again, so
        // connectivity is watched only between start and stop.
        controller.pause().stop();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
        controller.restart().resume();
        assertFalse(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void notificationBroadcastReachesPage() {
        MainActivity activity = launch();
        String data = "{\"title\":\"Paiement reçu\",\"amount\":5000}";
        // The data extra must reach the page as a sendCustomEvent of the same name, carried
        // Base64-encoded in the URL and decoded by lastEvent.
        activity.sendBroadcast(new Intent("NEW_NOTIFICATION_EVENT").putExtra("data", data));
        idle(0);
        assertEquals(data, PageWebView.lastEvent(webView(activity), "NEW_NOTIFICATION_EVENT"));

        // A broadcast sent after a stop and restart must still reach the page.
        controller.pause().stop().restart().resume();
        activity.sendBroadcast(new Intent("NEW_NOTIFICATION_EVENT").putExtra("data", "{\"amount\":700}"));
        idle(0);
        assertEquals("{\"amount\":700}", PageWebView.lastEvent(webView(activity), "NEW_NOTIFICATION_EVENT"));
    }

    private WebView openPopup(MainActivity activity) {
        WebView webView = webView(activity);
        // onCreateWindow gets a WebViewTransport in the message's obj; the app must return true
        // and put its new WebView there, which the test then reads back.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void popupWindowCoversMainUntilClosed() {
        MainActivity activity = launch();
        ViewGroup panel = activity.findViewById(R.id.parentPanel);
        WebView child = openPopup(activity);
        // The popup is added to parentPanel and the main WebView is set to GONE under it.
        assertSame(panel, child.getParent());
        assertEquals(View.GONE, webView(activity).getVisibility());

        // Closing removes the popup from its parent and shows the main WebView again.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        assertNull(child.getParent());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void backGoesBackInChildThenClosesItThenMain() {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        WebView child = openPopup(activity);

        // Back goes back inside the popup while it has history, and the key is reported handled.
        shadowOf(child).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(child).getGoBackInvocations());

        // With no history left, back closes the popup and shows the main WebView.
        shadowOf(child).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(child.getParent());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());

        // Once the popup is gone, back goes back in the main WebView.
        shadowOf(webView(activity)).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }
}
