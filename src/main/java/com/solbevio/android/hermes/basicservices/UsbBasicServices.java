/*
 * Builds the USB-side steps that talk to a device, each as an inner QueueCall whose execute sends
 * one or more frames and then moves the shared queue on. A valid reply calls mQueue.executeNext,
 * and a missing or malformed reply calls mQueue.executeError with a communication message. Most
 * steps call mConnection.sendFrame with a one-shot read listener that clears itself with
 * setOnReadListener(null) before checking the bytes. Multi-page steps keep an index and send the
 * next page from inside that listener until the last page is acknowledged. Device data from
 * replies goes into the inherited mDevices list, and the jump steps set mJump, which
 * CloseSessionIfJumping reads later. A separate group of steps goes through the shared HermesQueue
 * send and receive buffers with 100 ms stopwatch timeouts, and StartDiagnostics starts the
 * background thread that fills and drains those buffers.
 */
package com.solbevio.android.hermes.basicservices;

import android.app.ProgressDialog;

import com.solbevio.android.R;
import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.application.HermesVoidCallback;
import com.solbevio.android.hermes.basicservices.frame.Frame;
import com.solbevio.android.hermes.basicservices.frame.FullFrame;
import com.solbevio.android.hermes.basicservices.frame.MinimalFrame;
import com.solbevio.android.hermes.basicservices.frame.UsbFrame;
import com.solbevio.android.hermes.connection.Connection;
import com.solbevio.android.hermes.diagnostics.structs.DiagCommand;
import com.solbevio.android.hermes.diagnostics.structs.SupportedCommand;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.Debug;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.hermes.resources.StopWatch;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements every BasicServices operation by returning a new step object. The steps are
 * non-static inner classes, so each one reaches mConnection, mQueue, mDevices and mJump through
 * the enclosing instance. None of those fields is declared in this class.
 */
public class UsbBasicServices extends BasicServices {

    /**
     * Starts the shared Debug tic-toc timer, so the toc calls that the steps make with their
     * labels are logged against this starting point.
     */
    public UsbBasicServices(Connection connection) {
        super(connection);

        Debug.getSharedInstance().mTicToc.tic();
    }

    /**
     * Each factory method builds a fresh step object, so per-step counters such as page indexes
     * and retry flags start from their initial values each time a step is queued. Nothing is sent
     * until the queue calls execute on the returned object.
     */
    @Override
    public QueueCall openSession() {
        return new OpenSession();
    }

    @Override
    public QueueCall closeSession() {
        return new CloseSession();
    }

    @Override
    public QueueCall closeSessionIfJumping() {
        return new CloseSessionIfJumping();
    }

    @Override
    public QueueCall jumpToFirmware() {
        return new JumpToFirmware();
    }

    @Override
    public QueueCall jumpToBootloader() {
        return new JumpToBootloader();
    }


    @Override
    public QueueCall connect() {
        return new Connect();
    }

    @Override
    public QueueCall keepWmAlive() {
        return new KeepWmAlive();
    }

    @Override
    public QueueCall diagnostics() {
        return new Diagnostics();
    }

    @Override
    public QueueCall startDiagnostics() {
        return new StartDiagnostics();
    }

    @Override
    public QueueCall disconnect() {
        return new Disconnect();
    }

    @Override
    public QueueCall changePacketSize(int packetSize) {
        return new ChangePacketSize(packetSize);
    }

    @Override
    public QueueCall changeSpeed(int speed) {
        return new ChangeSpeed(speed);
    }

    @Override
    public QueueCall changeSpeedFramed(int speed) {
        return new ChangeSpeedFramed(speed);
    }


    /**
     * Takes page numbers and 16-byte pages as two parallel arrays. WriteEepromPages puts each
     * number in front of its page to make a 17-byte payload, so both arrays must be in the same
     * order.
     */
    public QueueCall writeEepromPages(byte[] pageNumbers, byte[][] pages) {
        return new WriteEepromPages(pageNumbers, pages);
    }


    /**
     * Page order on the wire follows the key iteration order of the copied HashMap, not insertion
     * order.
     */
    @Override
    public QueueCall writeEepromPages(HashMap<Integer, byte[]> pages) {
        return new WriteEepromPagesMap(pages);
    }

    /**
     * Each entry is sent unchanged as the payload of one write command, so callers must pass bytes
     * that are already formatted.
     */
    @Override
    public QueueCall writeEepromPagesCompu(ArrayList<byte[]> pageNumbersAndValues) {
        return new WriteEepromPagesCompu(pageNumbersAndValues);
    }

    @Override
    public QueueCall writeEepromPagesDiag(HashMap<Integer, byte[]> pages) {
        return new WriteEepromPagesDiagMap(pages);
    }

    @Override
    public QueueCall writeExtensionEepromPages(byte[] pageNumbers, byte[][] pages) {
        return new WriteExtensionEepromPages(pageNumbers, pages);
    }

    /**
     * Both plain EEPROM reads use ReadEepromPages and differ only in page size. The reply must be
     * exactly that many bytes plus one trailing status byte.
     */
    @Override
    public QueueCall readEepromPages(byte[] pageNumbers) {
        return new ReadEepromPages(pageNumbers, FlashUtils.EEPROM_PAGE_SIZE);
    }

    @Override
    public QueueCall readEepromPagesCompu(byte[] pageNumbers) {
        return new ReadEepromPages(pageNumbers, FlashUtils.EEPROM_PAGE_SIZE_COMPU);
    }

    @Override
    public QueueCall readEepromPagesDiag(byte[] pageNumbers) {
        // This variant reads through the shared HermesQueue buffers with a timeout and one retry,
        // instead of waiting on a direct connection callback.
        return new ReadEepromPagesDiag(pageNumbers);
    }

    @Override
    public QueueCall readExtensionEepromPages(byte[] pageNumbers) {
        return new ReadExtensionEepromPages(pageNumbers);
    }

    /**
     * Both CTR and MAC come in two forms. The plain form sends a MinimalFrame to the directly
     * connected device. The extension form wraps the payload in a FullFrame addressed to chain
     * position 1.
     */
    @Override
    public QueueCall sendCtr(byte[] ctr) {
        return new SendCtr(ctr);
    }

    @Override
    public QueueCall sendExtensionCtr(byte[] ctr) {
        return new SendExtensionCtr(ctr);
    }

    @Override
    public QueueCall sendMac(byte[] mac) {
        return new SendMac(mac);
    }

    @Override
    public QueueCall sendExtensionMac(byte[] mac) {
        return new SendExtensionMac(mac);
    }

    /**
     * The ProgressDialog is set to the page count and then updated after every acknowledged page,
     * so it must be usable from the thread that delivers replies.
     */
    @Override
    public QueueCall flashCompu(ArrayList<byte[]> pages, ProgressDialog progressDialog) {
        return new FlashCompu(pages, progressDialog);
    }

    @Override
    public QueueCall flashFirmware(byte[][] pages, ProgressDialog progressDialog) {
        return new FlashFirmware(pages, progressDialog);
    }

    @Override
    public QueueCall flashExtensionFirmware(byte[][] pages, ProgressDialog progressDialog) {
        return new FlashExtensionFirmware(pages, progressDialog);
    }

    @Override
    public QueueCall sendDebug() {
        return new SendDebug();
    }

    @Override
    public QueueCall getBootloaderVersion() {
        return new GetBootloaderVersion();
    }

    @Override
    public QueueCall unlock() {
        return new Unlock();
    }

