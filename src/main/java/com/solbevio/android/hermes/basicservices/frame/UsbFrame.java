/*
 * Wraps a payload for the USB accessory link as the preamble 0x5A 0xA5, then a header such as one
 * of the four-byte tags below, then the payload, with no length or checksum. The Frame constructor
 * sends another frame's serialized bytes under the WRIT header. The static helpers work on raw
 * read buffers the way UsbConnection's read loop uses them: check the preamble, spot a keep-alive,
 * and strip the preamble before data is handed on.
 */
package com.solbevio.android.hermes.basicservices.frame;

public class UsbFrame extends Frame {

    public static final int MIN_SIZE = 4;

    public static final byte[] CONN = {0x63, 0x6f, 0x6e, 0x6e};
    public static final byte[] DISC = {0x64, 0x69, 0x73, 0x63};
    public static final byte[] JMPF = {0x6a, 0x6d, 0x70, 0x66};
    public static final byte[] JMPB = {0x6a, 0x6d, 0x70, 0x62};
    public static final byte[] DIAG = {0x64, 0x69, 0x61, 0x67};
    public static final byte[] PSIZ = {0x70, 0x73, 0x69, 0x7a};
    public static final byte[] CBRT = {0x63, 0x62, 0x72, 0x74};
    public static final byte[] WRIT = {0x77, 0x72, 0x69, 0x74};
    public static final byte[] KEEP = {0x6b, 0x65, 0x65, 0x70};
    public static final byte[] DBUG = {0x64, 0x62, 0x75, 0x67};
    public static final byte[] DELY = {0x64, 0x65, 0x6c, 0x79};

    private static final byte[] PREAMBLE = {0x5a, (byte) 0xa5};
    private byte[] mHeader = new byte[0];
    private byte[] mFrame = new byte[0];


    public UsbFrame(byte[] header, byte[] frame) {
        mHeader = new byte[header.length];
        System.arraycopy(header, 0, mHeader, 0, mHeader.length);

        mFrame = new byte[frame.length];
        System.arraycopy(frame, 0, mFrame, 0, mFrame.length);
    }

    /**
     * The payload is one byte holding frameSize cast to byte, so 300 becomes 44.
     */
    public UsbFrame(byte[] header, int frameSize) {
        mHeader = new byte[header.length];
        System.arraycopy(header, 0, mHeader, 0, mHeader.length);

        mFrame = new byte[1];
        mFrame[0] = (byte) frameSize;
    }

    /**
     * The bytes are taken once, here, so later changes to the frame are not reflected.
     */
    public UsbFrame(Frame frame) {
        this(WRIT, frame.toByteArray());
    }

    public UsbFrame(byte[] header) {
        this(header, new byte[0]);
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[PREAMBLE.length + mHeader.length + mFrame.length];

        System.arraycopy(PREAMBLE, 0, result, 0, PREAMBLE.length);
        System.arraycopy(mHeader, 0, result, PREAMBLE.length, mHeader.length);
        System.arraycopy(mFrame, 0, result, PREAMBLE.length + mHeader.length, mFrame.length);

        return result;
    }

    /**
     * Copies the bytesRead - 2 bytes after the preamble. The result is empty when fewer than two
     * bytes were read or when bytesRead is not below the buffer length, so a read that fills the
     * whole buffer yields an empty array.
     */
    public static byte[] removePreamble(byte[] readBuffer, int bytesRead) {
        if ((bytesRead >= 2) && (bytesRead < readBuffer.length)) {
            byte[] result = new byte[bytesRead - 2];
            System.arraycopy(readBuffer, 2, result, 0, result.length);
            return result;
        } else {
            return new byte[0];
        }
    }

    /**
     * Needs a buffer of at least two bytes; these are the same values as PREAMBLE.
     */
    public static boolean isPreambleValid(byte[] readBuffer) {
        return (readBuffer[0] == (byte) 0x5a) && (readBuffer[1] == (byte) 0xa5);
    }

    /**
     * Indexes 2 to 5 are read, so the buffer must hold at least six bytes.
     */
    public static boolean isKeepAlive(byte[] readBuffer) {
        // The command follows the two preamble bytes
        return ((readBuffer[2] == KEEP[0]) && (readBuffer[3] == KEEP[1]) && (readBuffer[4] == KEEP[2]) && (readBuffer[5] == KEEP[3]));
    }
}
