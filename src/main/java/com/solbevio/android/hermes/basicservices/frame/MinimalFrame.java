/*
 * Holds a command byte followed by raw data, with no length field or checksum; toByteArray writes
 * the command and then the data, and the byte-array constructor reads them back the same way.
 */
package com.solbevio.android.hermes.basicservices.frame;

public class MinimalFrame extends Frame {
    private static final int MIN_SIZE = 1;

    private byte mCommand = 0;
    private byte[] mData = new byte[0];

    public MinimalFrame(byte command, byte[] data) {
        mCommand = command;
        mData = new byte[data.length];
        System.arraycopy(data, 0, mData, 0, mData.length);
    }

    public MinimalFrame(byte command, byte data) {
        mCommand = command;
        mData = new byte[1];
        mData[0] = data;
    }

    public MinimalFrame(byte command) {
        mCommand = command;
    }

    /**
     * Null or empty input leaves command 0 and empty data, and there is no validity flag. For
     * example, {5, 1, 2} gives command 5 and data {1, 2}.
     */
    public MinimalFrame(byte[] byteArray) {
        if ((byteArray != null) && (byteArray.length >= MIN_SIZE)) {
            mCommand = byteArray[0];
            mData = new byte[byteArray.length - MIN_SIZE];
            System.arraycopy(byteArray, MIN_SIZE, mData, 0, mData.length);
        }
    }

    public byte getCommand() {
        return mCommand;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getData() {
        return mData;
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[MIN_SIZE + mData.length];
        result[0] = mCommand;

        int arrayPosition = 1;
        for (byte dataByte : mData) {
            result[arrayPosition++] = dataByte;
        }

        return result;
    }
}