    /**
     * positionInChain is used both as the FullFrame address and as the index into mDevices where
     * the result is stored.
     */
    @Override
    public QueueCall getExtensionBootloaderVersion(int positionInChain) {
        return new GetExtensionBootloaderVersion(positionInChain);
    }

    @Override
    public QueueCall unlockExtension(int positionInChain) {
        return new UnlockExtension(positionInChain);
    }

    @Override
    public QueueCall readExtensionSerialNumber(int positionInChain) {
        return new ReadExtensionSerialNumber(positionInChain);
    }

    @Override
    public QueueCall enableFramedMode() {
        return new EnableFramedMode();
    }

    @Override
    public QueueCall setByteDelay(int byteDelay) {
        return new SetByteDelay(byteDelay);
    }

    @Override
    public QueueCall send(byte command) {
        return new Send(command);
    }

    // Reads one EEPROM page through the diagnostics queue; fails once 100 ms have passed.
    private void readEepromPageDiag(byte[] data, final HermesVoidCallback callback) {
        // The listener is registered under the enclosing object's hash code and removed under that
        // same key once a page matches or the time runs out.
        final int hashCode = hashCode();
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The group, request command and expected response command come from the diagnostics
        // command table. A reply must carry the response value, not the request value.
        final byte commandGroup = DiagCommand.Group.BOOTLOADER.getValue();
        byte command = DiagCommand.Bootloader.CUSTOM_READ_EEPROM.getValue();
        final byte commandResponse = DiagCommand.Bootloader.CUSTOM_READ_EEPROM.getResponseValue();

        HermesQueue.getSharedInstance().addOnReceivedListener(hashCode, new HermesQueue.OnReceivedListener() {
            @Override
            public void onReceived(Frame frame) {
                // Null frames and frames that are not FullFrame instances never match, but they
                // still reach the timeout check below.
                if (frame != null && frame instanceof FullFrame) {
                    FullFrame fullFrame = (FullFrame) frame;
                    // A match needs the bootloader group, the read response command and 19 data
                    // bytes, with byte 18 equal to 85. Both removals of the listener use the same
                    // key, so the listener is detached before the callback runs.
                    if (fullFrame.isValid(commandGroup, commandResponse, 19) && fullFrame.getData()[18] == 85) {
                        HermesQueue.getSharedInstance().removeOnReceivedListener(hashCode);
                        if (mDevices.size() == 0) {
                            mDevices.add(new HermesDevice());
                        }
                        // The first two data bytes give the byte offset of the page, and dividing
                        // by 16 turns it into a page number. For example, if the offset bytes
                        // decode to 288, the page is stored as 18.
                        int pageNumber = FlashUtils.numFromByteArray(Arrays.copyOfRange(fullFrame.getData(), 0, 2)) / 16;
                        // Data bytes 2 through 17 are the 16 page bytes, always stored on device
                        // 0. A blank device is created first if the list is empty.
                        mDevices.get(0).addEepromPage((byte) pageNumber, Arrays.copyOfRange(fullFrame.getData(), 2, 18));
                        HermesQueue.getSharedInstance().removeOnReceivedListener(hashCode);
                        callback.handleSuccess();
                        return;
                    }
                }

                // Elapsed time is checked only when some frame arrives. The failure therefore
                // fires on the first non-matching frame received after 100 ms from the call.
                if (stopWatch.getTime() > 100) {
                    HermesQueue.getSharedInstance().removeOnReceivedListener(hashCode);
                    callback.handleFail();
                }
            }
        });

        // The listener is added before the request is pushed, so a reply that arrives quickly
        // cannot be missed. The request goes to address 0.
        UsbFrame frame = new UsbFrame(new FullFrame(0, commandGroup, command, data));
        HermesQueue.getSharedInstance().pushToSend(frame);
    }



    /////////////////////////////////////// QueueCall  //////////////////////////////////////////////

    public class SetByteDelay extends QueueCall {
        int mByteDelay = 0;

        public SetByteDelay(int byteDelay) {
            mByteDelay = byteDelay;
        }

        /**
         * Sends a DELY frame carrying the delay value. The queue moves on only if the reply is the
         * single byte 85.
         */
        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("SetByteDelay execute : " + mByteDelay);

            UsbFrame frame = new UsbFrame(UsbFrame.DELY, mByteDelay);
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SetByteDelay onRead");
                    Debug.getSharedInstance().mTicToc.toc("SetByteDelay onRead");

                    // The listener is cleared before the reply is checked, so bytes that come in
                    // later cannot run this step's handling a second time.
                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Reads 16 bytes from the start of the EEPROM of the device at a chain position and takes a
     * 5-byte serial number from them.
     */
    public class ReadExtensionSerialNumber extends QueueCall {
        byte[] mPageNumber = new byte[4]; //H L Length Length2
        int mPositionInChain = 0;

        public ReadExtensionSerialNumber(int positionInChain) {
            mPositionInChain = positionInChain;

            // The request asks for offset 0 (high and low bytes) and 16 bytes in the fourth slot.
            // The third slot stays 0 from array initialisation.
            mPageNumber[0] = 0;
            mPageNumber[1] = 0;
            mPageNumber[3] = 16;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("ReadExtensionSerialNumber execute");

            sendFrame(mPageNumber);
        }

        private void sendFrame(byte[] data) {
            // The request is a custom EEPROM read in the bootloader group, addressed to this
            // step's chain position.
            FullFrame ff = new FullFrame(mPositionInChain, FullFrame.BOOTLOADER_GROUP, OPCODE_READ_EEPROM_CUSTOM, data);
            UsbFrame uf = new UsbFrame(ff);
            mConnection.sendFrame(uf, mOnReadListener);
        }

        /**
         * Kept as a field so that execute and any later resend share one listener instance.
         */
        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                AdsLogger.i("ReadExtensionSerialNumber onRead : " + mPositionInChain);

                mConnection.setOnReadListener(null);

                FullFrame fullFrame = new FullFrame(bytes);

                AdsLogger.i("fullFrame.isValid() : " + fullFrame.isValid());
                AdsLogger.d(fullFrame.getData(), fullFrame.getData().length);

                int offset;
                int index;
                // The reply layout depends on the bootloader version already stored for this
                // position. Version 0x5C puts the status byte at index 0 and the serial at offset
                // 2. Any other version puts the status at index 16 and the serial at offset 1. An
                // entry must already exist at mPositionInChain at this point, because this read
                // comes before the padding loop below.
                if (mDevices.get(mPositionInChain).getBootloaderVersion() == 0x5C) {
                    offset = 2;
                    index = 0;
                } else {
                    offset = 1;
                    index = 0x10;
                }

                // The reply must be a valid FullFrame with 17 data bytes, and the status byte
                // chosen above must be 0x55.
                if (!fullFrame.isValid() || fullFrame.getData().length != 17 || fullFrame.getData()[index] != (byte)0x55) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                AdsLogger.i("ReadExtensionSerialNumber onRead success");

                while (mDevices.size() <= mPositionInChain) {
                    mDevices.add(new HermesDevice());
                }

                // Copies 5 bytes starting at the chosen offset into the device at this chain
                // position.
                mDevices.get(mPositionInChain).setSerialNumber(fullFrame.getData(), offset, 5);

