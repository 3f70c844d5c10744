/*
 * Gives the shared three-state value yes/no labels: OFF reads as no, ON as yes, and anything else
 * as unknown.
 */
package com.solbevio.android.hermes.diagnostics.status;

import com.solbevio.android.R;

public class YesNo extends OnOff
{
    @Override
    public int toStringId()
    {
        switch (mValue) {
            case OFF:
                return R.string.diagnostics_no;
            case ON:
                return R.string.diagnostics_yes;
            default:
                return R.string.diagnostics_unknown_str;
        }
    }
}
