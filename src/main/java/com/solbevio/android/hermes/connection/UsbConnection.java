/*
 * Runs an Android USB accessory session. openSessionToDevice waits out the reconnection gap,
 * reopens the shared queue, asks permission for the first accessory, and answers the connect
 * callback from the broadcast receiver. When permission is granted, openAccessory writes
 * APP_CONNECT and starts a read thread and a write thread. Both loop while mContinueRunning is
 * true. Clearing that flag through finishSession or a detach makes the read thread send
 * APP_DISCONNECT, unregister, close the descriptor, restart the reconnection stopwatch and
 * complete any pending disconnect callback. The write thread drains HermesQueue, and the read
 * thread answers keep-alives itself and passes other data to mOnReadListener.
 */
package com.solbevio.android.hermes.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solbevio.android.R;
import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.basicservices.frame.Frame;
import com.solbevio.android.hermes.basicservices.frame.UsbFrame;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UsbConnection extends Connection {

    /**
     * Single control bytes are written raw, outside any frame: on open, when the read loop ends,
     * and in reply to a keep-alive.
     */
    private byte APP_CONNECT = (byte) 0xfe;
    private byte APP_DISCONNECT = (byte) 0xff;
    private byte ANDROID_ALIVE = (byte) 0xfc;

    private String ACTION_USB_PERMISSION = "com.solbevio.android.USB_PERMISSION";
    /**
     * Reaches ConnectionWatcher only if this call is the one that creates the singleton.
     */
    private int USB_RECONNECTION_DELAY_MS = 4000;

    private UsbManager mUsbManager = null;
    private ParcelFileDescriptor mParcelFileDescriptor = null;
    private FileOutputStream mOutputStream = null;

    private Context mContext = null;
    /**
     * Guards unregisterEvents so the receiver is unregistered at most once per registration, since
     * several paths call it.
     */
    private boolean mIsRegistered = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        AdsLogger.i("EXTRA_PERMISSION_GRANTED!");
                        // A null accessory or a failed open is reported with the same
                        // permission-denied message as a refusal.
                        if (accessory != null && openAccessory(accessory)) {
                            // Waits 100 ms after APP_CONNECT is written and both threads are
                            // started, before reporting success.
                            sleep(100);

                            if (mConnectCallback != null) {
                                mConnectCallback.handleSuccess(new ArrayList<>());
                                // Clearing the callback means each connect request is answered at
                                // most once.
                                mConnectCallback = null;
                            }
                        } else {
                            unregisterEvents();
                            if (mConnectCallback != null) {
                                mConnectCallback.handleFail(new UserMessageException(R.string.error_usb_permission_denied));
                                mConnectCallback = null;
                            }
                        }
                    } else {
                        unregisterEvents();
                        AdsLogger.i("permission denied for accessory " + accessory);

                        if (mConnectCallback != null) {
                            mConnectCallback.handleFail(new UserMessageException(R.string.error_usb_permission_denied));
                            mConnectCallback = null;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                AdsLogger.i("ACTION_USB_ACCESSORY_DETACHED!");
                // Clearing the stream makes sendByte and sendFrame skip writes; each copies the
                // field to a local first.
                mOutputStream = null;
                unregisterEvents();

                // Ending the loops lets the read thread run its shutdown steps. Because the stream
                // is already null, APP_DISCONNECT is logged rather than written.
                mContinueRunning = false;
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect();
                    // Cleared so one detach notifies the listener once.
                    mOnDisconnectListener = null;
                }
            }
        }
    };

    public UsbConnection(Context context) {
        mContext = context;
    }

    public void openSessionToDevice(HermesCallback connectCallback) {
        AdsLogger.i("openSessionToDevice");

        mConnectCallback = connectCallback;

        ConnectionWatcher usbConnectionWatcher = ConnectionWatcher.getSharedInstance(USB_RECONNECTION_DELAY_MS);
        // Blocks the calling thread for up to the reconnection delay since the last
        // closeAccessory.
        usbConnectionWatcher.delay();

        // Reopens the queue that finishSession closes.
        HermesQueue.getSharedInstance().setIsClosed(false);

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();
        // getAccessoryList may return null, and only the first accessory is used.
        if (accessoryList != null && accessoryList.length > 0) {
            AdsLogger.i("accessoryList size : " + accessoryList.length);
            // Registration comes before the permission request so the reply broadcast reaches
            // mUsbReceiver.
            registerEvents();

            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            mUsbManager.requestPermission(accessoryList[0], usbPermissionIntent);
        } else if (mConnectCallback != null) {
            mConnectCallback.handleFail(new UserMessageException(R.string.error_no_usb));
            mConnectCallback = null;
        }
    }

    public void finishSession(HermesCallback disconnectCallback) {
        AdsLogger.i("finishSession disconnect");
        mDisconnectCallback = disconnectCallback;
        // When the threads are running, only the flag is cleared; the read thread completes
        // mDisconnectCallback later on its own thread. Otherwise the session is finished here at
        // once.
        if (mContinueRunning) {
            AdsLogger.i("finishSession Stop the read thread");
            mContinueRunning = false;
        } else {
            AdsLogger.i("finishSession unregister");
            unregisterEvents();

            if (mDisconnectCallback != null) {
                // Specify the return object to the calling request
                mDisconnectCallback.handleSuccess(new ArrayList<>());
                mDisconnectCallback = null;
            }
        }
        // The queue is closed in both branches right away, even while the read thread is still
        // shutting down.
        HermesQueue.getSharedInstance().setIsClosed(true);
    }

    public String getTypeName() {
        return "Usb";
    }

    private void registerEvents() {
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // The same receiver is registered for two filters; a single unregisterReceiver call
        // removes it for both.
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        mIsRegistered = true;
    }

    private void unregisterEvents() {
        if (mIsRegistered) {
            mIsRegistered = false;
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                AdsLogger.e(e.toString());
            }
        }
    }

    private void sendByte(byte value) {
        byte[] buffer = new byte[1];
        buffer[0] = value;

        FileOutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                AdsLogger.i(e.toString());
            }
        } else {
            AdsLogger.i("mOutputStream==null");
        }
    }

    private void sendFrame() {
        // With an empty queue this returns at once, so the write thread's loop polls continuously.
        if (HermesQueue.getSharedInstance().sizeToSend() > 0) {
            // A local copy, so a detach that clears the field can't null it before the write.
            FileOutputStream outputStream = mOutputStream;
            if (outputStream != null) {
                Frame frame;

                try {
                    // A frame that is popped and then fails to write is lost, because it has
                    // already left the queue.
                    frame = HermesQueue.getSharedInstance().popToSend();
                    if (frame != null) {
                        // The bytes written are exactly frame.toByteArray(), so any preamble or
                        // header must already be part of the queued frame.
                        outputStream.write(frame.toByteArray());
                    } else {
                        FirebaseLogger.log(mContext, "WMOANDY-316");
                    }
                } catch (IOException e) {
                    AdsLogger.e(e.toString());
                }
            } else {
                AdsLogger.e("mOutputStream==null");
            }
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            AdsLogger.e(e.toString());
        }
    }

    private void closeAccessory() {
        AdsLogger.i( "closeAccessory");

        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor.close();
            } catch (IOException e) {
                AdsLogger.i(e.toString());
            }
        }

        // The argument is ignored because openSessionToDevice always calls getSharedInstance with
        // the real delay first. delay() has also run there, so the stopwatch exists.
        ConnectionWatcher usbConnectionWatcher = ConnectionWatcher.getSharedInstance(0);
        usbConnectionWatcher.disconnected();
    }

    private boolean openAccessory(UsbAccessory accessory) {
        AdsLogger.i("openAccessory: " + accessory);
        // Returns null when the accessory cannot be opened, which makes this method return false.
        mParcelFileDescriptor = mUsbManager.openAccessory(accessory);

        if (mParcelFileDescriptor != null) {
            final FileDescriptor fileDescriptor = mParcelFileDescriptor.getFileDescriptor();
            final FileInputStream inputStream = new FileInputStream(fileDescriptor);
            // Both streams share one descriptor, which closeAccessory closes for both.
            mOutputStream = new FileOutputStream(fileDescriptor);

            sendByte(APP_CONNECT);

            Thread readThread = new Thread(null, new Runnable() {
                public void run() {
                    AdsLogger.i("reading...");
                    int ret = 0;
                    byte[] buffer = new byte[1024];

                    // Each thread sets the flag itself when it starts running.
                    mContinueRunning = true;
                    while (mContinueRunning) {
                        ret = 0;
                        try {
                            // An IOException leaves ret at 0, so the loop just tries again.
                            ret = inputStream.read(buffer);
                        } catch (IOException e) {
                        }

                        if (ret > 0) {
                            if (UsbFrame.isPreambleValid(buffer)) {
                                // A keep-alive is exactly six bytes, the preamble plus the KEEP
                                // tag; it is answered here and never forwarded.
                                if ((ret == 6) && UsbFrame.isKeepAlive(buffer)) {
                                    sendByte(ANDROID_ALIVE);
                                } else {
                                    if (mOnReadListener != null) {
                                        // Reads without a valid preamble are dropped. A read that
                                        // fills all 1024 bytes reaches the listener as an empty
                                        // array, because of removePreamble's length rule.
                                        mOnReadListener.onRead(UsbFrame.removePreamble(buffer, ret));
                                    }
                                }
                            }
                        }

                        // Clearing the preamble bytes stops a later one-byte read from passing the
                        // preamble check on stale data.
                        buffer[0] = 0;
                        buffer[1] = 0;
                    }

                    // The order is: write APP_DISCONNECT, wait 100 ms, unregister, close the
                    // descriptor, and start the reconnection stopwatch.
                    sendByte(APP_DISCONNECT);
                    sleep(100);
                    unregisterEvents();
                    closeAccessory();

                    // Completes a finishSession that only cleared the running flag.
                    if (mDisconnectCallback != null) {
                        // Specify the return object to the calling request
                        mDisconnectCallback.handleSuccess(new ArrayList<>());
                        mDisconnectCallback = null;
                    }
                }
            }, "AccessoryThread");
            readThread.start();

            Thread writeThread = new Thread(null, new Runnable() {
                public void run() {
                    AdsLogger.i("writing...");

                    mContinueRunning = true;
                    while (mContinueRunning) {
                        sendFrame();
                    }
                }
            }, "AccessoryThread");
            // The write thread never sleeps while it polls the queue.
            writeThread.setPriority(Thread.MAX_PRIORITY);
            writeThread.start();

            return true;
        } else {
            AdsLogger.i("Accessory failed to open");

            return false;
        }
    }
}
