/*
 * Receives clicks from ADSButtonFragment, with the fragment that was clicked.
 */
package com.solbevio.android.button;

public interface ADSButtonOnClickCallback {
    void onClick(ADSButtonFragment button);
}
