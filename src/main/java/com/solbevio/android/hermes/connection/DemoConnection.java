package com.solbevio.android.hermes.connection;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.application.HermesCallback;

import java.util.ArrayList;

/**
 * Connection with no device behind it. Sessions open and close at once and always succeed, and
 * nothing is read or written.
 */
public class DemoConnection extends Connection {

    /**
     * The callback must not be null.
     */
    public void openSessionToDevice(HermesCallback connectCallback) {
        AdsLogger.i("openSessionToDevice");

        mContinueRunning = true;

        // Specify the return object to the calling request
        connectCallback.handleSuccess(new ArrayList<>());
    }

    public void finishSession(HermesCallback disconnectCallback) {
        AdsLogger.i("finishSession disconnect");
        mContinueRunning = false;

        // Specify the return object to the calling request
        disconnectCallback.handleSuccess(new ArrayList<>());
    }

    @Override
    public String getTypeName() {
        return "Demo";
    }

}
