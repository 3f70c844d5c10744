/*
 * Gives the shared three-state value door-style labels: OFF reads as closed, ON as open, and
 * anything else as unknown.
 */
package com.solbevio.android.hermes.diagnostics.status;

import com.solbevio.android.R;

public class OpenClosed extends OnOff
{
    @Override
    public int toStringId()
    {
        switch (mValue) {
            case OFF:
                return R.string.diagnostics_closed;
            case ON:
                return R.string.diagnostics_open;
            default:
                return R.string.diagnostics_unknown_str;
        }
    }
}
