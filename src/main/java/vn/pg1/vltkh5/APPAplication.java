/*
 * Counts started activities to tell when the whole app enters or leaves the foreground. It
 * forwards each transition to the current MainActivity, which passes it to the game page. The
 * callbacks are registered once in onCreate, and the counter is changed only by the start and stop
 * callbacks.
 */
package vn.pg1.vltkh5;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class APPAplication extends Application {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means none is
     * visible.
     */
    private int mActivityRefCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        setActivityLifecycleCallbacks();
    }

    private void setActivityLifecycleCallbacks(){
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count is checked before the increment, so only the 0 -> 1 start fires the
                // foreground event. Switching between two activities (1 -> 2 -> 1) fires nothing.
                if (mActivityRefCount == 0) {
                    // getMainActivity returns null until a MainActivity has been constructed, so
                    // the call is skipped then.
                    MainActivity mainActivity = MainActivity.getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.onBringToForeground();
                    }
                }
                mActivityRefCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The count is decremented first, so the 1 -> 0 stop, the last visible activity
                // going away, fires the background event.
                mActivityRefCount--;
                if (mActivityRefCount == 0) {
                    MainActivity mainActivity = MainActivity.getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.onPushToBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