                mQueue.executeNext();
            }
        };
    }

    public class Send extends QueueCall {
        byte mCommand = 0;

        public Send(byte command) {
            mCommand = command;
        }

        /**
         * Sends a single command and does not wait. The listener is empty and is cleared right
         * after sending, and the queue moves on straight away whatever the device answers.
         */
        @Override
        public void execute(Object... objects) {
            AdsLogger.i("Send execute : " + mCommand);

            UsbFrame frame = new UsbFrame(new MinimalFrame(mCommand));
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {

                }
            });
            mConnection.setOnReadListener(null);

            mQueue.executeNext();
        }
    }

    /**
     * Sends the framed-mode opcode as a MinimalFrame and accepts only the single-byte reply 85.
     */
    public class EnableFramedMode extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("EnableFramedMode execute");

            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_ENABLE_FRAMED_MODE));

            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("EnableFramedMode onRead");
                    Debug.getSharedInstance().mTicToc.toc("EnableFramedMode onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends the unlock key in a FullFrame addressed to one chain position. On success, the 11
     * reply data bytes are stored as that device's parameters.
     */
    public class UnlockExtension extends QueueCall {
        int mPositionInChain = 0;

        public UnlockExtension(int positionInChain) {
            mPositionInChain = positionInChain;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("UnlockExtension execute");

            FullFrame ff = new FullFrame(mPositionInChain, 255, 36, Frame.UNLOCK_KEY);
            UsbFrame frame = new UsbFrame(ff);
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("UnlockExtension onRead : " + mPositionInChain);
                    Debug.getSharedInstance().mTicToc.toc("UnlockExtension onRead");

                    mConnection.setOnReadListener(null);

                    FullFrame fullFrame = new FullFrame(bytes);
                    // Success needs a valid FullFrame with exactly 11 data bytes and a first byte
                    // of 0.
                    if (!fullFrame.isValid() || fullFrame.getData().length != 11 || fullFrame.getData()[0] != 0) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    // Pads mDevices with blank devices until the chain position is a valid index.
                    // For example, position 2 on a one-entry list adds two entries.
                    while (mDevices.size() <= mPositionInChain) {
                        mDevices.add(new HermesDevice());
                    }
                    mDevices.get(mPositionInChain).setParameters(fullFrame.getData());

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Asks the bootloader at one chain position for its version. The log labels reuse the
     * GetBootloaderVersion text.
     */
    public class GetExtensionBootloaderVersion extends QueueCall {
        int mPositionInChain = 0;

        public GetExtensionBootloaderVersion(int positionInChain) {
            mPositionInChain = positionInChain;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("GetBootloaderVersion execute");

            FullFrame fullFrame = new FullFrame(mPositionInChain, FullFrame.BOOTLOADER_GROUP, OPCODE_GET_BOOTLOADER_VERSION_29);
            UsbFrame uf = new UsbFrame(fullFrame);

            mConnection.sendFrame(uf, new Connection.OnReadListener() {

                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("GetBootloaderVersion onRead : " + mPositionInChain);
                    if (bytes != null) {
                        AdsLogger.d(bytes, bytes.length);
                    }
                    Debug.getSharedInstance().mTicToc.toc("GetBootloaderVersion onRead");

                    mConnection.setOnReadListener(null);

                    FullFrame fullFrame = new FullFrame(bytes);
                    // The reply must be a valid FullFrame with two data bytes, the first equal to
                    // 2. The second byte is stored as the version.
                    if (!fullFrame.isValid() || fullFrame.getData().length != 2 || fullFrame.getData()[0] != 2) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    while (mDevices.size() <= mPositionInChain) {
                        mDevices.add(new HermesDevice());
                    }

                    mDevices.get(mPositionInChain).setBootloaderVersion(fullFrame.getData()[1]);
                    AdsLogger.i("onSuccess BLV : " + Integer.toString(mDevices.get(mPositionInChain).getBootloaderVersion()));

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends the unlock key to the directly connected device. The 11-byte reply is only checked
     * (first byte 0) and is not stored.
     */
    public class Unlock extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("Unlock execute");

            UsbFrame frame = new UsbFrame(new MinimalFrame((byte) 36, Frame.UNLOCK_KEY));
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("Unlock onRead");
                    Debug.getSharedInstance().mTicToc.toc("Unlock onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 11 || bytes[0] != 0) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }


                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Requests the bootloader version of the directly connected device using an unframed
     * MinimalFrame.
     */
    public class GetBootloaderVersion extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("GetBootloaderVersion execute");

            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_GET_BOOTLOADER_VERSION));

            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("GetBootloaderVersion onRead");
                    Debug.getSharedInstance().mTicToc.toc("GetBootloaderVersion onRead");

                    mConnection.setOnReadListener(null);

                    // Only a two-byte reply starting with 2 is accepted. Byte 1 is the version.
                    if (bytes == null || bytes.length != 2 || bytes[0] != 2) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    // A new device is always appended instead of updating slot 0, so calling this
                    // twice leaves two entries.
                    mDevices.add(new HermesDevice());
                    mDevices.get(mDevices.size() - 1).setBootloaderVersion(bytes[1]);
                    AdsLogger.i("onSuccess BLV : " + Integer.toString(mDevices.get(mDevices.size() - 1).getBootloaderVersion()));

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends a DBUG frame and accepts any reply, including null.
     */
    public class SendDebug extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("SendDebug execute");

            mConnection.sendFrame(new UsbFrame(UsbFrame.DBUG), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SendDebug onRead");
                    Debug.getSharedInstance().mTicToc.toc("SendDebug onRead");

                    mConnection.setOnReadListener(null);

                    // Pauses 1000 ms on the thread that delivered the reply, before the queue
                    // continues.
                    sleep(1000);
                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends a MAC to the extension at chain position 1 in the bootloader group. Success is judged
     * by FullFrame.isMacAck on the reply.
     */
    public class SendExtensionMac extends QueueCall {
        byte[] mMac = new byte[0];

        /**
         * Copies the caller's array, so changes made to it after queuing do not affect what is
         * sent.
         */
        public SendExtensionMac(byte[] mac) {
            mMac = new byte[mac.length];
            System.arraycopy(mac, 0, mMac, 0, mMac.length);
        }

        @Override
        public void execute(Object... objects) {
            AdsLogger.i("SendExtensionMac execute");

            FullFrame ff = new FullFrame(1, DiagCommand.Group.BOOTLOADER.getValue(), OPCODE_GET_MAC, mMac);
            UsbFrame frame = new UsbFrame(ff);
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SendExtensionMac onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || !new FullFrame(bytes).isMacAck()) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends a MAC to the directly connected device. Any reply other than the two bytes 102 and 85
     * ends the queue with the invalid-MAC message, not the generic communication error.
     */
    public class SendMac extends QueueCall {
        byte[] mMac = new byte[0];

        public SendMac(byte[] mac) {
            mMac = new byte[mac.length];
            System.arraycopy(mac, 0, mMac, 0, mMac.length);
        }

        @Override
        public void execute(Object... objects) {
            AdsLogger.i("SendMac execute");

            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_GET_MAC, mMac));
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SendMac onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 2 || bytes[0] != 102 || bytes[1] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_mac_invalid));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Flashes firmware pages one by one to the extension at chain position 1, sending each page
     * only after the previous one is acknowledged.
     */
    public class FlashExtensionFirmware extends QueueCall {
        byte[][] mPages = new byte[0][0];
        ProgressDialog mProgressDialog = null;
        int mPageIndex = 0;

        public FlashExtensionFirmware(byte[][] pages, ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
            mPages = pages;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("FlashExtensionFirmware execute");

            // Sets the progress maximum to the page count and sends the first page straight away,
            // so pages must hold at least one entry.
            mProgressDialog.setMax(mPages.length);
            send();
        }

        private void send() {
            // The post-increment moves the index forward as each page is sent. While a reply is
            // pending, mPageIndex - 1 is the page in flight.
            FullFrame ff = new FullFrame(1, DiagCommand.Group.BOOTLOADER.getValue(), OPCODE_FLASH, mPages[mPageIndex++]);
            UsbFrame uf = new UsbFrame(ff);
            mConnection.sendFrame(uf, mOnReadListener);
        }

        public Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                // The acknowledgement is checked against the flash opcode and the number of the
                // page just sent. With 3 pages, the replies are checked against 0, 1 and 2 in that
                // order.
                if (bytes == null || !new FullFrame(bytes).isFlashPageAck(OPCODE_FLASH, mPageIndex - 1)) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                mProgressDialog.setProgress(mPageIndex);

                // When the index equals the page count after an acknowledgement, every page has
                // been confirmed and the queue moves on.
                if (mPageIndex == mPages.length) {
                    mQueue.executeNext();
                    return;
                }

                send();
            }
        };
    }

    /**
     * Flashes firmware pages to the directly connected device. Each page is sent as a MinimalFrame
     * once the previous page has a two-byte reply ending in 85.
     */
    public class FlashFirmware extends QueueCall {
        byte[][] mPages = new byte[0][0];
        ProgressDialog mProgressDialog = null;
        int mPageIndex = 0;

        public FlashFirmware(byte[][] pages, ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
            mPages = pages;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("FlashFirmware execute");

            mProgressDialog.setMax(mPages.length);

            // Feeds a made-up acknowledgement into the listener, so the first send uses the same
            // path as every later one. With 0 pages this goes straight to executeNext. With 2
            // pages it sends page 0 and shows progress 0.
            byte[] in = { 0, 85 };
            mOnReadListener.onRead(in);
        }

        public Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                if (bytes == null || bytes.length != 2 || bytes[1] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                mProgressDialog.setProgress(mPageIndex);

                if (mPageIndex == mPages.length) {
                    mQueue.executeNext();
                    return;
                }

                UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_FLASH, mPages[mPageIndex++]));
                // Passes this listener again, so the reply to the page just sent comes back here.
                mConnection.sendFrame(frame, this);
            }
        };
    }

    /**
     * Writes compu pages, each sent as a raw MinimalFrame of its own bytes. The next page goes
     * only after a single-byte reply of 0x11.
     */
    public class FlashCompu extends QueueCall {
        ArrayList<byte[]> mPages = new ArrayList<>();
        ProgressDialog mProgressDialog = null;
        int mPageIndex = 0;

        public FlashCompu(ArrayList<byte[]> pages, ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
            mPages = pages;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("FlashFirmware execute");

            mProgressDialog.setMax(mPages.size());

            // A made-up 0x11 reply starts the loop in the same way as FlashFirmware's made-up
            // acknowledgement. An empty list therefore finishes at once.
            byte[] in = { (byte)0x11};
            mOnReadListener.onRead(in);
        }

        public Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                if (bytes == null || bytes.length != 1 || bytes[0] != (byte)0x11) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                mProgressDialog.setProgress(mPageIndex);

                if (mPageIndex == mPages.size()) {
                    mQueue.executeNext();
                    return;
                }

                UsbFrame frame = new UsbFrame(new MinimalFrame(mPages.get(mPageIndex++)));
                mConnection.sendFrame(frame, this);
            }
        };
    }

    /**
     * Sends CTR data to the extension at chain position 1 in the bootloader group.
     * FullFrame.isCtrAck decides success.
     */
    public class SendExtensionCtr extends QueueCall {
        byte[] mCtr = new byte[0];

        public SendExtensionCtr(byte[] ctr) {
            mCtr = new byte[ctr.length];
            System.arraycopy(ctr, 0, mCtr, 0, mCtr.length);
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("SendExtensionCtr execute");

            FullFrame ff = new FullFrame(1, DiagCommand.Group.BOOTLOADER.getValue(), OPCODE_GET_CTR, mCtr);
            UsbFrame frame = new UsbFrame(ff);

            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SendExtensionCtr onRead");
                    Debug.getSharedInstance().mTicToc.toc("SendExtensionCtr onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || !new FullFrame(bytes).isCtrAck()) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends CTR data to the directly connected device and accepts only the single-byte reply 85.
     */
    public class SendCtr extends QueueCall {
        byte[] mCtr = new byte[0];

        public SendCtr(byte[] ctr) {
            mCtr = new byte[ctr.length];
            System.arraycopy(ctr, 0, mCtr, 0, mCtr.length);
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("SendCtr execute");

            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_GET_CTR, mCtr));
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("SendCtr onRead");
                    Debug.getSharedInstance().mTicToc.toc("SendCtr onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Reads EEPROM pages one at a time through readEepromPageDiag. Each page gets one resend on
     * timeout before the queue fails.
     */
    public class ReadEepromPagesDiag extends QueueCall {
        byte[][] mPageNumbers = new byte[0][4]; //H L Length Length2
        int mPageIndex = 0;
        boolean mIsFirstSend = true;

        public ReadEepromPagesDiag(byte[] pageNumbers) {
            mPageNumbers = new byte[pageNumbers.length][4];
            for (int i = 0; i < pageNumbers.length; ++i) {
                // Turns each unsigned page number into a byte offset split into high and low
                // bytes, with a length of 16. Page 18 gives offset 288, which becomes 1 and 32.
                // Page 255, the largest, gives 4080, which becomes 15 and 240.
                int offset = (pageNumbers[i] & 0xFF) * 16;
                mPageNumbers[i][0] = (byte)(offset / 256);
                mPageNumbers[i][1] = (byte)(offset - mPageNumbers[i][0] * 256);
                mPageNumbers[i][3] = 16;
            }
        }
        private HermesVoidCallback mHermesVoidCallback = new HermesVoidCallback() {
            @Override
            public void handleSuccess() {
                // Runs after a page is stored. Once the index reaches the count the step is done.
                // Otherwise the retry flag is reset so the next page also gets one resend.
                if (mPageIndex == mPageNumbers.length) {
                    mQueue.executeNext();
                    return;
                }
                mIsFirstSend = true;
                sendFrame(mPageNumbers[mPageIndex++]);
            }

            @Override
            public void handleFail() {
                // On the first timeout for a page, the same request is resent. mPageIndex was
                // already advanced when it was sent, so mPageIndex - 1 is that page. A second
                // timeout fails the queue.
                if (mIsFirstSend) {
                    mIsFirstSend = false;
                    sendFrame(mPageNumbers[mPageIndex - 1]);
                    return;
                }
                mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
            }
        };

        @Override
        public void execute(Object... objects) {
            // Starts with the first page, so pageNumbers must not be empty.
            sendFrame(mPageNumbers[mPageIndex++]);
        }

        private void sendFrame(byte[] data) {
            readEepromPageDiag(data, mHermesVoidCallback);
        }
    }

    /**
     * Reads 16-byte EEPROM pages from the extension at chain position 1 using the custom read
     * command. The results are stored on device 0.
     */
    public class ReadExtensionEepromPages extends QueueCall {
        byte[] mPageNumbers1D = new byte[0];
        byte[][] mPageNumbers = new byte[0][4]; //H L Length Length2
        int mPageIndex = 0;

        public ReadExtensionEepromPages(byte[] pageNumbers) {
            mPageNumbers = new byte[pageNumbers.length][4];
            mPageNumbers1D = new byte[pageNumbers.length];
            // The one-dimensional copy holds the original page numbers, which become the storage
            // keys once each reply arrives.
            System.arraycopy(pageNumbers, 0, mPageNumbers1D, 0, pageNumbers.length);
            for (int i = 0; i < pageNumbers.length; ++i) {
                // Because a Java byte divided by 256 truncates to 0, the high byte is always 0 and
                // the low byte is the page number itself. The fourth slot asks for 16 bytes.
                mPageNumbers[i][0] = (byte)(pageNumbers[i] / 256);
                mPageNumbers[i][1] = (byte)(pageNumbers[i] - mPageNumbers[i][0] * 256);
                mPageNumbers[i][3] = 16;
            }
        }

        @Override
        public void execute(Object... objects) {
            sendFrame(mPageNumbers[mPageIndex++]);
        }

        private void sendFrame(byte[] data) {
            FullFrame ff = new FullFrame(1, FullFrame.BOOTLOADER_GROUP, OPCODE_READ_EEPROM_CUSTOM, data);
            UsbFrame frame = new UsbFrame(ff);
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                FullFrame fullFrame = new FullFrame(bytes);
                // The reply needs 17 data bytes with byte 16 equal to 85. Bytes 0 through 15 are
                // the page contents.
                if (!fullFrame.isValid() || fullFrame.getData().length != 17 || fullFrame.getData()[16] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                if (mDevices.size() == 0) {
                    mDevices.add(new HermesDevice());
                }
                mDevices.get(0).addEepromPage(mPageNumbers1D[mPageIndex - 1], Arrays.copyOfRange(fullFrame.getData(), 0, 16));

                if (mPageIndex == mPageNumbers.length) {
                    mQueue.executeNext();
                    return;
                }

                sendFrame(mPageNumbers[mPageIndex++]);
            }
        };

    }

    /**
     * Reads pages with a MinimalFrame per page number, storing each reply on device 0. Each reply
     * is expected to be the page size plus one status byte.
     */
    public class ReadEepromPages extends QueueCall {
        byte[] mPageNumbers = new byte[0];
        int mPageIndex = 0;
        int mPageSize = 0;

        public ReadEepromPages(byte[] pageNumbers, int pageSize) {
            mPageSize = pageSize;
            mPageNumbers = new byte[pageNumbers.length];
            System.arraycopy(pageNumbers, 0, mPageNumbers, 0, mPageNumbers.length);
        }

        @Override
        public void execute(Object... objects) {
            // An empty page list skips straight to the next step without sending anything.
            if (mPageNumbers.length > 0) {
                sendFrame(mPageNumbers[mPageIndex++]);
                return;
            }

            mQueue.executeNext();
        }

        private void sendFrame(byte data) {
            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_READ_EEPROM, data));
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                // For a page size of 16, the reply must be 17 bytes with byte 16 equal to 85. The
                // first 16 bytes are stored under the page number sent last.
                if (bytes == null || bytes.length != mPageSize + 1 || bytes[mPageSize] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                if (mDevices.size() == 0) {
                    mDevices.add(new HermesDevice());
                }

                mDevices.get(0).addEepromPage(mPageNumbers[mPageIndex - 1], Arrays.copyOfRange(bytes, 0, mPageSize));

                if (mPageIndex == mPageNumbers.length) {
                    mQueue.executeNext();
                    return;
                }

                sendFrame(mPageNumbers[mPageIndex++]);
            }
        };
    }

    /**
     * Writes 16-byte pages to the extension at chain position 1. Each payload is 18 bytes: two
     * address bytes followed by the page.
     */
    public class WriteExtensionEepromPages extends QueueCall {
        byte[] mPageNumbers = new byte[0];
        byte[][] mPages = new byte[0][];
        int mPageIndex = 0;

        public WriteExtensionEepromPages(byte[] pageNumbers, byte[][] pages) {
            mPageNumbers = new byte[pageNumbers.length];
            System.arraycopy(pageNumbers, 0, mPageNumbers, 0, mPageNumbers.length);

            // Rows are allocated per page but filled only for as many rows as there are page
            // numbers. Page data goes at indexes 2 through 17.
            mPages = new byte[pages.length][18];
            for (int i = 0; i < mPageNumbers.length; ++i) {
                System.arraycopy(pages[i], 0, mPages[i], 2, 16);
            }

            for (int i = 0; i < mPageNumbers.length; ++i) {
                // As in ReadExtensionEepromPages, a byte divided by 256 is 0. The address is
                // therefore 0 followed by the page number.
                mPages[i][0] = (byte) (mPageNumbers[i] / 256);
                mPages[i][1] = (byte) (mPageNumbers[i] - mPages[i][0] * 256);
            }
        }

        @Override
        public void execute(Object... objects) {
            sendFrame(mPages[mPageIndex++]);
        }

        private void sendFrame(byte[] data) {
            FullFrame ff = new FullFrame(1, FullFrame.BOOTLOADER_GROUP, OPCODE_WRITE_EEPROM_CUSTOM, data);
            UsbFrame frame = new UsbFrame(ff);
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                FullFrame fullFrame = new FullFrame(bytes);
                // The acknowledgement must echo the two address bytes of the page just sent,
                // followed by 0 and 85, in exactly four data bytes.
                if (!fullFrame.isValid() || fullFrame.getData().length != 4 ||
                        fullFrame.getData()[0] != mPages[mPageIndex-1][0] ||
                        fullFrame.getData()[1] != mPages[mPageIndex-1][1] ||
                        fullFrame.getData()[2] != 0 ||
                        fullFrame.getData()[3] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                if (mPageIndex == mPageNumbers.length) {
                    mQueue.executeNext();
                    return;
                }

                sendFrame(mPages[mPageIndex++]);
            }
        };
    }

    /**
     * Writes EEPROM pages from a map through the shared HermesQueue buffers. Each page waits for a
     * write response and may be resent once after 100 ms.
     */
    public class WriteEepromPagesDiagMap extends QueueCall {
        HashMap<Integer, byte[]> mPages = new HashMap<>();
        Iterator<Integer> mPageNumbers = null;

        byte mCommandGroup = DiagCommand.Group.BOOTLOADER.getValue();
        byte mCommand = DiagCommand.Bootloader.CUSTOM_WRITE_EEPROM.getValue();
        byte mCommandResponse = DiagCommand.Bootloader.CUSTOM_WRITE_EEPROM.getResponseValue();

        StopWatch mStopWatch = new StopWatch();
        Frame mCurrentFrame;
        boolean mIsFirstSend = true;

        /**
         * The per-step hash code is the key for adding and removing this step's receive listener,
         * so it matches at both ends.
         */
        final int mHashCode = this.hashCode();

        public WriteEepromPagesDiagMap(HashMap<Integer, byte[]> pages) {
            // Iterates over a copy of the map, so changes to the caller's map after queuing cannot
            // disturb the iterator.
            mPages = new HashMap<>(pages);
            mPageNumbers = mPages.keySet().iterator();
        }

        @Override
        public void execute(Object... objects) {
            // An empty map finishes at once without registering the listener.
            if (mPageNumbers == null || !mPageNumbers.hasNext()) {
                mQueue.executeNext();
                return;
            }

            HermesQueue.getSharedInstance().addOnReceivedListener(mHashCode, mOnReceivedListener);
            sendFrame(mPageNumbers.next());
        }

        private void sendFrame(int pageNumber) {
            byte[] data = new byte[18];
            // Page numbers become byte offsets, as in ReadEepromPagesDiag. Key 18 gives offset
            // 288, so the first two payload bytes are 1 and 32, followed by the 16 page bytes.
            int offset = pageNumber * 16;
            data[0] = (byte)(offset / 256);
            data[1] = (byte)(offset - data[0] * 256);
            System.arraycopy(mPages.get(pageNumber), 0, data, 2, 16);

            // The framed request is kept so that a timeout can resend exactly the same frame.
            mCurrentFrame = new UsbFrame(new FullFrame(0, mCommandGroup, mCommand, data));
            sendFrame(mCurrentFrame);
        }

        private void sendFrame(Frame frame) {
            // The stopwatch restarts on every send, including resends, so the 100 ms limit applies
            // to each attempt separately.
            mStopWatch.start();
            HermesQueue.getSharedInstance().pushToSend(frame);
        }

        private HermesQueue.OnReceivedListener mOnReceivedListener = new HermesQueue.OnReceivedListener() {
            @Override
            public void onReceived(Frame frame) {
                if (frame != null && frame instanceof FullFrame) {
                    FullFrame fullFrame = (FullFrame)frame;
                    // Only a write response with four data bytes counts as a reply. Other valid
                    // frames fall through to the timeout check.
                    if (fullFrame.isValid(mCommandGroup, mCommandResponse, 4)) {
                        // Data bytes 2 and 3 must be 0 and 85. Any other value fails the step at
                        // once, with no resend.
                        if (fullFrame.getData()[2] != 0 || fullFrame.getData()[3] != 85) {
                            fail();
                            return;
                        } else if (mPageNumbers.hasNext()) {
                            // After sending the next page there is no return. The timeout check
                            // below then sees a freshly restarted stopwatch and does nothing.
                            mIsFirstSend = true;
                            sendFrame(mPageNumbers.next());
                        } else {
                            HermesQueue.getSharedInstance().removeOnReceivedListener(mHashCode);
                            mQueue.executeNext();
                            return;
                        }
                    }

                    // The timeout is measured only when a FullFrame arrives. The first overrun
                    // resends the current frame, and a second overrun fails the step.
                    if (mStopWatch.getTime() > 100) {
                        if (mIsFirstSend) {
                            mIsFirstSend = false;
                            sendFrame(mCurrentFrame);
                        } else {
                            fail();
                        }
                    }
                } else {
                    // Unlike readEepromPageDiag, a null or non-FullFrame delivery fails this step
                    // immediately.
                    fail();
                }
            }
        };

        /**
         * Removes the listener before reporting the error, so no later frame can reach this step
         * after it has failed.
         */
        private void fail() {
            HermesQueue.getSharedInstance().removeOnReceivedListener(mHashCode);
            mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
        }
    }

    /**
     * Writes EEPROM pages from a map through direct connection reads. Each page is acknowledged by
     * the single byte 85.
     */
    public class WriteEepromPagesMap extends QueueCall {
        HashMap<Integer, byte[]> mPages = new HashMap<>();
        Iterator<Integer> mPageNumbers = null;

        public WriteEepromPagesMap(HashMap<Integer, byte[]> pages) {
            mPages = new HashMap<>(pages);
            mPageNumbers = mPages.keySet().iterator();
        }

        @Override
        public void execute(Object... objects) {
            if (mPageNumbers == null || !mPageNumbers.hasNext()) {
                mQueue.executeNext();
                return;
            }

            sendFrame(mPageNumbers.next());
        }

        private void sendFrame(int pageNumber) {
            // The payload is the page number as one byte followed by 16 bytes. The cast keeps only
            // the low 8 bits, so key 256 would be sent as 0.
            byte[] data = new byte[17];
            data[0] = (byte) pageNumber;
            System.arraycopy(mPages.get(pageNumber), 0, data, 1, 16);

            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_WRITE_EEPROM, data));
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                // Pages are sent in the map's key order. When the iterator runs out the step
                // completes.
                if (mPageNumbers.hasNext()) {
                    sendFrame(mPageNumbers.next());
                    return;
                }

                mQueue.executeNext();
            }
        };
    }

    /**
     * Writes pre-formatted compu entries. At least 17 ms must pass between one send and the next.
     */
    public class WriteEepromPagesCompu extends QueueCall {
        ArrayList<byte[]> mPageNumberAndValuePairs = new ArrayList<>();
        int mPageIndex = 0;
        boolean isKeepAliveTime = false;
        StopWatch mStopWatch = new StopWatch();

        public WriteEepromPagesCompu(ArrayList<byte[]> pageNumberAndValuePairs) {
            mPageNumberAndValuePairs = new ArrayList<>(pageNumberAndValuePairs);
        }

        @Override
        public void execute(Object... objects) {
            // Sends the first entry at once, so the list must hold at least one entry.
            sendFrameWriteEeprom(mPageNumberAndValuePairs.get(mPageIndex++));
        }

        private void sendFrameWriteEeprom(byte[] data) {
            // The stopwatch marks the send time that the listener's wait is measured from.
            mStopWatch.start();
            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_WRITE_EEPROM, data));
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private void sendFrameKeepAlive() {
            mStopWatch.start();
            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_KEEP_ALIVE));
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                // Busy-wait until at least 17 ms have passed since the last send.
                while (mStopWatch.getTime() < 17) {

                }

                // After the last entry is acknowledged and the wait is over, the queue moves on.
                if (mPageIndex == mPageNumberAndValuePairs.size()) {
                    mQueue.executeNext();
                    return;
                }

                sendFrameWriteEeprom(mPageNumberAndValuePairs.get(mPageIndex++));
                isKeepAliveTime = !isKeepAliveTime;
            }
        };
    }

    /**
     * Writes pages to the directly connected device with 17-byte payloads: the page number
     * followed by the page's 16 bytes.
     */
    public class WriteEepromPages extends QueueCall {
        byte[] mPageNumbers = new byte[0];
        byte[][] mPages = new byte[0][];
        int mPageIndex = 0;

        public WriteEepromPages(byte[] pageNumbers, byte[][] pages) {
            mPageNumbers = new byte[pageNumbers.length];
            System.arraycopy(pageNumbers, 0, mPageNumbers, 0, pageNumbers.length);

            mPages = new byte[pages.length][17];
            for (int i = 0; i < pageNumbers.length; ++i) {
                System.arraycopy(pages[i], 0, mPages[i], 1, 16);
            }

            for (int i = 0; i < pageNumbers.length; ++i) {
                // The page number becomes byte 0 of its payload, ahead of the data copied into
                // bytes 1 through 16.
                mPages[i][0] = mPageNumbers[i];
            }
        }

        @Override
        public void execute(Object... objects) {
            sendFrame(mPages[mPageIndex++]);
        }

        private void sendFrame(byte[] data) {
            UsbFrame frame = new UsbFrame(new MinimalFrame(OPCODE_WRITE_EEPROM, data));
            mConnection.sendFrame(frame, mOnReadListener);
        }

        private Connection.OnReadListener mOnReadListener = new Connection.OnReadListener() {
            @Override
            public void onRead(byte[] bytes) {
                mConnection.setOnReadListener(null);

                if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                    return;
                }

                // Each single-byte 85 reply releases the next payload until every page number has
                // been used.
                if (mPageIndex == mPageNumbers.length) {
                    mQueue.executeNext();
                    return;
                }

                sendFrame(mPages[mPageIndex++]);
            }
        };
    }

    /**
     * Changes the link speed using a framed bootloader command. The speed is sent as one byte in
     * units of 9600.
     */
    public class ChangeSpeedFramed extends QueueCall {
        byte[] mSpeed;

        public ChangeSpeedFramed(int speed) {
            mSpeed = new byte[1];
            // For example, 115200 / 9600 gives 12. Speeds at or above 256 × 9600 wrap when cast to
            // a byte.
            mSpeed[0] = (byte) (speed / 9600);
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("ChangeSpeedFramed execute");

            AdsLogger.i("ChangeSpeedFramed execute : " + mSpeed[0]);

            FullFrame ff = new FullFrame(0, DiagCommand.Group.BOOTLOADER.getValue(), OPCODE_SET_CUSTOM_SPEED, mSpeed);
            UsbFrame frame = new UsbFrame(ff);
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("ChangeSpeedFramed onRead");
                    Debug.getSharedInstance().mTicToc.toc("ChangeSpeedFramed onRead");

                    mConnection.setOnReadListener(null);

                    FullFrame fullFrame = new FullFrame(bytes);
                    // Success needs a valid FullFrame whose only data byte is 85. Every other
                    // reply, including null, falls through to the error.
                    if (fullFrame.isValid() && fullFrame.getData().length == 1 && fullFrame.getData()[0] == 85) {
                        mQueue.executeNext();
                        return;
                    }

                    mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                }
            });
        }
    }

    /**
     * Changes the link speed with an unframed CBRT frame carrying speed / 9600. For example, 57600
     * is sent as 6.
     */
    public class ChangeSpeed extends QueueCall {
        int mSpeed = 0;

        public ChangeSpeed(int speed) {
            mSpeed = speed;
        }

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("ChangeSpeed execute");

            AdsLogger.i("ChangeSpeed execute : " + mSpeed);
            // A speed of zero or less sends nothing and lets the queue continue.
            if (mSpeed > 0) {
                mConnection.sendFrame(new UsbFrame(UsbFrame.CBRT, mSpeed / 9600), new Connection.OnReadListener() {
                    @Override
                    public void onRead(byte[] bytes) {
                        AdsLogger.i("ChangeSpeed onRead");
                        Debug.getSharedInstance().mTicToc.toc("ChangeSpeed onRead");

                        mConnection.setOnReadListener(null);

                        if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                            mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                            return;
                        }

                        mQueue.executeNext();
                    }
                });
            } else {
                mQueue.executeNext();
            }
        }
    }

    public class ChangePacketSize extends QueueCall {
        int mPacketSize = 0;

        public ChangePacketSize(int packetSize) {
            mPacketSize = packetSize;
        }

        /**
         * Sends a PSIZ frame with the packet size. Only the one-byte reply 85 lets the queue
         * continue.
         */
        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("ChangePacketSize execute : " + mPacketSize);

            UsbFrame frame = new UsbFrame(UsbFrame.PSIZ, mPacketSize);
            mConnection.sendFrame(frame, new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("ChangePacketSize onRead");
                    Debug.getSharedInstance().mTicToc.toc("ChangePacketSize onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 1 || bytes[0] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends a DISC frame and continues on any reply, including null, so a failed disconnect never
     * stops the queue.
     */
    public class Disconnect extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("Disconnect execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.DISC), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("Disconnect onRead");
                    Debug.getSharedInstance().mTicToc.toc("Disconnect onRead");

                    mConnection.setOnReadListener(null);

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Starts the diagnostics loop on its own high-priority thread and moves the queue on straight
     * away without waiting for it.
     */
    public class StartDiagnostics extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("StartDiagnostics execute");

            Thread diagnosticsThread = new Thread(null, mRunnable);
            diagnosticsThread.setPriority(Thread.MAX_PRIORITY);
            diagnosticsThread.start();

            mQueue.executeNext();
        }

        private Runnable mRunnable = new Runnable() {
            // The loop sleeps 100 ms per pass, so the 2000 ms limit gives a threshold of 20
            // passes. The missed counter starts at that threshold, so a valid frame must arrive
            // during the first 100 ms sleep or the loop stops after one pass.
            int sleepMs = 100;
            int keepAliveTimeoutMs = 2000;

            int mKeepAliveThreshold = keepAliveTimeoutMs / sleepMs;
            AtomicInteger mMissedKeepAlivesCount = new AtomicInteger(keepAliveTimeoutMs / sleepMs);

            @Override
            public void run() {
                // Clears the supported-command list before asking again, so results from an
                // earlier run are not mixed in.
                HermesQueue.getSharedInstance().clearSupportedCommands();

                // Close the queue when the connection drops.
                mConnection.setOnDisconnectListener(new Connection.OnDisconnectListener() {
                    @Override
                    public void onDisconnect() {
                        AdsLogger.e("StartDiagnostics onDisconnect!");
                        HermesQueue.getSharedInstance().setIsClosed(true);
                    }
                });

                // Load supported commands
                for (byte group = 0; group < DiagCommand.Group.values().length; group++) {
                    byte[] data = {group};
                    UsbFrame frame = new UsbFrame(new FullFrame(0, DiagCommand.Group.INFO.getValue(), DiagCommand.Info.SUPPORTED_COMMANDS.getValue(), data));
                    HermesQueue.getSharedInstance().pushToSend(frame);
                }
                // This listener stays attached for the whole loop. Supported-command responses
                // with data are stored, and every other valid frame is pushed to HermesQueue's
                // received buffer for listeners such as readEepromPageDiag.
                mConnection.setOnReadListener(new Connection.OnReadListener() {
                    @Override
                    public void onRead(byte[] bytes) {
                        FullFrame fullFrame = new FullFrame(bytes);

                        if (fullFrame.isValid()) {
                            if (fullFrame.getCommandGroup() == DiagCommand.Group.INFO.getValue() &&
                                    fullFrame.getCommand() == DiagCommand.Info.SUPPORTED_COMMANDS.getResponseValue() &&
                                    fullFrame.getData().length > 0) {
                                HermesQueue.getSharedInstance().addSupportedCommand(new SupportedCommand(fullFrame.getData()));
                            } else {
                                HermesQueue.getSharedInstance().pushReceived(fullFrame);
                            }

                            // Any valid frame resets the silence counter. Invalid frames are
                            // ignored and do not reset it.
                            mMissedKeepAlivesCount.set(0);
                        }
                    }
                });

                // The loop runs while the connection keeps running and the queue is open. The two
                // cycling indexes choose which continuous-data and log command to poll next.
                for (int continousIndex = 0, errorLogsIndex = 0;
                     mConnection.isContinueRunning() && !HermesQueue.getSharedInstance().isClosed(); ) {
                    // Each index wraps to 0 once it reaches the number of values in its enum, so
                    // polling cycles through every command in turn.
                    if (continousIndex == DiagCommand.Continuous.values().length) {
                        continousIndex = 0;
                    }
                    if (errorLogsIndex == DiagCommand.ErrorLogs.values().length) {
                        errorLogsIndex = 0;
                    }

                    // New poll requests are queued only when nothing is waiting to be sent, so
                    // outgoing commands are not buried under polls. The index is used as the
                    // command byte.
                    if (HermesQueue.getSharedInstance().sizeToSend() == 0) {
                        UsbFrame frame = new UsbFrame(new FullFrame(0, DiagCommand.Group.CONTINUOUS.getValue(), continousIndex));
                        HermesQueue.getSharedInstance().pushToSend(frame);
                        frame = new UsbFrame(new FullFrame(0, DiagCommand.Group.LOGS.getValue(), errorLogsIndex));
                        HermesQueue.getSharedInstance().pushToSend(frame);
                        errorLogsIndex++;
                        continousIndex++;
                    }
                    sleep(sleepMs);

                    // Each silent pass adds one. The 21st pass without a valid frame, about 2 s,
                    // ends the loop.
                    if (mMissedKeepAlivesCount.incrementAndGet() > mKeepAliveThreshold) {
                        AdsLogger.e("Diagnostics is dead!");
                        break;
                    }
                }

                // Clears the read listener and closes the queue. The session is finished only if
                // the connection still reports running, and its callbacks ignore the outcome.
                mConnection.setOnReadListener(null);
                HermesQueue.getSharedInstance().setIsClosed(true);
                if (mConnection.isContinueRunning()) {
                    mConnection.finishSession(new HermesCallback() {
                        @Override
                        public void handleSuccess(List<HermesDevice> devices) {

                        }

                        @Override
                        public void handleFail(UserMessageException e) {

                        }
                    });
                }

                AdsLogger.e("mConnection stopped running!");
                return;
            }
        };
    }

    /**
     * Sends a DIAG frame. A 31-byte reply replaces the device list with the one device parsed from
     * it.
     */
    public class Diagnostics extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("Diagnostics execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.DIAG), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("Diagnostics onRead");
                    Debug.getSharedInstance().mTicToc.toc("Diagnostics onRead");

                    mConnection.setOnReadListener(null);

                    // TODO: validate this response
                    if (bytes == null || bytes.length != 31) {
                        // Replies of any other length leave mDevices unchanged but still continue
                        // the queue, unlike Connect.
                        mQueue.executeNext();
                        return;
                    }

                    mDevices.clear();
                    mDevices.add(HermesDevice.extractFromUsb(bytes));
                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Sends a KEEP frame without waiting: the empty listener is cleared straight away and the
     * queue continues.
     */
    public class KeepWmAlive extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("KeepWmAlive execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.KEEP), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                }
            });
            mConnection.setOnReadListener(null);

            mQueue.executeNext();
        }
    }

    /**
     * Sends a CONN frame and requires exactly 31 reply bytes. Anything else stops the queue with a
     * communication error.
     */
    public class Connect extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("Connect execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.CONN), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("Connect onRead");
                    if (bytes != null) {
                        AdsLogger.d(bytes, bytes.length);
                    }

                    mConnection.setOnReadListener(null);
                    if (bytes == null || bytes.length != 31) {
                        AdsLogger.i("bytes is nullor not 31");
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    // The device list is cleared and holds only the device parsed from this reply,
                    // which is also logged to Firebase as a string.
                    mDevices.clear();
                    HermesDevice device = HermesDevice.extractFromUsb(bytes);
                    FirebaseLogger.logDevice(device.toString());
                    mDevices.add(device);
                    AdsLogger.i("onSuccess BLV : " + Integer.toString(mDevices.get(0).getBootloaderVersion()));
                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Asks the device to jump to its bootloader. The reply must be three bytes ending in 85.
     */
    public class JumpToBootloader extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("JumpToBootloader execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.JMPB), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("JumpToBootloader onRead");
                    Debug.getSharedInstance().mTicToc.toc("JumpToBootloader onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 3 || bytes[2] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    // mJump is set only when the first two bytes are 1 and 0. Any other valid
                    // reply leaves mJump unchanged and the queue still continues.
                    if (bytes[0] == 1 && bytes[1] == 0) {
                        mJump = Jump.JUMPING_TO_BOOTLOADER;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Same exchange as JumpToBootloader with a JMPF frame, setting mJump to JUMPING_TO_FIRMWARE on
     * the reply 1, 0, 85.
     */
    public class JumpToFirmware extends QueueCall {

        @Override
        public void execute(Object... objects) {
            Debug.getSharedInstance().mTicToc.toc("JumpToFirmware execute");
            mConnection.sendFrame(new UsbFrame(UsbFrame.JMPF), new Connection.OnReadListener() {
                @Override
                public void onRead(byte[] bytes) {
                    AdsLogger.i("JumpToFirmware onRead");
                    Debug.getSharedInstance().mTicToc.toc("JumpToFirmware onRead");

                    mConnection.setOnReadListener(null);

                    if (bytes == null || bytes.length != 3 || bytes[2] != 85) {
                        mQueue.executeError(new UserMessageException(R.string.error_usb_communication));
                        return;
                    }

                    if (bytes[0] == 1 && bytes[1] == 0) {
                        mJump = Jump.JUMPING_TO_FIRMWARE;
                    }

                    mQueue.executeNext();
                }
            });
        }
    }

    /**
     * Finishes the connection session without conditions, passing any failure exception straight
     * to the queue.
     */
    public class CloseSession extends QueueCall {

        @Override
        public void execute(Object... objects) {
            AdsLogger.i("CloseSession");

            Debug.getSharedInstance().mTicToc.toc("CloseSession execute");
            mConnection.finishSession(new HermesCallback() {
                @Override
                public void handleSuccess(List<HermesDevice> devices) {
                    AdsLogger.i("handleSuccess");
                    mQueue.executeNext();
                }

                @Override
                public void handleFail(UserMessageException e) {
                    AdsLogger.e("handleFail");
                    mQueue.executeError(e);
                }
            });
        }
    }

    /**
     * Finishes the session only if one of the jump steps set mJump. With NO_JUMP, the queue
     * continues at once.
     */
    public class CloseSessionIfJumping extends QueueCall {

        @Override
        public void execute(Object... objects) {
            AdsLogger.i("CloseSessionIfJumping");

            Debug.getSharedInstance().mTicToc.toc("CloseSessionIfJumping execute");
            if (mJump != Jump.NO_JUMP) {
                mConnection.finishSession(new HermesCallback() {
                    @Override
                    public void handleSuccess(List<HermesDevice> devices) {
                        AdsLogger.i("handleSuccess");

                        // Wait 8 s before continuing after a jump to the bootloader.
                        if (mJump == Jump.JUMPING_TO_BOOTLOADER) {
                            try {
                                Thread.sleep(8000);
                            } catch (InterruptedException e) {
                                AdsLogger.e(e.toString());
                            }
                        }

                        mQueue.executeNext();
                    }

                    @Override
                    public void handleFail(UserMessageException e) {
                        AdsLogger.e("handleFail");
                        mQueue.executeError(e);
                    }
                });
                return;
            }

            mQueue.executeNext();
        }
    }

    /**
     * Opens a session only when the connection is not already running. Otherwise it continues at
     * once, so queuing it twice is harmless.
     */
    public class OpenSession extends QueueCall {

        @Override
        public void execute(Object... objects) {
            AdsLogger.i("OpenSession");

            if (!mConnection.isContinueRunning()) {
                mConnection.openSessionToDevice(new HermesCallback() {
                    @Override
                    public void handleSuccess(List<HermesDevice> devices) {
                        AdsLogger.i("handleSuccess");
                        mQueue.executeNext();
                    }

                    @Override
                    public void handleFail(UserMessageException e) {
                        AdsLogger.e("handleFail");
                        mQueue.executeError(e);
                    }
                });
                return;
            }

            mQueue.executeNext();
        }
    }
}
