/*
 * Base for the device service layer: each abstract operation returns a QueueCall step instead of
 * doing the work, and the steps run in order from the BasicServicesQueue that createQueue stores
 * in mQueue. A step finishes by calling mQueue.executeNext to start the next one, as the delay
 * step here does, or mQueue.executeError to drop the rest. Subclass steps share mConnection,
 * mDevices and mJump. The disconnect listener set up in the constructor feeds a USB error into
 * whatever queue is current. createQueue has to run before any step executes, since steps
 * dereference mQueue.
 */
package com.solbevio.android.hermes.basicservices;

import android.app.ProgressDialog;

import com.solbevio.android.R;
import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.connection.Connection;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BasicServices {
    /**
     * Set once by the constructor, which registers a listener on it straight away, so a null
     * connection fails there with a NullPointerException.
     */
    protected Connection mConnection = null;
    /**
     * Null until createQueue is called; the disconnect listener checks for that, but the delay
     * step does not.
     */
    protected BasicServicesQueue mQueue = null;
    /**
     * getDevices hands out this live list, not a copy, so callers see later changes made by
     * subclass steps.
     */
    protected List<HermesDevice> mDevices = new ArrayList<>();
    /**
     * Starts as NO_JUMP; only subclasses change it, and getJump exposes the current value.
     */
    protected Jump mJump = Jump.NO_JUMP;

    protected BasicServices(Connection connection) {
        mConnection = connection;
        mConnection.setOnDisconnectListener(new Connection.OnDisconnectListener() {
            @Override
            public void onDisconnect() {
                AdsLogger.e("setOnDisconnectListener!");
                // A disconnect before any queue exists is only logged; otherwise the pending steps
                // are dropped and the last one gets the no-USB message.
                if (mQueue != null) {
                    mQueue.executeError(new UserMessageException(R.string.error_no_usb));
                }
            }
        });
    }



    protected enum Jump{
        NO_JUMP, JUMPING_TO_FIRMWARE, JUMPING_TO_BOOTLOADER
    };

    /**
     * Each factory only builds a step; nothing reaches the device until the step is queued and
     * executed.
     */
    public abstract QueueCall openSession();
    public abstract QueueCall closeSession();
    public abstract QueueCall closeSessionIfJumping();
    public abstract QueueCall jumpToFirmware();
    public abstract QueueCall jumpToBootloader();
    public abstract QueueCall connect();
    public abstract QueueCall keepWmAlive();
    public abstract QueueCall diagnostics();
    public abstract QueueCall startDiagnostics();
    public abstract QueueCall disconnect();
    public abstract QueueCall changePacketSize(int size);
    public abstract QueueCall changeSpeed(int baud);
    public abstract QueueCall writeEepromPages(HashMap<Integer, byte[]> pageList);
    public abstract QueueCall writeEepromPagesDiag(HashMap<Integer, byte[]> pageList);
    public abstract QueueCall writeEepromPagesCompu(ArrayList<byte[]> pages);
    public abstract QueueCall writeExtensionEepromPages(byte[] pages, byte[][] data);
    public abstract QueueCall readEepromPages(byte[] pages);
    public abstract QueueCall readEepromPagesCompu(byte[] pages);
    public abstract QueueCall readEepromPagesDiag(byte[] pages);
    public abstract QueueCall readExtensionEepromPages(byte[] pages);
    public abstract QueueCall sendCtr(byte[] ctr);
    public abstract QueueCall sendExtensionCtr(byte[] ctr);
    public abstract QueueCall sendMac(byte[] mac);
    public abstract QueueCall sendExtensionMac(byte[] mac);
    public abstract QueueCall flashCompu(ArrayList<byte[]> pages, ProgressDialog progressDialog);
    public abstract QueueCall flashFirmware(byte[][] pages, ProgressDialog progressDialog);
    public abstract QueueCall flashExtensionFirmware(byte[][] pages, ProgressDialog progressDialog);
    public abstract QueueCall sendDebug();
    public abstract QueueCall getBootloaderVersion();
    public abstract QueueCall unlock();
    public abstract QueueCall getExtensionBootloaderVersion(int extension);
    public abstract QueueCall unlockExtension(int extension);
    public abstract QueueCall readExtensionSerialNumber(int extension);
    public abstract QueueCall enableFramedMode();
    public abstract QueueCall setByteDelay(int delay);
    public abstract QueueCall send(byte command);
    public abstract QueueCall changeSpeedFramed(int speed);

    public static final byte OPCODE_READ_EEPROM = 0x00;
    public static final byte OPCODE_GET_CTR = 0x01;
    public static final byte OPCODE_GET_BOOTLOADER_VERSION = 0x01;
    public static final byte OPCODE_GET_BOOTLOADER_VERSION_29 = 0x29;
    public static final byte OPCODE_GET_MAC = 0x03;
    public static final byte OPCODE_KEEP_ALIVE = 0x04;
    public static final byte OPCODE_FLASH = 0x02;
    public static final byte OPCODE_UNLOCK = 0x24;
    public static final byte OPCODE_ENABLE_FRAMED_MODE = 0x25;
    public static final byte OPCODE_WRITE_EEPROM = 0x06;
    public static final byte OPCODE_WRITE_EEPROM_CUSTOM = 0x26;
    public static final byte OPCODE_WRITE_EEPROM_CUSTOM_DIAG = 0x7;
    public static final byte OPCODE_READ_EEPROM_CUSTOM = 0x20;
    public static final byte OPCODE_COMPU_0D = 0x0D;
    public static final byte OPCODE_SET_CUSTOM_SPEED = 0x27;
    public static final byte OPCODE_RESET_COMPU = 0x0B;

    /**
     * Replaces any earlier queue, so the disconnect listener and every step, which all read mQueue
     * when they run, switch to the newest one.
     */
    public BasicServicesQueue createQueue() {
        mQueue = new BasicServicesQueue();
        return mQueue;
    }

    public List<HermesDevice> getDevices() {
        return mDevices;
    }

    public Jump getJump() {
        return mJump;
    }

    public QueueCall delay(final int ms) {
        return new QueueCall() {
            @Override
            public void execute(Object... params) {
                AdsLogger.i("Delay");
                // A new Timer per call; executeNext then runs on the Timer thread, so for
                // delay(500) the next step starts about 500 ms later on that thread rather than on
                // the caller's.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        mQueue.executeNext();
                    }
                }, ms);
            }
        };
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only logged, so callers
     * cannot tell a short sleep from a full one.
     */
    protected void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            AdsLogger.e(ex.toString());
        }
    }
}
