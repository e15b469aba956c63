/*
 * Keeps the current user in one static field shared across the app and announces each change with
 * an info snackbar.
 */
package sn.paytech.Service;

import com.google.android.material.snackbar.Snackbar;

import sn.paytech.AppController;
import sn.paytech.R;

public class DataHolder {

    private static Object user;
    public static Object getUser() {
        return user;
    }
    /**
     * Any non-null value shows the connected message and null shows the signed-out one, so null
     * stands for signed out.
     */
    public static void setUser(Object user) {
        DataHolder.user = user;
        if(user!= null) {
            AppUtils.showToast(  AppController.getInstance().getResources().getString(R.string.connected_as), Snackbar.LENGTH_LONG);
        }
        else {
            AppUtils.showToast(  AppController.getInstance().getResources().getString(R.string.signed_out), Snackbar.LENGTH_LONG);
        }
    }

}
