/*
 * Maps a small integer to one of four shared Source instances, each carrying a display string id.
 */
package com.solbevio.android.hermes.diagnostics.status;

import com.solbevio.android.R;

public class Source
{
    public static final Source ANALOG = new Source(R.string.diagnostics_analog);
    public static final Source DATA = new Source(R.string.diagnostics_data);
    public static final Source UNKNOWN = new Source(R.string.diagnostics_unknown_str);
    public static final Source NOT_APPLICABLE = new Source(R.string.diagnostics_not_applicable);

    private int mStringId = -1;

    /**
     * The constructor is private, so the four constants are the only instances and callers can
     * compare them with ==.
     */
    private Source(int stringId)
    {
        mStringId = stringId;
    }

    public static Source fromInt(int value)
    {
        switch (value) {
            case 0:
                return ANALOG;
            case 1:
                return DATA;
            case 2:
                return UNKNOWN;
            // Every other value, such as 3 or -1, yields NOT_APPLICABLE.
            default:
                return NOT_APPLICABLE;
        }
    }

    public int toStringId()
    {
        return mStringId;
    }
}
