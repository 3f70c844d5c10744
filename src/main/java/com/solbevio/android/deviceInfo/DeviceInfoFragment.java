/*
 * Shows one connected device's details and drives its firmware update from a fragment. The device
 * comes from the DeviceManager shared list at the "frameIndex" argument. Each piece of UI (info
 * cells, buttons, result boxes) is queued as a FragmentTransaction in mFragmentTransactions and
 * committed on the main looper only while the fragment is not paused. An update button starts a
 * chain of asynchronous Callback objects: create request, download, flash, confirm, optionally
 * configure EEPROM pages and confirm again, then redetect through the owner's mCallback. Starter
 * modules without a blade take a shorter chain that flashes the starter and confirms once, with no
 * configure step.
 */
package com.solbevio.android.deviceInfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solbevio.android.R;
import com.solbevio.android.button.ADSButtonFragment;
import com.solbevio.android.button.ADSButtonOnClickCallback;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.flashFragment.FlashResultBoxFragment;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Bootloader;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Download;
import com.solbevio.android.requestManagers.UpdateRequestManager;
import com.solbevio.android.requestManagers.UpdateStarterRequestManager;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoFragment extends Fragment {

    /**
     * View id given to the firmware cell so redetectCallback can find that cell again with
     * findViewById and rewrite its text after a flash.
     */
    private static final int FIRMWARE_NAME_ID = 8400;
    /**
     * Progress HUD borrowed from MainActivity in onCreateView, so it is shared with the activity
     * rather than owned here.
     */
    private ProgressDialog mHud;
    /**
     * Set by showInstallGuideButton and read when the install guide button is clicked; it stays
     * null when the device has no guide URL, and then no button is shown.
     */
    private String mInstallGuideUrlString = null;
    private UpdateRequestManager mUpdateRequestManager = null;
    private UpdateStarterRequestManager mStarterRequestManager = null;
    /**
     * Index of the device in DeviceManager's list. It is read from the "frameIndex" argument, is 0
     * until getDeviceInfo runs, and is passed to every flash and request call.
     */
    private int mFrameIndex = 0;
    /**
     * Holds whichever result box was shown last (update available or up to date), so
     * redetectCallback can remove it after a successful flash.
     */
    private FlashResultBoxFragment mUpdateAvailableBox = null;
    /**
     * Horizontal 0–100 progress dialog created in setDialogProgressFlash just before flashing
     * starts. It is null until the first download succeeds.
     */
    private ProgressDialog mProgressFlash = null;
    private Download mDownload = null;

    private ADSButtonFragment mUpdateButtonFragment = null;

    /**
     * Set in onPause and cleared in onResume. While true, executeFragmentTransactions leaves
     * queued transactions pending.
     */
    private Boolean mIsAppBackgrounded = false;

    /**
     * Queue of transactions built but not yet committed. It is filled by the show and add methods
     * and drained by executeFragmentTransactions.
     */
    private ArrayList<FragmentTransaction> mFragmentTransactions = null;
    /**
     * Owner callback that receives redetectCallback once flashing finishes. If it is not set,
     * deviceFlashedSuccessfully stops after hiding the progress dialog.
     */
    private Callback mCallback = null;

    /**
     * Decoded EEPROM page contents, in the same order as mConfigurationPageNumbers, so index i of
     * each list describes the same page.
     */
    private List<byte[]> mConfigurationPages = new ArrayList<>();
    private List<Byte> mConfigurationPageNumbers = new ArrayList<>();

    /**
     * Must be called before a flash finishes for redetection to happen; a null value skips the
     * redetect step.
     */
    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request managers are built here, before onCreateView, because the button callbacks
        // use them.
        mUpdateRequestManager = new UpdateRequestManager(getActivity());
        mStarterRequestManager = new UpdateStarterRequestManager(getActivity());
        mFragmentTransactions = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle("Device Info");
        View rootView = inflater.inflate(R.layout.device_info, container, false);

        // Also sets mFrameIndex, which the update checks below depend on, so it must run before
        // them.
        Device device = getDeviceInfo();

        mHud = ((MainActivity) getActivity()).mHud;
        // The message is preset so that a later mHud.show() without a new message shows
        // "synchronizing".
        mHud.setMessage(getString(R.string.synchronizing));

        // A null device (empty list or index out of range) shows only an error cell and no buttons
        // or boxes.
        if (device != null){
            completeInfo(rootView, device);
            showInstallGuideButton(device);
            // Needs an update: warning box plus update button. Up to date: success box, and for
            // starters without a blade also a flash button that runs the same update chain.
            if (DeviceManager.getShared().isDeviceNeedToBeUpdate(mFrameIndex)){
                showUpdateAvailableBox();
                showUpdateAvailableButton();
            } else {
                showUpToDateBox();

                if (DeviceManager.getShared().getDevices().get(mFrameIndex).getBootloader().getModuleType() == Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
                    showFlashStarterButton();
                }
            }
        } else {
            // Logs an event through the app logger before showing the no-device error cell.
            FirebaseLogger.log(getActivity(), "WMOANDY-322");
            completeError(rootView);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on transactions are only queued. Committing them while paused would happen
        // after state is saved.
        mIsAppBackgrounded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsAppBackgrounded = false;
        // Commits everything queued while paused, such as cells or boxes added by callbacks that
        // finished in the background.
        executeFragmentTransactions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending request of the module update manager when the view goes away.
        mUpdateRequestManager.cancelRequest();
    }

    /**
     * Returns the device at the "frameIndex" argument, or null when the shared list is empty or
     * the index is past its end. Example: two devices and frameIndex 2 give null. mFrameIndex is
     * updated only when the list is non-empty.
     */
    private Device getDeviceInfo(){
        DeviceManager deviceManager = DeviceManager.getShared();
        ArrayList<Device> devices = deviceManager.getDevices();

        if (!devices.isEmpty()){
            // getArguments() is not null-checked, so the fragment must be created with a Bundle
            // holding "frameIndex".
            mFrameIndex = getArguments().getInt("frameIndex");

            if (devices.size() > mFrameIndex){
                return devices.get(mFrameIndex);
            }
        }
        return null;
    }

    private void completeError(View rootView){
        SmartImageView tempImage = (SmartImageView) rootView.findViewById(R.id.BrandImage);
        tempImage.setVisibility(View.GONE);

        // The error cell goes into the DeviceInfo container, not the infoContentFrame that normal
        // cells use.
        CellDeviceInfoFragment cellDeviceInfo = CellDeviceInfoFragment.newInstance(getString(R.string.error), getString(R.string.no_device_found), 0);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.DeviceInfo, cellDeviceInfo, "add_cell_error"));
        executeFragmentTransactions();
    }

    private void completeInfo(View rootView, Device device){
        SmartImageView tempImage = (SmartImageView) rootView.findViewById(R.id.BrandImage);

        // With no brand image URL the image view is hidden rather than left blank.
        String brandImageURL = device.getBrandImageUrl();

        if (brandImageURL != null){
            tempImage.setImageUrl(brandImageURL);
        } else {
            tempImage.setVisibility(View.GONE);
        }

        // Each optional field adds a cell only when present. Cells are added in this order, and
        // that order becomes their order on screen.
        if (device.getManufacturerName() != null) {
            addNewCellDeviceInfo(getString(R.string.brand), device.getManufacturerName());
        }

        if (device.getDeviceFunction() != null) {
            addNewCellDeviceInfo(getString(R.string.device_type), device.getDeviceFunction());
        }

        if (device.getProductName() != null) {
            // The label is "starter" for starters without a blade and "module" for every other
            // type; the value is the product name in both cases.
            if (device.getBootloader().getModuleType() != Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
                addNewCellDeviceInfo(getString(R.string.module), device.getProductName());
            } else {
                addNewCellDeviceInfo(getString(R.string.starter), device.getProductName());
            }
        }

        if (device.getSerial() != null) {
            addNewCellDeviceInfo(getString(R.string.serial), device.getSerial());
        }

        // A firmware cell is always added, even when empty, so redetectCallback can later find it
        // by FIRMWARE_NAME_ID. Example: name "FW" and version "1.2" give "FW (1.2)"; version only
        // gives "".
        if (device.getFirmwareName() != null && device.getFirmwareVersion() != null){
            addNewCellDeviceInfo(getString(R.string.firmware), device.getFirmwareName() + " (" + device.getFirmwareVersion() + ")", FIRMWARE_NAME_ID);
        } else if (device.getFirmwareName() != null){
            addNewCellDeviceInfo(getString(R.string.firmware), device.getFirmwareName(), FIRMWARE_NAME_ID);
        } else {
            addNewCellDeviceInfo(getString(R.string.firmware), "", FIRMWARE_NAME_ID);
        }

        if (device.getHardwareName() != null) {
            addNewCellDeviceInfo(getString(R.string.hardware), device.getHardwareName());
        }

    }

    /**
     * Adds a cell with id 0, the id for cells that are never looked up later.
     */
    private void addNewCellDeviceInfo(String title, String value){
        addNewCellDeviceInfo(title, value, 0);
    }

    /**
     * The tag is "add_cell_" plus the title, so two cells with the same title get the same tag.
     * Each call queues the add and then tries to commit at once.
     */
    private void addNewCellDeviceInfo(String title, String value, int id){
        CellDeviceInfoFragment cellDeviceInfoFragment = CellDeviceInfoFragment.newInstance(title, value, id);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.infoContentFrame, cellDeviceInfoFragment, "add_cell_" + title));
        executeFragmentTransactions();
    }

    /**
     * The URL is stored for openInstallGuideCallback; the button is added only when a guide URL
     * exists.
     */
    private void showInstallGuideButton(Device device){
        if (device != null && device.getGuideUrl() != null){
            ADSButtonFragment installGuideButtonFragment = new ADSButtonFragment();
            installGuideButtonFragment.setTitleString(getString(R.string.view_install_guide_button));
            installGuideButtonFragment.setCallback(openInstallGuideCallback);
            installGuideButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_BLUE_BUTTON);

            mInstallGuideUrlString = device.getGuideUrl();

            mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.installGuideContentFrame, installGuideButtonFragment, "add_install_guide_button"));
            executeFragmentTransactions();
        }

    }

    /**
     * The button fragment is kept in mUpdateButtonFragment so redetectCallback can remove it after
     * flashing. Its title depends on whether the device is a starter without a blade.
     */
    private void showUpdateAvailableButton(){
        mUpdateButtonFragment = new ADSButtonFragment();
        if (DeviceManager.getShared().getDevices().get(mFrameIndex)
                .getBootloader().getModuleType() == Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
            mUpdateButtonFragment.setTitleString(getString(R.string.update_starter_now));
        } else {
            mUpdateButtonFragment.setTitleString(getString(R.string.update_module_now));
        }
        mUpdateButtonFragment.setCallback(updateModuleButtonCallback);
        mUpdateButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.buttonContentFrame, mUpdateButtonFragment, "add_update_button"));
        executeFragmentTransactions();
    }

    /**
     * Unlike the update button, this button is not stored in a field, so redetectCallback does not
     * remove it.
     */
    private void showFlashStarterButton(){
        ADSButtonFragment flashStarterButtonFragment = new ADSButtonFragment();
        flashStarterButtonFragment.setTitleString(getString(R.string.flash_starter_now));
        flashStarterButtonFragment.setCallback(updateModuleButtonCallback);
        flashStarterButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.buttonContentFrame, flashStarterButtonFragment, "add_flash_starter_button"));
        executeFragmentTransactions();
    }

    private void showUpdateAvailableBox(){
        // Update-available box, styled with the error box type and an exclamation drawable.
        mUpdateAvailableBox = FlashResultBoxFragment.newInstance(getString(R.string.update_available_title), R.drawable.alert_klon_exclamation, getString(R.string.update_available));
        mUpdateAvailableBox.setCurrentBoxType(FlashResultBoxFragment.ResultBoxType.ResultBoxTypeError);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.resultBoxContentFrame, mUpdateAvailableBox, "add_update_box"));
        executeFragmentTransactions();
    }

    private void showUpToDateBox() {
        // Passes 0 as the image resource, the same value showFlashCompleteBox uses for a box
        // without an icon.
        mUpdateAvailableBox = FlashResultBoxFragment.newInstance(getString(R.string.upToDateTitle), 0, getString(R.string.upToDate));
        mUpdateAvailableBox.setCurrentBoxType(FlashResultBoxFragment.ResultBoxType.ResultBoxTypeSuccess);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.resultBoxContentFrame, mUpdateAvailableBox, "add_up_to_date_box"));
        executeFragmentTransactions();
    }

    /**
     * Added to the same result box container that redetectCallback has just cleared, so the
     * completion box takes the place of the earlier status box.
     */
    private void showFlashCompleteBox(){
        FlashResultBoxFragment resultBoxFragment = FlashResultBoxFragment.newInstance(
                getString(R.string.flash_successful), 0, getString(R.string.you_may_disconnect));
        resultBoxFragment.setCurrentBoxType(FlashResultBoxFragment.ResultBoxType.ResultBoxTypeSuccess);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.resultBoxContentFrame, resultBoxFragment, "add_flash_complete__box"));
        executeFragmentTransactions();
    }

    /***********************************************************
     * CALLBACKS
     **********************************************************/
    private ADSButtonOnClickCallback openInstallGuideCallback = new ADSButtonOnClickCallback() {
        @Override
        public void onClick(ADSButtonFragment adsButtonFragment) {
            // Opens the stored guide URL with whatever app handles ACTION_VIEW for it.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mInstallGuideUrlString));
            startActivity(viewIntent);
        }
    };

    private ADSButtonOnClickCallback updateModuleButtonCallback = new ADSButtonOnClickCallback() {
        @Override
        public void onClick(ADSButtonFragment adsButtonFragment) {
            // Does nothing if the device list has shrunk below mFrameIndex since the view was
            // built.
            if (DeviceManager.getShared().getDevices().size()>mFrameIndex){
                // The HUD is shown through the main looper so it works from any thread that calls
                // this.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mHud.setMessage(getString(R.string.downloadingFirmware));
                        mHud.show();
                    }
                });

                Device device = DeviceManager.getShared().getDevices().get(mFrameIndex);
                // Modules other than starters without a blade go through updateModule with serial
                // and bootloader version. Starters go through the starter manager. Both report to
                // createRequestCallback.
                if (getDeviceInfo().getBootloader().getModuleType() != Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
                    mUpdateRequestManager.updateModule("plugin key", device.getSerial(),
                            device.getBootloaderVersion(), createRequestCallback, mFrameIndex);
                } else {
                    mStarterRequestManager.createRequestUpdateStarter(mFrameIndex, createRequestCallback);
                }
            }
        }
    };

    private Callback createRequestCallback = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            // Success must carry exactly one JSONObject. Anything else is only logged, and the HUD
            // stays on screen.
            if (object.length == 1 && (object[0] instanceof JSONObject)){
                downloadedUpdateRequest((JSONObject) object[0]);
            } else {
                Log.e("DeviceInfoFragment", "error in the json object");
            }
        }

        @Override
        public void handleFail(Object... object) {
            // A single DefaultErrorMessage is shown as is. Any other failure payload falls back to
            // a generic create-request error.
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.failed_create_request)));
            }

        }
    };

    /**
     * Receives the outcome of configureModule: a JSON body of EEPROM pages to write, or the
     * "NO_CONFIGURE" string, which skips the page writes and goes straight to the completion step.
     */
    private Callback createSecondRequestCallback = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            if (object.length == 1 && (object[0] instanceof JSONObject)){
                downloadedConfigureRequest((JSONObject) object[0]);
            } else if (object.length == 1 && (object[0] instanceof String) && object[0].equals("NO_CONFIGURE")){
                Log.w("DeviceInfoFragment", "NO_CONFIGURE");
                deviceFlashedSuccessfully();
            } else {
                Log.e("DeviceInfoFragment", "error in the json object"); }
        }

        @Override
        public void handleFail(Object... object) {
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.failed_create_request)));
            }
        }
    };

    /**
     * Passed to the owner by deviceFlashedSuccessfully. On success it removes the stale status box
     * and update button, refreshes the firmware cell from the redetected device, shows the
     * completion box and hides the HUD.
     */
    private Callback redetectCallback = new Callback() {
        @Override
        public void handleSuccess(Object... object) {

            if (mUpdateAvailableBox != null){
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().remove(mUpdateAvailableBox);
                mFragmentTransactions.add(ft);
                executeFragmentTransactions();
            }

            if (mUpdateButtonFragment != null){
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().remove(mUpdateButtonFragment);
                mFragmentTransactions.add(ft);
                executeFragmentTransactions();
            }

            // The firmware text is rewritten only when both name and version are known. Otherwise
            // the cell keeps its pre-flash text.
            if (getDeviceInfo().getFirmwareName() != null
                    && getDeviceInfo().getFirmwareVersion() != null){
                // Looks up the cell through the activity using the id given in completeInfo.
                View firmwareCell = getActivity().findViewById(FIRMWARE_NAME_ID);
                TextView firmwareTextView = (TextView) firmwareCell.findViewById(R.id.secondTextView);
                firmwareTextView.setText(getDeviceInfo().getFirmwareName() + " (" + getDeviceInfo().getFirmwareVersion() + ")");
            }

            showFlashCompleteBox();
            mHud.hide();
        }

        @Override
        public void handleFail(Object... object) {
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.redetecting)));
            }

        }
    };

    /**
     * Final confirmation step for both paths. Any success payload counts as finished.
     */
    private Callback confirmCallback = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            deviceFlashedSuccessfully();
        }

        @Override
        public void handleFail(Object... object) {
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.failed_confirm)));
            }
        }
    };

    /**
     * Called after the post-flash confirmation on the module path. It swaps the progress dialog
     * for the HUD and then asks the server for configuration data.
     */
    private Callback configureCallback = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            if (mProgressFlash != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mHud.show();
                        mProgressFlash.hide();
                        mHud.setMessage(getString(R.string.configureModule));
                    }
                });
            }

            // This runs at once on the calling thread, while the dialog swap above is posted to
            // the main looper and may run after it.
            mUpdateRequestManager.configureModule(createSecondRequestCallback);
        }

        @Override
        public void handleFail(Object... object) {
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.failed_confirm)));
            }

        }
    };

    /**
     * Module flash result. Success sends a confirmation whose reply goes to configureCallback.
     * Failure hides the progress dialog and shows an error.
     */
    private Callback flashDeviceHandler = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            confirmRequest(configureCallback);
        }

        @Override
        public void handleFail(Object... object) {
            if (mProgressFlash != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressFlash.hide();
                    }
                });
            }

            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.flashing_error)));
            }

        }
    };

    /**
     * Result of writing the EEPROM pages. Success sends a second confirmation that ends in
     * confirmCallback.
     */
    private Callback configureDeviceHandler = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            confirmRequest(confirmCallback);
        }

        @Override
        public void handleFail(Object... object) {
            if (mProgressFlash != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressFlash.hide();
                    }
                });
            }

            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.flashing_error)));
            }

        }
    };

    /**
     * Starter flash result. Success confirms through the starter manager and skips the configure
     * phase.
     */
    private Callback flashStarterHandler = new Callback() {
        @Override
        public void handleSuccess(Object... object) {
            confirmStarterRequest();
        }

        @Override
        public void handleFail(Object... object) {
            if (mProgressFlash != null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressFlash.hide();
                    }
                });
            }
            if (object.length == 1 && (object[0] instanceof DefaultErrorMessage)){
                showError((DefaultErrorMessage) object[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error),
                        getString(R.string.flashing_error)));
            }

        }
    };


    /**
     * Parses the "body" object of the create response into a new Download. If parsing fails, an
     * error is shown and flashing does not start.
     */
    private void downloadedUpdateRequest(JSONObject jsonObject){
        mDownload = new Download();
        try {
            JSONObject jsonDownload = jsonObject.getJSONObject("body");
            mDownload.completeDownloadFromJson(jsonDownload);
        } catch (JSONException e) {
            e.printStackTrace();
            showError(new DefaultErrorMessage(getString(R.string.json_error), getString(R.string.json_could_not_be_parsed)));
            return;
        }
        // The HUD is replaced by the flash progress dialog, which DeviceManager receives so it can
        // report progress.
        mHud.hide();
        setDialogProgressFlash();
        mProgressFlash.show();

        if (getDeviceInfo().getBootloader().getModuleType() != Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
            DeviceManager.getShared().flash(mDownload, mFrameIndex, mProgressFlash, flashDeviceHandler);
        } else {
            DeviceManager.getShared().flashStarter(mDownload, mFrameIndex, mProgressFlash, flashStarterHandler);
        }
    }

    /**
     * Builds fresh page lists from body.eepromMap. Each key is a hex page number and each value is
     * hex page data. Both lists are appended together, so their indexes line up.
     */
    private void downloadedConfigureRequest(JSONObject jsonObject){
        mConfigurationPages = new ArrayList<>();
        mConfigurationPageNumbers = new ArrayList<>();
        try {
            JSONObject jsonConfigureRequest = jsonObject.getJSONObject("body");
            JSONObject jsonEepromMap = jsonConfigureRequest.getJSONObject("eepromMap");
            Iterator<String> iKeysEepromMap = jsonEepromMap.keys();
            while (iKeysEepromMap.hasNext()){
                String number = iKeysEepromMap.next();
                String data = jsonEepromMap.getString(number);
                byte[] byteData = StringUtils.getDataFromHexString(data);
                mConfigurationPages.add(byteData);

                byte[] pageNumber = StringUtils.getDataFromHexString(number);
                // Only the first byte of the decoded key is kept as the page number; any further
                // bytes are dropped.
                mConfigurationPageNumbers.add(pageNumber[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No pages at all means nothing to configure, which is reported as a JSON parse error
        // rather than a success.
        if (mConfigurationPages != null && mConfigurationPages.size() > 0){
            startFlashing();
        } else {
            Log.e("ConfigureFragment", "data from JSON is length 0 or null !");
            showError(new DefaultErrorMessage(getString(R.string.json_error), getString(R.string.json_could_not_be_parsed)));
        }
    }

    /**
     * Sends all collected page numbers and data to the device in one updateEepromPage call. The
     * result goes to configureDeviceHandler.
     */
    public void startFlashing(){
        Log.i("ConfigureFragment", "start flash");

        if (mConfigurationPages.size()>0){
            DeviceManager.getShared().updateEepromPage(
                    mConfigurationPageNumbers,
                    mConfigurationPages,
                    configureDeviceHandler
            );
        }
    }

    /**
     * Builds a new non-cancelable 0–100 dialog for each flash. Its title depends on whether the
     * device is a starter without a blade.
     */
    private void setDialogProgressFlash(){
        mProgressFlash = new ProgressDialog(getActivity());
        if (getDeviceInfo().getBootloader().getModuleType() != Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE){
            mProgressFlash.setTitle(getString(R.string.flashTitle));
        } else {
            mProgressFlash.setTitle(getString(R.string.flashStarterTitle));
        }
        mProgressFlash.setMessage(getString(R.string.flashProgress));
        mProgressFlash.setMax(100);
        mProgressFlash.setProgress(0);
        mProgressFlash.setProgressDrawable(getResources().getDrawable(R.drawable.orange_progress));
        mProgressFlash.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressFlash.setCancelable(false);
    }

    /**
     * Sends the confirmation from the main looper whatever thread the flash result arrived on. The
     * given callback decides what comes next: configure on the first pass, finish on the second.
     */
    private void confirmRequest(final Callback callback){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mUpdateRequestManager.confirmRequest(callback);
            }
        });
    }

    private void confirmStarterRequest(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mStarterRequestManager.confirmRequest(confirmCallback);
            }
        });
    }

    /**
     * Shows the finishing message, hides the flash dialog, and, if an owner callback is set,
     * switches to the redetecting message and hands redetectCallback to that owner.
     */
    private void deviceFlashedSuccessfully(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mHud.show();
                mHud.setMessage(getString(R.string.finnishing_process));
                mProgressFlash.hide();

                if (mCallback != null){
                    mHud.setMessage(getString(R.string.redetecting));
                    // The owner gets redetectCallback as its argument so it can report the
                    // redetection result back to this fragment.
                    mCallback.handleSuccess(redetectCallback);
                }
            }
        });
    }

    /**
     * Commits every queued transaction on the main looper, in the order queued, and then clears
     * the queue. While backgrounded nothing is posted and the queue waits for onResume.
     */
    private void executeFragmentTransactions(){
        if (!mIsAppBackgrounded){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mFragmentTransactions.size(); i++) {
                        // commitAllowingStateLoss is used because these commits are posted and can
                        // run after state has already been saved.
                        mFragmentTransactions.get(i).commitAllowingStateLoss();
                    }
                    mFragmentTransactions.clear();
                }
            });
        }
    }

    /**
     * Posted to the main looper because callbacks may fail on other threads. It hides the HUD, if
     * one is set, before showing a one-button alert with the message.
     */
    private void showError(final DefaultErrorMessage errormessage){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mHud != null){
                    mHud.hide();
                }
                AlertBox.createAlertBoxWithOneButton(errormessage, getActivity()).show();
            }
        });
    }

}
