/*
 * Singleton that enforces a minimum gap between a disconnect and the next connection attempt.
 * disconnected() restarts the stopwatch, and delay() later puts the caller to sleep for whatever
 * remains of the gap. The first delay() call only creates the stopwatch and never waits.
 */
package com.solbevio.android.hermes.connection;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.resources.StopWatch;

public class ConnectionWatcher {

    private static ConnectionWatcher mInstance;

    private StopWatch mStopWatch = null;
    private int mReconnectionDelay = 0;

    private ConnectionWatcher(int reconnectionDelay) {
        mReconnectionDelay = reconnectionDelay;
    }

    /**
     * The argument is used only by the first call; later calls get the existing instance, so 4000
     * followed by 0 keeps 4000.
     */
    public static ConnectionWatcher getSharedInstance(int reconnectionDelay) {
        if (mInstance == null) {
            mInstance = new ConnectionWatcher(reconnectionDelay);
        }
        return mInstance;
    }

    public void delay() {
        if (mStopWatch == null) {
            mStopWatch = new StopWatch();
        } else {
            if (mReconnectionDelay > 0) {
                // For example, a delay of 4000 with getTime() at 1500 sleeps 2500 ms; nothing
                // waits when the delay is zero or has already elapsed.
                if (mStopWatch.getTime() < mReconnectionDelay) {
                    long delay = mReconnectionDelay - mStopWatch.getTime();
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        AdsLogger.e(e.toString());
                    }
                }
            }
        }
    }

    /**
     * Relies on an earlier delay() call having created the stopwatch; before that, mStopWatch is
     * null.
     */
    public void disconnected() {
        mStopWatch.start();
    }
}
