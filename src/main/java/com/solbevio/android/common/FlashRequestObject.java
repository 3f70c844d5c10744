/*
 * Lazily created shared holder for the current flash request's frame index and flash type; every
 * getSharedInstance caller reads and changes the same fields.
 */
package com.solbevio.android.common;

import com.solbevio.android.requestManagers.FlashByRequestManager;

public class FlashRequestObject {
    private static FlashRequestObject mInstance = null;

    public int mFrameIndex = 0;
    public FlashByRequestManager.FLASH_TYPE mFlashType = FlashByRequestManager.FLASH_TYPE.FlashByVehicle;

    public static FlashRequestObject getSharedInstance() {
        if (mInstance == null) {
            mInstance = new FlashRequestObject();
        }
        return mInstance;
    }
}
