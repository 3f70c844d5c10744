/*
 * Base for device links. Outgoing frames go into the shared HermesQueue for a subclass to drain,
 * and replies come back through OnReadListener. The two-argument sendFrame stores the listener and
 * arms a ten-second timer. Unless setOnReadListener cancels that timer first, it calls
 * onRead(null) on whichever listener is stored when it fires. Subclasses set mContinueRunning and
 * use the connect and disconnect callbacks while opening and closing a session.
 */
package com.solbevio.android.hermes.connection;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.basicservices.frame.Frame;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Connection {

    private static final int TIMEOUT_LIMIT = 10 * 1000; // millis

    protected OnReadListener mOnReadListener = null;
    protected OnDisconnectListener mOnDisconnectListener = null;

    protected HermesCallback mConnectCallback = null;
    protected HermesCallback mDisconnectCallback = null;
    protected boolean mContinueRunning = false;

    private Timer mTimeoutTimer = null;

    public void setOnReadListener(OnReadListener onReadListener) {
        // Cancelling here is the only shown way to disarm a pending timeout, so handing in the
        // next listener stops the null callback.
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
        mOnReadListener = onReadListener;
    }

    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        mOnDisconnectListener = onDisconnectListener;
    }

    public boolean isContinueRunning() {
        return mContinueRunning;
    }

    /**
     * Only enqueues; the frame is written when a subclass pops it from the shared queue.
     */
    public void sendFrame(Frame frame) {
        HermesQueue.getSharedInstance().pushToSend(frame);
    }

    public void sendFrame(Frame frame, OnReadListener onReadListener) {
        mOnReadListener = onReadListener;

        // Each call creates a new Timer and overwrites the field, so setOnReadListener cancels
        // only the latest one.
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimerTask() {
            public void run() {
                AdsLogger.e("Connection Timeout!");
                // Reads the field when the timer fires, on the timer's own thread, not the
                // listener passed to this call.
                if (mOnReadListener != null) {
                    mOnReadListener.onRead(null);
                }
            }
        }, TIMEOUT_LIMIT);

        sendFrame(frame);
    }

    public abstract void openSessionToDevice(HermesCallback connectCallback);
    public abstract void finishSession(HermesCallback disconnectCallback);
    public abstract String getTypeName();

    public interface OnReadListener {
        void onRead(byte[] message);
    }

    public interface OnDisconnectListener {
        void onDisconnect();
    }
}
