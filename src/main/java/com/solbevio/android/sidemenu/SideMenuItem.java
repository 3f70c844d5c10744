package com.solbevio.android.sidemenu;

import android.graphics.Bitmap;

/**
 * One row of the side drawer. The cell type picks the row layout in SideMenuAdapter and the action
 * type picks what MainActivity.selectItem does when the row is tapped.
 */
public class SideMenuItem {

    /**
     * None is the default: device header rows never get an action, so tapping them falls to the
     * default branch of selectItem.
     */
    public enum ACTION_TYPE {
        None, Redetect, ChangeDemoDevice, GetWeblinkCable, DeviceInfo, UpdateStarter, FlashByKlon,
        FlashByVehicle, FlashByFirmware, FlashByUserFirmware, Configure, ConfigureStarter, Logout
    }

    /**
     * The ordinal is the adapter's view type, so there must stay exactly as many constants as
     * SideMenuAdapter.getViewTypeCount returns (8).
     */
    public enum CELL_TYPE {
        DefaultCell, SpecialCell, DeviceCell, InfoCell, UpdateStarterCell, KlonCell, FirmwareCell, ConfigureCell
    }

    private ACTION_TYPE mActionType = ACTION_TYPE.None;
    private CELL_TYPE mCellType = CELL_TYPE.DefaultCell;
    private String mDisplayText;
    private String mImageUrl;
    private Bitmap mImageBitmap;
    private int mFrameIndex = 0;

    public ACTION_TYPE getActionType() {
        return mActionType;
    }

    public void setActionType(ACTION_TYPE actionType) {
        mActionType = actionType;
    }

    public CELL_TYPE getCellType() {
        return mCellType;
    }

    public void setCellType(CELL_TYPE cellType) {
        mCellType = cellType;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public void setDisplayText(String displayText) {
        mDisplayText = displayText;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        mImageBitmap = imageBitmap;
    }

    /**
     * Position of the row's device in DeviceManager.getDevices().
     */
    public int getFrameIndex() {
        return mFrameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        mFrameIndex = frameIndex;
    }
}
