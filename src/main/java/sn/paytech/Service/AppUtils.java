/*
 * Static helpers that read the device identifier from the telephony service and show Snacky
 * snackbars on the activity returned by AppController's getActivity(). The snackbar helpers differ
 * only in their style call: success, info, error or warning. requestPhoneImei uses the info style
 * to report its own failure.
 */
package sn.paytech.Service;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.material.snackbar.Snackbar;

import de.mateware.snacky.Snacky;

import sn.paytech.AppController;

public class AppUtils {


    /**
     * Returns the telephony service's device ID. If any exception is thrown, it shows an info
     * message, prints the stack trace and returns an empty string, so callers must treat "" as
     * unavailable.
     */
    public static String requestPhoneImei() {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) AppController.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            showToast("Impossible de récupérer le IMEI", Snackbar.LENGTH_LONG);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * No Toast is built here; the text and duration go unchanged to infoSnakbar.
     */
    public static void showToast(String message, int time) {
        infoSnakbar(message, time);
    }

    /**
     * The time value goes straight to setDuration, so callers pass Snackbar constants such as
     * LENGTH_SHORT or LENGTH_LONG.
     */
    public static void successSnakbar(String message, int time) {
        Snacky.builder()
                .setActivity(AppController.getInstance().getActivity())
                .setText(message)
                .setDuration(time)
                .success()
                .show();
    }

    public static void infoSnakbar(String message, int time) {
        Snacky.builder()
                .setActivity(AppController.getInstance().getActivity())
                .setText(message)
                .setDuration(time)
                .info()
                .show();
    }

    public static void errorSnakbar(String message, int time) {
        Snacky.builder()
                .setActivity(AppController.getInstance().getActivity())
                .setText(message)
                .setDuration(time)
                .error()
                .show();
    }

    public static void warningSnakbar(String message, int time) {
        Snacky.builder()
                .setActivity(AppController.getInstance().getActivity())
                .setText(message)
                .setDuration(time)
                .warning()
                .show();
    }
}
