package com.solbevio.stubs.cable;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the WebLink USB cable (an Android accessory) and the modules behind it. It serves
 * one loopback TCP connection at a time; AccessoryUsbManager hands the app's end of it to the app
 * as the accessory's descriptor. Every frame the app writes is answered with one write starting
 * 5A A5, and only in answer to a frame, except the keep-alive sent when the app has been quiet.
 *
 * Setups: "single" (one module), "slave" (a module with a slave as extension 1), "blade" (a blade
 * with a starter behind it) and "oldcable" (one module, cable firmware older than 8209 until the
 * cable itself is flashed).
 */
public class StandInCable {

    private static final byte[] PREAMBLE = {0x5a, (byte) 0xa5};
    private static final byte[] KEEP_ALIVE = {0x5a, (byte) 0xa5, 0x6b, 0x65, 0x65, 0x70};
    private static final byte APP_CONNECT = (byte) 0xfe;
    private static final byte APP_DISCONNECT = (byte) 0xff;
    private static final byte ANDROID_ALIVE = (byte) 0xfc;
    private static final int KEEP_ALIVE_AFTER_MS = 2000;
    private static final int CURRENT_CABLE_VERSION = 0x8209;

    private static StandInCable sCurrent = null;

    private final Map<String, Module> mModules = new LinkedHashMap<>();
    private final Module mCable;
    private final Module mMain;
    private final Module mExtension;
    private final ServerSocket mServerSocket;
    private volatile Socket mSocket = null;
    private volatile int mCableVersion = CURRENT_CABLE_VERSION;

    // What the frames of a session are meant for: the cable itself after jmpb, the module after conn.
    private Module mTarget = null;
    private boolean mIsFramed = false;
    private boolean mIsCompuFlash = false;
    private int mAlivesOwed = 0;

