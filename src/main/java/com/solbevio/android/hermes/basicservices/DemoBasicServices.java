/*
 * Simulates the device services without hardware. OpenSession waits for the connection's callback.
 * Each other step does its simulated work (or starts it, in StartDiagnostics) synchronously and
 * then calls mQueue.executeNext. Connect and Diagnostics fill mDevices from fixed byte tables, and
 * the jump steps set mJump. StartDiagnostics starts a background thread that pushes random frames
 * into the shared HermesQueue until the connection stops or that queue is closed. The flash steps
 * move a ProgressDialog through the page count on a timer. Several factory methods share one step
 * class, so plain, extension and framed variants behave the same here.
 */
package com.solbevio.android.hermes.basicservices;

import android.app.ProgressDialog;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.basicservices.frame.FullFrame;
import com.solbevio.android.hermes.connection.Connection;
import com.solbevio.android.hermes.diagnostics.structs.DiagCommand;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.hermes.resources.StopWatch;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DemoBasicServices extends BasicServices {
    public DemoBasicServices(Connection connection) {
        super(connection);
    }

    /**
     * Fixed reply that Connect hands to HermesDevice.extractFromUsb; the two bytes from
     * FlashUtils.codeFromString are filled in once at class load, and that call must return at
     * least two bytes or class initialisation fails.
     */
    private static final byte[] DEVICE_CONN_RESULT = new byte[]{
            0x6C,
            0x00,
            (byte) 0xFF,
            0x3F,
            (byte) 0x83,
            (byte) 0xFC,
            (byte) 0xEA,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x01,
            0x00,
            FlashUtils.codeFromString("8209")[0],
            FlashUtils.codeFromString("8209")[1],
            0x00
    };

    /**
     * Reply used by Diagnostics; it matches DEVICE_CONN_RESULT except for its second byte.
     */
    private static final byte[] DEVICE_DIAG_RESULT = new byte[]{
            (byte) 0x6C,
            (byte) 0xAB,
            (byte) 0xFF,
            (byte) 0x3F,
            (byte) 0x83,
            (byte) 0xFC,
            (byte) 0xEA,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x01,
            (byte) 0x00,
            FlashUtils.codeFromString("8209")[0],
            FlashUtils.codeFromString("8209")[1],
            (byte) 0x00
    };

    /**
     * Every factory returns a fresh inner-class instance, so each step sees the mQueue,
     * mConnection and mDevices current when it executes, not when it was built.
     */
    public QueueCall openSession() {
        return new OpenSession();
    }

    public QueueCall closeSession() {
        return new CloseSession();
    }

    public QueueCall closeSessionIfJumping() {
        return new CloseSessionIfJumping();
    }

    public QueueCall jumpToFirmware() {
        return new JumpToFirmware();
    }

    public QueueCall jumpToBootloader() {
        return new JumpToBootloader();
    }

    public QueueCall connect() {
        return new Connect();
    }

    public QueueCall keepWmAlive() {
        return new KeepWmAlive();
    }

    public QueueCall diagnostics() {
        return new Diagnostics();
    }

    public QueueCall startDiagnostics() {
        return new StartDiagnostics();
    }

    public QueueCall disconnect() {
        return new Disconnect();
    }

    public QueueCall changePacketSize(int size) {
        return new ChangePacketSize(size);
    }

    public QueueCall changeSpeed(int baud) {
        return new ChangeSpeed(baud);
    }

    /**
     * Reuses ChangeSpeed, so a framed speed change only logs its value like a plain one.
     */
    @Override
    public QueueCall changeSpeedFramed(int speed) {
        return new ChangeSpeed(speed);
    }

    /**
     * Not part of BasicServices; builds the same step that writeExtensionEepromPages does.
     */
    public QueueCall writeEepromPages(byte[] pages, byte[][] data) {
        return new WriteEepromPages(pages, data);
    }

    public QueueCall writeEepromPages(HashMap<Integer, byte[]> pageList) {
        byte[] pageNumbers = new byte[0];
        byte[][] pages = new byte[0][0];
        return new WriteEepromPages(pageNumbers, pages);
    }

    public QueueCall writeEepromPagesCompu(ArrayList<byte[]> pages) {
        byte[] pageNumbers = new byte[0];
        byte[][] writePages = new byte[0][0];
        return new WriteEepromPages(pageNumbers, writePages);
    }

    public QueueCall writeEepromPagesDiag(HashMap<Integer, byte[]> pageList) {
        byte[] pageNumbers = new byte[0];
        byte[][] pages = new byte[0][0];
        return new WriteEepromPages(pageNumbers, pages);
    }

    public QueueCall writeExtensionEepromPages(byte[] pages, byte[][] data) {
        return new WriteEepromPages(pages, data);
    }

    /**
     * All four read variants share ReadEepromPages, which copies the page numbers and returns
     * nothing.
     */
    public QueueCall readEepromPages(byte[] pages) {
        return new ReadEepromPages(pages);
    }

    public QueueCall readEepromPagesCompu(byte[] pages) {
        return new ReadEepromPages(pages);
    }

    public QueueCall readEepromPagesDiag(byte[] pages) {
        return new ReadEepromPages(pages);
    }

    public QueueCall readExtensionEepromPages(byte[] pages) {
        return new ReadEepromPages(pages);
    }

    /**
     * Plain and extension CTR and MAC sends share SendCtr and SendMac.
     */
    public QueueCall sendCtr(byte[] ctr) {
        return new SendCtr(ctr);
    }

    public QueueCall sendExtensionCtr(byte[] ctr) {
        return new SendCtr(ctr);
    }

    public QueueCall sendMac(byte[] mac) {
        return new SendMac(mac);
    }

    public QueueCall sendExtensionMac(byte[] mac) {
        return new SendMac(mac);
    }

    public QueueCall flashCompu(ArrayList<byte[]> pages, ProgressDialog progressDialog) {
        return new FlashCompu(pages, progressDialog);
    }

    /**
     * Firmware and extension firmware flashes share FlashFirmware; the dialog's max is set here,
     * when the step is built.
     */
    public QueueCall flashFirmware(byte[][] pages, ProgressDialog progressDialog) {
        return new FlashFirmware(pages, progressDialog);
    }

    public QueueCall flashExtensionFirmware(byte[][] pages, ProgressDialog progressDialog) {
        return new FlashFirmware(pages, progressDialog);
    }

    public QueueCall sendDebug() {
        return new SendDebug();
    }

    public QueueCall getBootloaderVersion() {
        return new GetBootloaderVersion();
    }

    public QueueCall unlock() {
        return new Unlock();
    }

    public QueueCall getExtensionBootloaderVersion(int extension) {
        return new GetBootloaderVersion();
    }

    public QueueCall unlockExtension(int extension) {
        return new Unlock();
    }

    public QueueCall readExtensionSerialNumber(int extension) {
        return new Unlock();
    }

    public QueueCall enableFramedMode() {
        return new EnableFramedMode();
    }

    public QueueCall setByteDelay(int byteDelay) {
        return new SetByteDelay(byteDelay);
    }

    @Override
    public QueueCall send(byte command) {
        return new EnableFramedMode();
    }

    /**
     * The one step that waits on the connection: the queue advances only from the callback, so it
     * stalls until openSessionToDevice answers.
     */
    public class OpenSession extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("OpenSession");
            mConnection.openSessionToDevice(new HermesCallback() {

                @Override
                public void handleSuccess(List<HermesDevice> devices) {
                    mQueue.executeNext();
                }

                @Override
                public void handleFail(UserMessageException error) {
                    // Drops every pending step except the last and hands it this error.
                    mQueue.executeError(error);
                }
            });
        }
    }

    /**
     * CloseSession, CloseSessionIfJumping, KeepWmAlive and Disconnect only log their name and
     * advance.
     */
    public class CloseSession extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("CloseSession");
            mQueue.executeNext();
        }
    }

    public class CloseSessionIfJumping extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("CloseSessionIfJumping");
            mQueue.executeNext();
        }
    }

    /**
     * Records the jump before advancing so later steps and getJump see it; no step in this class
     * resets mJump to NO_JUMP.
     */
    public class JumpToFirmware extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("JumpToFirmware");
            mJump = Jump.JUMPING_TO_FIRMWARE;
            mQueue.executeNext();
        }
    }

    /**
     * Same as JumpToFirmware but records a jump to the bootloader.
     */
    public class JumpToBootloader extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("JumpToBootloader");
            mJump = Jump.JUMPING_TO_BOOTLOADER;
            mQueue.executeNext();
        }
    }

    /**
     * Clearing first means repeated connects leave exactly one simulated device in mDevices.
     */
    public class Connect extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("Connect execute");
            mDevices.clear();

            mDevices.add(HermesDevice.extractFromUsb(DEVICE_CONN_RESULT));

            mQueue.executeNext();
        }
    }

    public class KeepWmAlive extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("KeepWmAlive execute");
            mQueue.executeNext();
        }
    }

    /**
     * Replaces mDevices with a single device parsed from the diagnostics table instead of the
     * connection table.
     */
    public class Diagnostics extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("Diagnostics execute");
            mDevices.clear();

            mDevices.add(HermesDevice.extractFromUsb(DEVICE_DIAG_RESULT));

            mQueue.executeNext();
        }
    }

    /**
     * Starts the frame generator and advances the queue at once, so later steps run while frames
     * keep arriving in the background.
     */
    public class StartDiagnostics extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("StartDiagnostics execute");
            // Thread(null, ...) puts the thread in the current thread's group; it ends on its own
            // once the loop exits.
            new Thread(null, new Runnable() {

                @Override
                public void run() {
                    Random rng = new Random();

                    // Payload lengths per group; continuous frames leave their first byte at zero
                    // and randomise the rest.
                    final int continuousLength = 3;
                    final int errorLogLength = 2;
                    final int discreteLength = 1;

                    // One preset payload per enum value, generated once; the loop below replays
                    // the same payloads rather than drawing new ones each round.
                    byte[][] continuousFrameArr = new byte[DiagCommand.Continuous.values().length][continuousLength];
                    byte[][] errorLogFrameArr = new byte[DiagCommand.ErrorLogs.values().length][errorLogLength];
                    byte[][] discreteFrameArr = new byte[DiagCommand.Discrete.values().length][discreteLength];

                    for(int i = 0; i < continuousFrameArr.length; i++){
                        // With continuousLength 3 this buffer holds 2 random bytes, copied to
                        // indices 1 and 2 after the zero at index 0.
                        byte[] arr = new byte[continuousLength - 1];
                        rng.nextBytes(arr);
                        System.arraycopy(arr, 0, continuousFrameArr[i], 1, arr.length);
                    }

                    for(int i = 0; i < errorLogFrameArr.length; i++){
                        byte[] arr = new byte[errorLogLength];
                        // Each byte is 0 to 3, since nextInt(4) excludes 4.
                        arr[0] = (byte)(rng.nextInt(4));
                        arr[1] = (byte)(rng.nextInt(4));
                        System.arraycopy(arr, 0, errorLogFrameArr[i], 0, arr.length);
                    }

                    for(int i = 0; i < discreteFrameArr.length; i++){
                        // A coin flip picks one of the two fixed values per discrete entry.
                        discreteFrameArr[i][0] = rng.nextBoolean() ? (byte)0xE1 : (byte)0xE0;
                    }

                    int continuousIndex = 0,
                        errorLogsIndex  = 0,
                        discreteIndex   = 0;

                    // Reopened before looping so a close left over from an earlier run does not
                    // end this one at once.
                    HermesQueue.getSharedInstance().setIsClosed(false);

                    // Runs until the connection stops or something closes the shared queue; each
                    // pass pushes one frame from each of the three groups.
                    while (mConnection.isContinueRunning() && !HermesQueue.getSharedInstance().isClosed()) {
                        // Wrap-around happens before use, so with, say, three continuous values
                        // the index runs 0, 1, 2, 0, 1 and never reaches the array length.
                        if(continuousIndex == DiagCommand.Continuous.values().length)
                            continuousIndex = 0;

                        if(errorLogsIndex == DiagCommand.ErrorLogs.values().length)
                            errorLogsIndex = 0;

                        if(discreteIndex == DiagCommand.Discrete.values().length)
                            discreteIndex = 0;

                        // The position in the enum's values() serves as the command number in the
                        // frame.
                        FullFrame frame = new FullFrame(0x00, DiagCommand.Group.CONTINUOUS.getValue(), continuousIndex,
                                continuousFrameArr[continuousIndex]);
                        continuousIndex++;
                        HermesQueue.getSharedInstance().pushReceived(frame);

                        frame = new FullFrame(0x00, DiagCommand.Group.LOGS.getValue(), errorLogsIndex,
                                errorLogFrameArr[errorLogsIndex]);
                        errorLogsIndex++;
                        HermesQueue.getSharedInstance().pushReceived(frame);

                        frame = new FullFrame(0x00, DiagCommand.Group.DISCRETE.getValue(), discreteIndex,
                                discreteFrameArr[discreteIndex]);
                        discreteIndex++;
                        HermesQueue.getSharedInstance().pushReceived(frame);

                        // About ten rounds per second; an interrupt only shortens the pause.
                        sleep(100);
                    }

                    // Marks the queue closed when the loop ends, also when it ended because the
                    // connection stopped.
                    HermesQueue.getSharedInstance().setIsClosed(true);
                }
            }).start();

            mQueue.executeNext();
        }
    }

    public class Disconnect extends QueueCall {
        @Override
        public void execute(Object... params) {
            AdsLogger.i("Disconnect execute");
            mQueue.executeNext();
        }
    }

    public class ChangePacketSize extends QueueCall {
        /**
         * Kept only for the log line; the packet size never reaches the connection.
         */
        int mPacketSize = 0;

        public ChangePacketSize(int packetSize) {
            mPacketSize = packetSize;
        }

        @Override
        public void execute(Object... params) {
            AdsLogger.i("ChangePacketSize execute : " + mPacketSize);
            mQueue.executeNext();
        }
    }

    public class ChangeSpeed extends QueueCall {
        int mSpeed = 0;

        public ChangeSpeed(int speed) {
            mSpeed = speed;
        }

        @Override
        public void execute(Object... params) {
            AdsLogger.i("ChangeSpeed execute : " + mSpeed);
            mQueue.executeNext();
        }
    }

    public class WriteEepromPages extends QueueCall {
        byte[] mPageNumbers = new byte[0];
        byte[][] mPages = new byte[0][0];

        /**
         * Requires pages to have at least as many rows as pageNumbers has entries, each at least
         * 16 bytes long, or the copy throws ArrayIndexOutOfBoundsException; extra data bytes are
         * ignored.
         */
        public WriteEepromPages(byte[] pageNumbers, byte[][] pages) {
            mPageNumbers = new byte[pageNumbers.length];
            System.arraycopy(pageNumbers, 0, mPageNumbers, 0, mPageNumbers.length);

            mPages = new byte[pages.length][17]; //extra byte will be page number

            // Loops over the page numbers, not the rows, so rows beyond pageNumbers.length stay
            // all zero.
            for (int i = 0; i < mPageNumbers.length; i++) {
                System.arraycopy(pages[i], 0, mPages[i], 1, 16); //index 0 is page num
            }

            // Example: numbers {3, 7} with two 16-byte rows give rows {3, d0..d15} and {7,
            // d0..d15}.
            for (int i = 0; i < mPageNumbers.length; i++) {
                mPages[i][0] = mPageNumbers[i];
            }
        }

        /**
         * Advances without logging, unlike most other simulated steps.
         */
        public void execute(Object... params) {
            mQueue.executeNext();
        }

    }

    public class ReadEepromPages extends QueueCall {
        byte[] mPageNumbers = new byte[0];

        /**
         * Copies the numbers so later changes to the caller's array do not affect the step; a null
         * array throws here.
         */
        public ReadEepromPages(byte[] pageNumbers) {
            mPageNumbers = new byte[pageNumbers.length];
            System.arraycopy(pageNumbers, 0, mPageNumbers, 0, mPageNumbers.length);
        }

        public void execute(Object... params) {
            mQueue.executeNext();
        }
    }

    public class SendCtr extends QueueCall {
        byte[] mCtr = new byte[0];

        /**
         * Same copy as ReadEepromPages, with the same null rule.
         */
        public SendCtr(byte[] ctr) {
            mCtr = new byte[ctr.length];
            System.arraycopy(ctr, 0, mCtr, 0, mCtr.length);
        }

        public void execute(Object... params) {
            AdsLogger.i("SendCtr execute");
            mQueue.executeNext();
        }
    }

    public class SendMac extends QueueCall {
        byte[] mMac = new byte[0];

        public SendMac(byte[] mac) {
            mMac = new byte[mac.length];
            System.arraycopy(mac, 0, mMac, 0, mMac.length);
        }

        public void execute(Object... params) {
            AdsLogger.i("SendMac execute");
            mQueue.executeNext();
        }
    }

    /**
     * Holds the caller's list itself, so pages added or removed before execute change how long it
     * runs; a null dialog or list throws in the constructor.
     */
    public class FlashCompu extends QueueCall {
        ArrayList<byte[]> mPages = new ArrayList<>();
        ProgressDialog mProgressDialog = null;
        /**
         * Not reset by execute, so running the same instance again ends on its first tick.
         */
        int mPageIndex = 0;

        public FlashCompu(ArrayList<byte[]> pages, ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
            mPages = pages;
            progressDialog.setMax(mPages.size());
        }

        /**
         * Busy-waits on the calling thread until all pages are counted, so executeNext runs only
         * after roughly (pages + 1) ticks.
         */
        public void execute(Object... params) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            // simulated flashing: advance the progress one page every 25 ms
            while (true) {
                if (stopWatch.getTime() > 25) {
                    stopWatch.start();

                    // With 4 pages the ticks set 0, 1, 2, 3 and the fifth tick breaks out, about
                    // 125 ms after start.
                    if (mPageIndex < mPages.size()) {
                        mProgressDialog.setProgress(mPageIndex++);
                    } else {
                        break;
                    }
                }
            }

            mQueue.executeNext();
        }
    }

    /**
     * Same timed loop as FlashCompu over a page array; an empty array ends on the first tick with
     * no progress set.
     */
    public class FlashFirmware extends QueueCall {
        byte[][] mPages = new byte[0][0];
        ProgressDialog mProgressDialog = null;
        int mPageIndex = 0;

        public FlashFirmware(byte[][] pages, ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
            mPages = pages;
            progressDialog.setMax(mPages.length);
        }

        public void execute(Object... params) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            while (true) {
                if (stopWatch.getTime() > 25) {
                    stopWatch.start();

                    if (mPageIndex < mPages.length) {
                        mProgressDialog.setProgress(mPageIndex++);
                    } else {
                        break;
                    }
                }
            }

            mQueue.executeNext();
        }
    }

    /**
     * These remaining steps only log and advance; no request is built or sent.
     */
    public class SendDebug extends QueueCall {

        public void execute(Object... params) {
            AdsLogger.i("SendDebug execute");
            mQueue.executeNext();
        }
    }

    public class GetBootloaderVersion extends QueueCall {

        public void execute(Object... params) {
            AdsLogger.i("GetBootloaderVersion execute");
            mQueue.executeNext();
        }
    }

    public class Unlock extends QueueCall {

        public void execute(Object... params) {
            AdsLogger.i("Unlock execute");
            mQueue.executeNext();
        }
    }

    public class EnableFramedMode extends QueueCall {

        public void execute(Object... params) {
            AdsLogger.i("EnableFramedMode execute");
            mQueue.executeNext();
        }
    }

    /**
     * Like ChangeSpeed, the delay value is only logged.
     */
    public class SetByteDelay extends QueueCall {
        int mByteDelay = 0;

        public SetByteDelay(int byteDelay) {
            mByteDelay = byteDelay;
        }

        @Override
        public void execute(Object... params) {
            AdsLogger.i("SetByteDelay execute : " + mByteDelay);
            mQueue.executeNext();
        }
    }
}
