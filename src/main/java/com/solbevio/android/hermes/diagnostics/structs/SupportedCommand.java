/*
 * Decodes a supported-commands reply whose first byte names a command group and whose remaining
 * bytes form a bitmap, one bit per command, most significant bit first. filter drops the list
 * items whose bit is clear, and isSupported checks one command number against the same bitmap.
 */
package com.solbevio.android.hermes.diagnostics.structs;

import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.resources.FlashUtils;

import java.util.ArrayList;
import java.util.List;

public class SupportedCommand extends Information
{
    private byte[]              mValues         = {};
    private DiagCommand.Group   mGroup          = null;

    public SupportedCommand(byte[] data)
    {
        super(DiagCommand.Info.SUPPORTED_COMMANDS);
        // A null or empty reply leaves the group null and the bitmap empty, so isSupported then
        // returns false for every command.
        if (data != null && data.length > 0)
        {
            mGroup = DiagCommand.Group.fromValue(data [0]);

            mValues = new byte[data.length - 1];
            System.arraycopy(data, 1, mValues, 0, mValues.length);
        }
    }

    public DiagCommand.Group getGroup()
    {
        return mGroup;
    }

    // Removes the entries whose bit is cleared, most significant bit first
    public void filter(List<DiagStruct> list)
    {
        AdsLogger.i("filterSupported!");
        // Positions come from this snapshot because removing from list shifts its indices; each
        // removal is by equals and takes the first matching element.
        List<DiagStruct> temp = new ArrayList<> (list);
        switch (mId)
        {
            case SUPPORTED_COMMANDS:
                if (mValues.length > 0)
                    AdsLogger.i("filterSupported : " + mId + ", " + mGroup + ", " + FlashUtils.twoCharHex(mValues[0]));
                if (temp.isEmpty()) return;

                // With bitmap {0xA0} and items [a, b, c], bits 1, 0, 1 keep a, remove b and keep
                // c, then index reaches 3 and the method returns; items past the bitmap are kept.
                int index = 0;
                for (byte b : mValues)
                {
                    for (int i = 7; i >= 0; i--)
                    {
                        byte mask = (byte) (1 << i);
                        if ((b & mask) == 0)
                        {
                            AdsLogger.i("filterSupported : false");
                            list.remove(temp.get(index));
                        }
                        else
                        {
                            AdsLogger.i("filterSupported : true");
                        }

                        if (++index == temp.size()) return;
                    }
                }
                break;

            default:
                break;
        }
    }

    public boolean isSupported(byte test)
    {
        // Same bit order as filter: command 10 gives byte 1, bit 2 and mask 0x20.
        int byteIndex = test / 8;
        int bit = test - byteIndex * 8;
        if (byteIndex >= mValues.length) return false;
        byte mask = (byte) (0x80 >> bit);
        return (mValues[byteIndex] & mask) != 0;
    }
}