    private StandInCable(String setup) throws IOException {
        mCable = add(new Module("CAB1E00001", 100, 16, 16, 256, 256));
        switch (setup) {
            case "single":
                mMain = add(new Module("0A1B2C3D4E", 26, 256, 16, 256, 256));
                mExtension = null;
                break;
            case "slave":
                mMain = add(new Module("1122334455", 26, 256, 16, 256, 256));
                mExtension = add(new Module("5544332211", 92, 256, 16, 64, 1024));
                break;
            case "blade":
                mMain = add(new Module("B1ADE00001", 40, 256, 16, 256, 256));
                mMain.mStarter = add(new Module("starter", 0, 256, 1, 0, 0));
                // Starter EEPROM: the manufacturer code at 0x81, firmware signature at 0x82-0x83,
                // hardware signature at 0x84.
                mMain.mStarter.mEeprom[0x81] = 0x1f;
                mMain.mStarter.mEeprom[0x82] = 0x03;
                mMain.mStarter.mEeprom[0x83] = 0x00;
                mMain.mStarter.mEeprom[0x84] = 0x05;
                mExtension = null;
                break;
            case "oldcable":
                mMain = add(new Module("0A1B2C3D4E", 26, 256, 16, 256, 256));
                mExtension = null;
                mCableVersion = 0x8207;
                break;
            default:
                throw new IllegalArgumentException("unknown cable setup " + setup);
        }

        mServerSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "StandInCable");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts a cable with the given setup and attaches it as the USB accessory.
     */
    public static synchronized StandInCable attach(String setup) throws IOException {
        detach();
        sCurrent = new StandInCable(setup);
        UsbAccessory accessory = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ClassParameter.from(String.class, "Stand-in"), ClassParameter.from(String.class, "WebLink"),
                ClassParameter.from(String.class, "WebLink cable"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "CAB1E00001"));
        Shadows.shadowOf(usbManager()).setAttachedUsbAccessory(accessory);
        return sCurrent;
    }

    /**
     * Unplugs the cable: the app is told the accessory is detached, none is listed any more, and
     * its connections are closed.
     */
    public static synchronized void detach() {
        UsbAccessory[] accessories = usbManager().getAccessoryList();
        if (accessories != null) {
            Intent intent = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessories[0]);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Shadows.shadowOf(usbManager()).setAttachedUsbAccessory(null);
        AccessoryUsbManager.closeAppEnd();
        if (sCurrent != null) {
            close(sCurrent.mServerSocket);
            close(sCurrent.mSocket);
            sCurrent = null;
        }
    }

    static synchronized int port() {
        return sCurrent == null ? -1 : sCurrent.mServerSocket.getLocalPort();
    }

    /**
     * The blocks of the last completed flash of the module with this serial ("starter" for the
     * starter, the cable's own serial for the cable), or null if none completed.
     */
    public byte[] firmware(String serial) {
        return mModules.get(serial).mFirmware;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private Module add(Module module) {
        mModules.put(module.mName, module);
        return module;
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    //region session

    private void serve() {
        while (!mServerSocket.isClosed()) {
            try {
                mSocket = mServerSocket.accept();
                session(mSocket.getInputStream(), mSocket.getOutputStream());
            } catch (IOException e) {
                // the app end or the cable was closed
            } finally {
                close(mSocket);
            }
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        mIsFramed = false;
        mIsCompuFlash = false;
        mAlivesOwed = 0;
        mSocket.setSoTimeout(KEEP_ALIVE_AFTER_MS);
        byte[] buffer = new byte[4096];
        while (true) {
            int count;
            try {
                count = in.read(buffer);
            } catch (SocketTimeoutException e) {
                // The app has been quiet: a keep-alive lets its read thread run once more.
                out.write(KEEP_ALIVE);
                mAlivesOwed++;
                continue;
            }
            if (count < 0 || !chunk(Arrays.copyOf(buffer, count), out)) {
                return;
            }
        }
    }

    /**
     * Handles the frames of one read. Raw FE and FC are skipped, raw FF ends the session (returns
     * false). A writ payload has no length, so it runs to the end of the read, except the one-byte
     * compu commands 0B and 0D, which the app sends without awaiting a reply.
     */
    private boolean chunk(byte[] bytes, OutputStream out) throws IOException {
        int i = 0;
        while (i < bytes.length) {
            if (bytes[i] == APP_CONNECT || bytes[i] == ANDROID_ALIVE) {
                if (bytes[i] == ANDROID_ALIVE && mAlivesOwed > 0) {
                    mAlivesOwed--;
                }
                i++;
                continue;
            }
            if (bytes[i] == APP_DISCONNECT) {
                return false;
            }
            if (i + 6 > bytes.length || bytes[i] != PREAMBLE[0] || bytes[i + 1] != PREAMBLE[1]) {
                i++;
                continue;
            }
            String header = new String(bytes, i + 2, 4, StandardCharsets.US_ASCII);
            i += 6;
            if (header.equals("psiz") || header.equals("cbrt") || header.equals("dely")) {
                i++;
                reply(out, 0x55);
            } else if (header.equals("writ")) {
                int end = bytes.length;
                if (!mIsCompuFlash && end > i + 1 && (bytes[i] == 0x0b || bytes[i] == 0x0d)) {
                    end = i + 1;
                } else if (mAlivesOwed > 0 && end > i + 1 && bytes[end - 1] == ANDROID_ALIVE) {
                    mAlivesOwed--;
                    end--;
                }
                writ(Arrays.copyOfRange(bytes, i, end), out);
                i = end;
            } else {
                command(header, out);
            }
        }
        return true;
    }

    private void command(String header, OutputStream out) throws IOException {
        switch (header) {
            case "jmpf":
                // Already in the requested mode: 00 00 55, so the app keeps the session open.
                mTarget = null;
                reply(out, 0x00, 0x00, 0x55);
                break;
            case "jmpb":
                mTarget = mCable;
                reply(out, 0x00, 0x00, 0x55);
                break;
            case "conn":
            case "diag":
                mTarget = mMain;
                mIsFramed = false;
                reply(out, record());
                break;
            case "disc":
                if (mIsCompuFlash) {
                    mTarget.compuFlashed();
                }
                mTarget = null;
                mIsFramed = false;
                mIsCompuFlash = false;
                reply(out, 0x55);
                break;
            case "dbug":
                reply(out, 0x55);
                break;
            default:
                // keep: the app's own keep-alive is not answered
                break;
        }
    }

    /**
     * The 31-byte record of the module behind the cable.
     */
    private byte[] record() {
        byte[] record = new byte[31];
        record[0] = mMain.mBootloader;
        record[1] = (byte) 0xab;
        System.arraycopy(mMain.mSerial, 0, record, 2, 5);
        System.arraycopy(mMain.parameters(), 0, record, 17, 10);
        record[27] = (byte) (mExtension == null ? 0 : 1);
        record[28] = (byte) (mCableVersion >> 8);
        record[29] = (byte) mCableVersion;
        record[30] = 0;
        return record;
    }

    //endregion

    //region writ

    private void writ(byte[] frame, OutputStream out) throws IOException {
        Module module = mTarget;
        if (module == null || frame.length == 0) {
            return;
        }
        if (mIsCompuFlash) {
            // A starter flash page, led by its own two-byte length.
            boolean isWhole = frame.length > 1 && frame.length == 2 + ((frame[0] & 0xff) << 8) + (frame[1] & 0xff);
            if (isWhole) {
                module.mBlocks.write(frame, 0, frame.length);
            }
            reply(out, isWhole ? 0x11 : 0x00);
            return;
        }
        if (mIsFramed) {
            fullFrame(frame, out);
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
        switch (frame[0]) {
            case 0x00:
                reply(out, concat(module.page(data[0] & 0xff), (byte) 0x55));
                break;
            case 0x01:
                if (data.length == 0) {
                    reply(out, 0x02, module.mBootloader);
                } else {
                    module.ctr(data);
                    reply(out, 0x55);
                }
                break;
            case 0x02:
                reply(out, module.block(data));
                break;
            case 0x03:
                byte[] ctr = module.mCtr;
                boolean isDone = module.mac(data);
                if (isDone && module == mCable) {
                    // The cable now runs the firmware of the version in its CTR.
                    mCableVersion = ((ctr[4] & 0xff) << 8) + (ctr[5] & 0xff);
                }
                reply(out, isDone ? 0x66 : 0x00, 0x55);
                break;
            case 0x06:
                module.write(data[0] & 0xff, Arrays.copyOfRange(data, 1, data.length));
                reply(out, 0x55);
                break;
            case 0x0b:
                // Reset the starter behind a blade: from here on frames go to it.
                if (module.mStarter != null) {
                    mTarget = module.mStarter;
                }
                break;
            case 0x0d:
                mIsCompuFlash = true;
                module.mBlocks.reset();
                break;
            case 0x24:
                reply(out, concat(module.parameters(), (byte) 0x55));
                break;
            case 0x25:
                mIsFramed = true;
                reply(out, 0x55);
                break;
            default:
                break;
        }
    }

    /**
     * Framed mode: pos | len(2) | group | cmd | data | CRC-16/XMODEM. Position 0 is the module,
     * position 1 its extension. A frame with a bad CRC is not answered.
     */
    private void fullFrame(byte[] frame, OutputStream out) throws IOException {
        int length = frame.length;
        if (length < 7 || crc16(frame, length - 2) != (((frame[length - 2] & 0xff) << 8) | (frame[length - 1] & 0xff))) {
            return;
        }
        Module module = frame[0] == 0 ? mMain : frame[0] == 1 ? mExtension : null;
        if (module == null) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 5, length - 2);
        byte[] answer;
        switch (frame[4]) {
            case 0x29:
                answer = new byte[] {0x02, module.mBootloader};
                break;
            case 0x20:
                // Read at byte address H L; bootloader 0x5C puts the 55 first, others last.
                byte[] bytes = module.page((((data[0] & 0xff) << 8) + (data[1] & 0xff)) / module.mPageSize);
                answer = module.mBootloader == 0x5c ? concat(new byte[] {0x55}, bytes) : concat(bytes, (byte) 0x55);
                break;
            case 0x01:
                module.ctr(data);
                answer = new byte[] {0x55};
                break;
            case 0x02:
                answer = module.block(data);
                break;
            case 0x03:
                answer = module.mac(data) ? new byte[] {0x66, 0x55} : new byte[] {0x00, 0x55};
                break;
            default:
                return;
        }
        byte[] reply = new byte[7 + answer.length];
        reply[0] = frame[0];
        reply[1] = (byte) ((answer.length + 2) >> 8);
        reply[2] = (byte) (answer.length + 2);
        reply[3] = frame[3];
        reply[4] = frame[4];
        System.arraycopy(answer, 0, reply, 5, answer.length);
        int crc = crc16(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) (crc >> 8);
        reply[reply.length - 1] = (byte) crc;
        reply(out, reply);
    }

    static int crc16(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    //endregion

    private static void reply(OutputStream out, int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        reply(out, data);
    }

    private static void reply(OutputStream out, byte[] data) throws IOException {
        out.write(concat(PREAMBLE, data));
        out.flush();
    }

    private static byte[] concat(byte[] first, byte... second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * One module (or the cable itself, or a starter): its EEPROM and its flash memory.
     */
    private static class Module {
        final String mName;
        final byte[] mSerial;
        final byte mBootloader;
        final int mPageSize;
        final int mBlockSize;
        final int mBlockCount;
        final byte[] mEeprom;
        final ByteArrayOutputStream mBlocks = new ByteArrayOutputStream();
        Module mStarter = null;
        byte[] mCtr = null;
        volatile byte[] mFirmware = null;

        Module(String name, int bootloader, int pages, int pageSize, int blockSize, int blockCount) {
            mName = name;
            mSerial = name.length() == 10 ? hex(name) : new byte[5];
            mBootloader = (byte) bootloader;
            mPageSize = pageSize;
            mBlockSize = blockSize;
            mBlockCount = blockCount;
            mEeprom = new byte[pages * pageSize];
            Arrays.fill(mEeprom, (byte) (pageSize == 1 ? 0 : 0xff));
            // Page 0 holds the serial in bytes 1 to 5.
            if (pageSize > 5) {
                mEeprom[0] = 0;
                System.arraycopy(mSerial, 0, mEeprom, 1, 5);
            }
        }

        /**
         * Lock flag, page size, page count, block size, block count, speed / 9600.
         */
        byte[] parameters() {
            int pages = mEeprom.length / mPageSize;
            return new byte[] {0, (byte) (mPageSize >> 8), (byte) mPageSize, (byte) (pages >> 8), (byte) pages,
                    (byte) (mBlockSize >> 8), (byte) mBlockSize, (byte) (mBlockCount >> 8), (byte) mBlockCount, 6};
        }

        synchronized byte[] page(int page) {
            return Arrays.copyOfRange(mEeprom, page * mPageSize, page * mPageSize + mPageSize);
        }

        synchronized void write(int page, byte[] data) {
            System.arraycopy(data, 0, mEeprom, page * mPageSize, Math.min(data.length, mEeprom.length - page * mPageSize));
        }

        void ctr(byte[] ctr) {
            mCtr = ctr;
            mBlocks.reset();
        }

        /**
         * Takes a block of the module's block size after a CTR. The answer is the number of
         * blocks taken so far, then 55 if this one was taken, 00 if not.
         */
        byte[] block(byte[] block) {
            boolean isTaken = mCtr != null && block.length == mBlockSize && mBlocks.size() / mBlockSize < mBlockCount;
            if (isTaken) {
                mBlocks.write(block, 0, block.length);
            }
            return new byte[] {(byte) (mBlocks.size() / mBlockSize), (byte) (isTaken ? 0x55 : 0x00)};
        }

        /**
         * The MAC ends a flash that had a CTR and at least one block. It must be the first 16
         * bytes of SHA-256 over the CTR and the blocks, as the stub server signs its images.
         */
        boolean mac(byte[] mac) {
            boolean isDone = mCtr != null && mBlocks.size() > 0 && Arrays.equals(mac, Arrays.copyOf(sha256(concat(mCtr, mBlocks.toByteArray())), 16));
            if (isDone) {
                mFirmware = mBlocks.toByteArray();
            }
            mCtr = null;
            mBlocks.reset();
            return isDone;
        }

        /**
         * A starter flash ends with the session. Its first record may be the image's header:
         * 'S' 'F', firmware id (4), count, then page/value pairs of the firmware's signature,
         * which the starter then holds in its EEPROM.
         */
        void compuFlashed() {
            byte[] records = mBlocks.toByteArray();
            mFirmware = records;
            mBlocks.reset();
            if (records.length > 8 && records[2] == 'S' && records[3] == 'F') {
                for (int i = 0; i < (records[8] & 0xff); i++) {
                    write(records[9 + 2 * i] & 0xff, new byte[] {records[10 + 2 * i]});
                }
            }
        }

        private static byte[] sha256(byte[] bytes) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(bytes);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private static byte[] hex(String hex) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }
}
