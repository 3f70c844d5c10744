/*
 * Stores a three-state value (off, on or unknown) and maps it to a display string id; subclasses
 * only change the labels for the two known states.
 */
package com.solbevio.android.hermes.diagnostics.status;

import com.solbevio.android.R;

public class OnOff
{
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int UNKNOWN = 2;

    protected int mValue = UNKNOWN;

    public OnOff fromInt(int value)
    {
        // A value above UNKNOWN is ignored and the previous value kept; the same object is
        // returned either way, so calls can be chained.
        if (value <= UNKNOWN) {
            mValue = value;
        }
        return this;
    }

    public int toStringId()
    {
        switch (mValue) {
            case OFF:
                return R.string.diagnostics_off;
            case ON:
                return R.string.diagnostics_on;
            default:
                return R.string.diagnostics_unknown_str;
        }
    }

    @Override
    public boolean equals(Object other)
    {
        return (other != null && other instanceof OnOff && ((OnOff)other).mValue == mValue);
    }
}
