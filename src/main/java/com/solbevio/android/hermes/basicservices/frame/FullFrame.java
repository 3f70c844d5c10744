/*
 * Builds and parses a framed message: a position byte, a two-byte big-endian length, a
 * command-group byte and a command byte, then the data and a two-byte CRC16 footer. The byte-array
 * constructor checks the size and the footer before reading any field. When the input fails, it
 * marks the frame invalid instead of throwing. toByteArray writes the same layout with the same
 * byte split of the checksum, so a field-built frame parses back through that constructor. The ack
 * helpers combine the validity flag with fixed group, command and data patterns to recognise
 * bootloader replies.
 */
package com.solbevio.android.hermes.basicservices.frame;

import com.solbevio.android.hermes.diagnostics.structs.DiagCommand;
import com.solbevio.android.hermes.resources.CrcUtils;

public class FullFrame extends Frame {

    public static final int CHAIN_POSITION_1 = 0;
    public static final int CHAIN_POSITION_2 = 1;

    public static final int HEADER_SIZE = 5;
    public static final int GRP_AND_CMD_SIZE = 2;
    public static final int FOOTER_SIZE = 2;
    /**
     * A frame with no data is seven bytes: the five header bytes plus the two-byte footer.
     */
    public static final int MIN_SIZE = HEADER_SIZE + FOOTER_SIZE;

    public static final int POS_IDX = 0;
    public static final int GRP_IDX = 3;
    public static final int CMD_IDX = 4;

    public static final int BOOTLOADER_GROUP = 255;

    private byte mPosition = 0;
    private byte mCommandGroup = 0;
    private byte mCommand = 0;
    private byte[] mData = new byte[0];
    /**
     * Stays true for every field-built frame; only the byte-array constructor sets it false.
     */
    private boolean mIsValid = true;

    public FullFrame(byte position, byte commandGroup, byte command, byte[] data) {
        mPosition = position;
        mCommandGroup = commandGroup;
        mCommand = command;
        // The data is copied, so later writes to the caller's array do not change this frame.
        mData = new byte[data.length];
        System.arraycopy(data, 0, mData, 0, mData.length);
    }

    /**
     * Casting to byte keeps only the low eight bits, so 255 is stored as byte -1, which is 0xFF on
     * the wire.
     */
    public FullFrame(int position, int commandGroup, int command, byte[] data) {
        this((byte) position, (byte) commandGroup, (byte) command, data);
    }

    public FullFrame(byte position, byte commandGroup, byte command) {
        this(position, commandGroup, command, new byte[0]);
    }

    public FullFrame(int position, int commandGroup, int command) {
        this((byte) position, (byte) commandGroup, (byte) command, new byte[0]);
    }

    public FullFrame(byte[] byteArray) {
        // The size test runs first because isValid reads the last two bytes and hashes length
        // minus two bytes. The length bytes at indexes 1 and 2 are never read; the data size comes
        // from the array length, so a 10-byte input gives 3 data bytes.
        if ((byteArray != null) && (byteArray.length >= MIN_SIZE) && isValid(byteArray)) {
            mPosition = byteArray[POS_IDX];
            mCommandGroup = byteArray[GRP_IDX];
            mCommand = byteArray[CMD_IDX];
            mData = new byte[byteArray.length - MIN_SIZE];
            System.arraycopy(byteArray, HEADER_SIZE, mData, 0, mData.length);
        } else {
            mIsValid = false;
        }
    }

    public byte getPosition() {
        return mPosition;
    }

    public byte getCommandGroup() {
        return mCommandGroup;
    }

    public byte getCommand() {
        return mCommand;
    }

    /**
     * Returns the internal array, not a copy, so writes to it change this frame's data.
     */
    public byte[] getData() {
        return mData;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isValid(byte commandGroup, byte command, int dataSize) {
        return mIsValid &&
                getCommandGroup() == commandGroup &&
                getCommand() == command &&
                getData().length == dataSize;
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[MIN_SIZE + mData.length];
        result[POS_IDX] = mPosition;

        // The length counts group, command and data but not the position, the length bytes or the
        // footer. For example, 300 data bytes give 302, so byte 1 is 302 / 256 = 1.
        result[1] = (byte) ((GRP_AND_CMD_SIZE + mData.length) / 256);
        // result[2] is still zero here, and subtracting any multiple of 256 leaves the low eight
        // bits unchanged, so the cast stores 302's low byte, 46.
        result[2] = (byte) (GRP_AND_CMD_SIZE + mData.length - result[2] * 256);
        result[GRP_IDX] = mCommandGroup;
        result[CMD_IDX] = mCommand;

        int arrayPosition = HEADER_SIZE;
        for (byte dataByte : mData) {
            result[arrayPosition++] = dataByte;
        }

        // arrayPosition is now 5 plus the data length, so the CRC covers the header and data but
        // not the footer slots.
        int checksum = CrcUtils.crc16(result, arrayPosition);
        result[arrayPosition++] = (byte) (checksum / 256);
        // The left index is evaluated first, so result[arrayPosition - 1] reads the slot being
        // written, which is still zero; the cast therefore stores the checksum's low byte.
        result[arrayPosition++] = (byte) (checksum - result[arrayPosition - 1] * 256);

        return result;
    }

    /**
     * The upper byte is split off exactly as in toByteArray. Because the subtraction removes a
     * multiple of 256, the lower byte is the checksum's low byte even when the upper byte is
     * negative as a byte.
     */
    private boolean isValid(byte[] byteArray) {
        int checksum = CrcUtils.crc16(byteArray, byteArray.length - FOOTER_SIZE);
        byte checksumUpper = (byte) (checksum / 256);
        byte checksumLower = (byte) (checksum - checksumUpper * 256);
        return (checksumUpper == byteArray[byteArray.length - 2] && checksumLower == byteArray[byteArray.length - 1]);
    }

    public boolean isCtrAck() {
        return isValid() &&
                getCommandGroup() == DiagCommand.Group.BOOTLOADER.getValue() &&
                getCommand() == 1 &&
                getData().length == 1 &&
                getData()[0] == 0x55;
    }

    /**
     * The second of exactly two data bytes must be 0x55; the first data byte is not compared.
     */
    public boolean isFlashPageAck(byte command, int pointer) {

        return isValid() &&
                getCommandGroup() == DiagCommand.Group.BOOTLOADER.getValue() &&
                getCommand() == command &&
                getData().length == 2 &&
                getData()[1] == 0x55;
    }

    public boolean isMacAck() {
        return isValid() &&
                getCommandGroup() == DiagCommand.Group.BOOTLOADER.getValue() &&
                getCommand() == 3 &&
                getData().length == 2 &&
                getData()[0] == 0x66 &&
                getData()[1] == 0x55;
    }
}
