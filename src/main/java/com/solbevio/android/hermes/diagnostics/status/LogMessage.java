/*
 * Pairs a log code with a description string resource id; equals compares only the description id,
 * so two messages with different codes are equal when they share a description.
 */
package com.solbevio.android.hermes.diagnostics.status;

public class LogMessage
{
    private String mCode = "";
    private int mDescriptionStringId = -1;

    public LogMessage(byte code, int descriptionStringId)
    {
        // The code is always two uppercase hex digits, and a negative byte prints unsigned, so
        // (byte)0xFF gives FF and 5 gives 05.
        mCode = String.format("%02X", code);
        mDescriptionStringId = descriptionStringId;
    }

    public String getCode()
    {
        return mCode;
    }

    public int getDescriptionStringId()
    {
        return mDescriptionStringId;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof LogMessage && mDescriptionStringId == ((LogMessage)other).getDescriptionStringId());
    }
}
