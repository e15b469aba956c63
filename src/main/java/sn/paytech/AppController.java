/*
 * Keeps the running Application in a static field that onCreate sets, so getInstance gives null
 * before then, plus one Activity that callers store and read back.
 */
package sn.paytech;

import android.app.Activity;
import android.app.Application;

public class AppController extends Application {
    private static AppController mInstance;
    private Activity mActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
