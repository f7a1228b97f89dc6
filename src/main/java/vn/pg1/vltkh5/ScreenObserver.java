/*
 * The receiver is registered on the given context in startObserver and removed in
 * shutdownObserver. Between the two, each matching broadcast calls exactly one listener method on
 * the context's main thread, since registerReceiver is given no handler.
 */
package vn.pg1.vltkh5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the screen-on, screen-off and user-present broadcasts to a ScreenStateListener between
 * startObserver and shutdownObserver.
 */
public class ScreenObserver {
    private final Context mContext;
    /**
     * onReceive uses this without a null check, so it must be set before registration, which
     * startObserver does first.
     */
    private ScreenStateListener mScreenStateListener;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action falls through and is ignored.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mScreenStateListener.onUserPresent();
            }
        }
    };

    public ScreenObserver(Context context) {
        mContext = context;
    }

    public void startObserver(ScreenStateListener listener) {
        mScreenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * call this only after startObserver, once per start.
     */
    public void shutdownObserver() {
        mContext.unregisterReceiver(mScreenReceiver);
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
