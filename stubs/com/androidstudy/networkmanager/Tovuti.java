/*
 * Stand-in for the Tovuti network monitor (com.androidstudy:networkmanager), which no
 * registry here serves: watches the device's connectivity through ConnectivityManager.
 */
package com.androidstudy.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

public class Tovuti {
    private static Tovuti instance;

    private final Context context;
    private final ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;

    public interface ConnectivityListener {
        void onConnectivityChanged(int connectionType, boolean isConnected, boolean isFast);
    }

    private Tovuti(Context context) {
        this.context = context;
        this.manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized Tovuti from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Tovuti(application);
        }
        return instance;
    }

    public Tovuti monitor(final ConnectivityListener listener) {
        stop();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                report(manager, listener);
            }

            @Override
            public void onLost(Network network) {
                report(manager, listener);
            }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        return this;
    }

    public void stop() {
        if (callback != null) {
            manager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    private static void report(ConnectivityManager manager, ConnectivityListener listener) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            listener.onConnectivityChanged(-1, false, false);
            return;
        }
        int subtype = info.getSubtype();
        boolean slow = info.getType() == ConnectivityManager.TYPE_MOBILE
                && (subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                || subtype == TelephonyManager.NETWORK_TYPE_CDMA || subtype == TelephonyManager.NETWORK_TYPE_1xRTT
                || subtype == TelephonyManager.NETWORK_TYPE_IDEN);
        listener.onConnectivityChanged(info.getType(), true, !slow);
    }
}
