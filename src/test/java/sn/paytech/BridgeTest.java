/*
 * Calls the methods of the JAndroid bridge that MainActivity gives its WebView, as the page would,
 * and checks what the activity then shows, starts or sends back to the page. Every test first
 * calls page(), which launches the app and fills the activity and webView fields that the later
 * checks read. Replies meant for the page are read from the WebView's last javascript: URL through
 * PageWebView.lastEvent, and snackbars through PageWebView's view lookups. DeviceContacts stands
 * in as the contacts provider, so the contact test reads fixed rows.
 */
package sn.paytech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sn.paytech.WebShellTest.APP_URL;
import static sn.paytech.WebShellTest.idle;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import de.mateware.snacky.Snacky;
import sn.paytech.Service.DataHolder;
import sn.paytech.Service.JAndroidInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class BridgeTest {
    private MainActivity activity;
    private WebView webView;

    /** Launches the app and returns the bridge that the page sees as JAndroid. */
    private JAndroidInterface page() {
        activity = Robolectric.buildActivity(MainActivity.class, WebShellTest.launchIntent()).setup().get();
        // The app URL loads 100 ms after launch, as WebShellTest checks, so this idle lets that
        // load happen before the bridge is used.
        idle(100);
        webView = activity.findViewById(R.id.webview);
        // Looked up by the name the page calls it by; null if nothing was registered under that
        // name.
        return (JAndroidInterface) shadowOf(webView).getJavascriptInterface("JAndroid");
    }

    private void assertSnackbar(String text, int color) {
        // The bridge may post its snackbar to the main looper, so queued tasks run before the
        // shown text and background colour are read.
        idle(0);
        assertEquals(text, PageWebView.snackbarText(activity).getText().toString());
        assertEquals(color, PageWebView.snackbarColor(activity));
    }

    @Test
    public void messagesShowSnackbarOfTheirKind() {
        JAndroidInterface bridge = page();
        // Each kind is checked right after its own call, before the next snackbar appears, with
        // colours taken from Snacky's constants.
        bridge.showToast("Paiement effectué");
        assertSnackbar("Paiement effectué", Snacky.SUCCESS_COLOR);
        bridge.showErrorToast("Paiement refusé");
        assertSnackbar("Paiement refusé", Snacky.ERROR_COLOR);
        bridge.showInfoToast("Paiement en cours");
        assertSnackbar("Paiement en cours", Snacky.INFO_COLOR);
        bridge.showWarningToast("Solde faible");
        assertSnackbar("Solde faible", Snacky.WARNING_COLOR);
    }

    @Test
    public void alertShowsDialogWithOkUnlessTitleOrMessageIsNull() {
        JAndroidInterface bridge = page();
        bridge.showAlert(null, "Message");
        bridge.showAlert("Titre", null);
        // A null title or a null message must show no dialog, so after both calls there is still
        // no latest dialog.
        assertNull(ShadowDialog.getLatestDialog());

        bridge.showAlert("Reçu", "Paiement de 5000 F");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Paiement de 5000 F", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The only button is the neutral one, labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Clicking it and draining the looper must dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loaderShowsOneNonCancelableDialogUntilHidden() {
        JAndroidInterface bridge = page();
        bridge.showLoader(null);
        bridge.showLoader(null);
        // A second showLoader while the loader is up must not stack another dialog, so one dialog
        // is shown in all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's context is a ContextThemeWrapper, so its theme resource id shows which
        // style the loader was built with.
        assertEquals(R.style.CustomDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());

        bridge.hideLoader(null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openUrlStartsViewIntentElseToast() {
        JAndroidInterface bridge = page();
        bridge.openUrl("https://bank.example/receipt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://bank.example/receipt", started.getDataString());

        // With activity checking on, startActivity throws when no activity resolves the intent;
        // the bridge must then show the no_app_to_handle_url toast rather than crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.openUrl("unknown:receipt");
        assertEquals(activity.getString(R.string.no_app_to_handle_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCacheClearsWebViewAndFinishActivityCloses() throws Exception {
        JAndroidInterface bridge = page();
        // The bridge is called from its own thread, as calls from page JavaScript are.
        // PageWebView.clearCache throws off the main thread, so the clear passes only if the
        // bridge hands it to the UI thread, which idle(0) then runs.
        Thread javaBridge = new Thread(() -> bridge.emptyCache(null));
        javaBridge.start();
        javaBridge.join();
        idle(0);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        // No idle runs here, so finish must already have been called when finishActivity returns.
        bridge.finishActivity(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneImeiIsDeviceIdElseInfoSnackbar() {
        JAndroidInterface bridge = page();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Worked case: a device id is set but READ_PHONE_STATE is not held, so getPhoneImei must
        // return an empty string and show an info snackbar instead.
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", bridge.getPhoneImei(null));
        assertSnackbar("Impossible de récupérer le IMEI", Snacky.INFO_COLOR);

        // Both the application's permission and the shadow TelephonyManager's own check are
        // granted before the device id comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("356938035643809", bridge.getPhoneImei(null));
    }

    /** The device's contacts, as the contacts provider serves them. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Builds the cursor on whatever projection is asked for and ignores the selection,
            // arguments and sort order, so each row's three values only line up with a projection
            // of contact id, MIME type and data, the order ContactsGetterBuilder asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Contact 2 has a name and no phone, and contact 3 has two phones; the contact test
            // expects contact 2 left out and contact 3 to report its first number.
            for (Object[] row : new Object[][]{
                    {1L, StructuredName.CONTENT_ITEM_TYPE, "Awa Diop"},
                    {1L, Phone.CONTENT_ITEM_TYPE, "+221770000001"},
                    {2L, StructuredName.CONTENT_ITEM_TYPE, "Moussa Fall"},
                    {3L, StructuredName.CONTENT_ITEM_TYPE, "Fatou Ndiaye"},
                    {3L, Phone.CONTENT_ITEM_TYPE, "+221760000003"},
                    {3L, Phone.CONTENT_ITEM_TYPE, "+221330000003"}}) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * insert, delete and update change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void allContactsAskPermissionThenReachPage() throws Exception {
        // Registered under the contacts authority, so queries on ContactsContract URIs reach
        // DeviceContacts instead of an empty provider.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        JAndroidInterface bridge = page();
        // The first call must only ask for READ_CONTACTS, with MainActivity.REQUEST as the request
        // code.
        bridge.getAllContact(null);
        idle(0);
        assertEquals(MainActivity.REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        String[] asked = {Manifest.permission.READ_CONTACTS};
        // The permission answer is delivered by calling the activity's callback directly; a denial
        // must reach the page as a GET_ALL_CONTACT event with success -1 and the refusal message.
        activity.onRequestPermissionsResult(MainActivity.REQUEST, asked, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject refused = new JSONObject(PageWebView.lastEvent(webView, "GET_ALL_CONTACT"));
        assertEquals(-1, refused.getInt("success"));
        assertEquals("Permission non accordé", refused.getString("errorMessage"));

        // The permission is granted to the application as well as reported granted in the
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(MainActivity.REQUEST, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        JSONObject result = new JSONObject(PageWebView.lastEvent(webView, "GET_ALL_CONTACT"));
        assertEquals(1, result.getInt("success"));
        assertEquals("", result.getString("errorMessage"));
        JSONArray contacts = result.getJSONArray("contacts");
        // Worked case: of the three provider contacts, only Awa Diop and Fatou Ndiaye have a
        // phone, so two arrive, in provider order, and Fatou's entry carries her first number,
        // +221760000003, not +221330000003.
        assertEquals(2, contacts.length());
        assertEquals("Awa Diop", contacts.getJSONObject(0).getString("fullName"));
        assertEquals("+221770000001", contacts.getJSONObject(0).getString("phoneNumber"));
        assertEquals("Fatou Ndiaye", contacts.getJSONObject(1).getString("fullName"));
        assertEquals("+221760000003", contacts.getJSONObject(1).getString("phoneNumber"));
    }

    @Test
    public void currentUserIsKeptAndShown() {
        JAndroidInterface bridge = page();
        // assertSame checks that DataHolder keeps the very string given, not a parsed copy.
        String user = "{\"id\":7,\"name\":\"Awa Diop\"}";
        bridge.sendCurrentUser(user);
        assertSame(user, DataHolder.getUser());
        assertSnackbar(activity.getString(R.string.connected_as), Snacky.INFO_COLOR);

        // A null user clears DataHolder and switches the snackbar to the signed-out text.
        bridge.sendCurrentUser(null);
        assertNull(DataHolder.getUser());
        assertSnackbar(activity.getString(R.string.signed_out), Snacky.INFO_COLOR);
    }

    @Test
    public void permissionCallbacksSetUpWebViewAndReloadApp() {
        page();
        PageWebView shadow = PageWebView.of(webView);
        WebViewClient first = shadow.getWebViewClient();

        // After the launch load, granting must load the app URL once more (two loads in all) and
        // install a new WebViewClient.
        activity.onPermissionGranted();
        idle(100);
        assertEquals(Arrays.asList(APP_URL, APP_URL), shadow.loads);
        assertNotSame(first, shadow.getWebViewClient());

        // A denial that lists a permission loads the app a third time; an empty denied list loads
        // nothing more.
        activity.onPermissionDenied(new ArrayList<>(Collections.singletonList(Manifest.permission.READ_CONTACTS)));
        idle(100);
        assertEquals(3, shadow.loads.size());
        activity.onPermissionDenied(new ArrayList<>());
        idle(100);
        assertEquals(3, shadow.loads.size());
    }
}
