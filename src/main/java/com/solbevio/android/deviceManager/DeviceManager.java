/*
 * Detects USB-attached devices through Hermes, fills in their details from a server through
 * NetworkManager, and runs flashing and EEPROM reads and writes. detectDevice starts a worker
 * thread for USB detection. Its result passes through generateDetectionHermesCallback and
 * detectDeviceRequestSuccess, which builds Device entries from the raw 31-byte records and then
 * calls getDeviceInformationByBootloader. When exactly one blade is found outside demo mode, a
 * second chain runs before success is reported: connectStarterCallback, starterGetManufacturer,
 * didReceiveManufacturerInfo, didReceiveStarterInfo and getStarterInformationByBootloader, which
 * together add a starter Device. The final outcome of each chain goes to mCallBack, which
 * detectDevice and refreshDeviceSerials replace. setContext must run before any of this, because
 * mContext supplies the USB connection, the main looper and every message string.
 */
package com.solbevio.android.deviceManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.hermes.application.Hermes;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.connection.UsbConnection;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.ByteUtils;
import com.solbevio.android.hermes.resources.CableUpdateUserMessageException;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.hermes.resources.UserMessageException;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.objects.Bootloader;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Download;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers normally share one instance through getShared, but the constructor is public, so other
 * instances can exist, each with its own device list and EEPROM buffers.
 */
public class DeviceManager {
	
    /**
     * Receives the final result of a detect or refresh chain. The internal handlers and the server
     * callbacks all report to it, so it must be set before they run, and a later detectDevice or
     * refreshDeviceSerials call redirects the outcome of any chain still in progress.
     */
    private Callback mCallBack;
    /**
     * Index i lines up with record i from Hermes and with entry i of the server's "devices" array.
     * In the blade-with-starter case, index 0 is the blade and index 1 is the starter added by
     * didReceiveStarterInfo.
     */
    private ArrayList<Device> devices;
    private Context mContext;
    private NetworkManager networkManager;
    /**
     * Stays null until setContext builds it, so a missing network reported before setContext
     * passes null to handleFail.
     */
    private DefaultErrorMessage noNetworkError = null;
    private DefaultErrorMessage jsonError = null;
    /**
     * Cleared at the start of every flash method and set true only by the success path of
     * generateFlashHermesCallback, which EEPROM writes also use.
     */
    private boolean mIsFlashSuccessful;
    /**
     * Holds 256 pages, filled by saveEepromPages after each detection or EEPROM read.
     * getReadEeprom returns this array itself, so callers see later refreshes.
     */
    private byte[][] mEepromPagesData;
    /**
     * Holds starter pages at the starter page size, filled only when detectCompuThroughBlade
     * succeeds. Pages read from the server-supplied addresses come from here.
     */
    private byte[][] mEepromStarterPagesData;
    /**
     * Holds the last device list from a successful Hermes detection, flash, write or cable read.
     * getDevicesDataArray and getFirmwareVersionWeblink read it.
     */
    private ArrayList<HermesDevice> mHermesDevices;
    /**
     * Gets bytes 28 and 29 of the first detection record. getFirmwareVersionWeblink reads the
     * cable version from mHermesDevices, not from this field.
     */
    private byte[] mfirmwareVersionWeblink;
    /**
     * Set by a successful getWMBootloader call and 0 until then.
     */
    private byte WMBootloaderVersion;
    /**
     * Null until a successful getWMBootloader call that returns at least one device.
     */
    private byte[] WMSerialNumber;
    /**
     * flashStarter sets it to the download's delay, or to 500 when that delay is 0 or less.
     * updateStarterEEprom reuses it, so it is 0 if no starter flash has run yet.
     */
    private int mDelayAfterFlash;
    /**
     * Created lazily on the first getShared call.
     */
    private static DeviceManager ref;
    /**
     * Called only when a detection fails with CableUpdateUserMessageException.
     */
    private OnCableNeedsUpdateListener mOnCableNeedsUpdateListener;

    /**
     * Holds the runtime class name, used as the tag for every Log call here.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Allocates both 256-page buffers up front so the save methods can copy into them in place. No
     * context is set here, so setContext is still required.
     */
    public DeviceManager() {
        this.networkManager = NetworkManager.getShared();
        this.mfirmwareVersionWeblink = null;
        this.devices = new ArrayList<>();
        this.noNetworkError = null;
        this.jsonError = null;
        this.mIsFlashSuccessful = false;
        this.mEepromPagesData = new byte[256][FlashUtils.EEPROM_PAGE_SIZE];
        this.mEepromStarterPagesData = new byte[256][FlashUtils.EEPROM_PAGE_SIZE_COMPU];
        this.mHermesDevices = new ArrayList<>();
        this.mDelayAfterFlash = 0;
    }

    /**
     * A null listener is accepted. The detection failure path checks for null before calling it.
     */
    public void setOnCableNeedsUpdateListener(OnCableNeedsUpdateListener listener) {
        this.mOnCableNeedsUpdateListener = listener;
    }

    /**
     * Synchronized, so two first-time calls racing from different threads still produce one
     * instance. Every call after that returns the same object.
     */
    public static synchronized DeviceManager getShared() {
        if (ref == null)
            ref = new DeviceManager();

        return ref;
    }

    /**
     * Returns the live list rather than a copy, so callers see, and can change, the entries this
     * manager updates.
     */
    public ArrayList<Device> getDevices() {
        return this.devices;
    }
    
    /**
     * Reads the cable version of the first HermesDevice from the last Hermes success, and returns
     * "" when that list is empty.
     */
    public String getFirmwareVersionWeblink() {
    	if (this.mHermesDevices.size() > 0) {
    	    return mHermesDevices.get(0).getCableVersion();
        }
     	return "";
    }

    /**
     * Only the Device list is cleared. The Hermes list and both EEPROM buffers keep their
     * contents.
     */
    public void clearDevices() {
        FirebaseLogger.log(this.mContext, "clearDevices");
        this.devices.clear();
    }

    /**
     * Must be called before detection, flashing or any server step. Error code 10 is used for the
     * no-network message built here.
     */
    public void setContext(Context context) {
        this.mContext = context;
        this.noNetworkError = new DefaultErrorMessage(10, context.getString(R.string.network_error), context.getString(R.string.no_internet_connection));
    }

    /**
     * Reflects the most recent flash or EEPROM write, because both report through
     * generateFlashHermesCallback.
     */
    public boolean isFlashWMSuccess() {
        return this.mIsFlashSuccessful;
    }

    /**
     * An index past the end returns false. Ids are compared as integers, so latest "12" against
     * firmware "9" gives 12 > 9 and returns true. A null firmware id with a non-null latest id
     * also returns true. A null latest id returns false. A non-numeric id throws
     * NumberFormatException.
     */
    public boolean isDeviceNeedToBeUpdate(int index) {
    	boolean isNeed = false;
        if (this.devices != null && this.devices.size() > index)  {
        	if ((devices.get(index).getLatestId() != null && devices.get(index).getFirmwareId() != null && Integer.parseInt(devices.get(index).getLatestId()) > Integer.parseInt(devices.get(index).getFirmwareId())) ||
        			(devices.get(index).getFirmwareId() == null && devices.get(index).getLatestId() != null)) {
        		isNeed = true;
        	} 
        }
        return isNeed;
    }

    /**
     * Always throws, so clone never produces a second copy of the manager.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Generate ErrorMessage
     */

    private DefaultErrorMessage generateErrorMessage(UserMessageException ume) {
        // A resource id other than -1 takes priority. Otherwise a non-empty plain string is used.
        // When neither applies, null is returned and the callers fall back to handleFail with no
        // arguments.
        if (ume != null) {
            int stringId = ume.getStringId();
            String string = ume.getString();
            if (stringId != -1) {
                return new DefaultErrorMessage(mContext.getString(R.string.error), mContext.getString(stringId));
            }
            else if (!TextUtils.isEmpty(string)) {
                return new DefaultErrorMessage(mContext.getString(R.string.error), string);
            }
        }
        return null;
    }

    /**
     * Save eeprom pages
     */
    private void saveEepromPages(List<HermesDevice> list) {

        // Only the first HermesDevice is read. The index is cast to byte, so pages 128 to 255 are
        // requested as -128 to -1. A page whose length differs from the buffer's is skipped and
        // keeps its previous contents.
        if (list != null) {
            if (list.size() > 0) {
                HermesDevice hermesDevice = list.get(0);
                byte[] currentPage;
                for (int i = 0; i < mEepromPagesData.length; i++) {
                    currentPage = hermesDevice.getEepromPage((byte) i);
                    if (currentPage.length == mEepromPagesData[i].length) {
                        System.arraycopy(currentPage, 0, mEepromPagesData[i], 0, mEepromPagesData[i].length);
                    }
                }
            }
        }
    }

    private void saveStarterEepromPages(List<HermesDevice> list) {

        if (list != null) {
            if (list.size() > 0) {
                HermesDevice hermesDevice = list.get(0);
                byte[] currentPage;
                for (int i = 0; i < mEepromStarterPagesData.length; i++) {
                    // Unlike saveEepromPages, the page index is passed as an int, not cast to
                    // byte.
                    currentPage = hermesDevice.getEepromPage(i);
                    if (currentPage.length == mEepromStarterPagesData[i].length) {
                        System.arraycopy(currentPage, 0, mEepromStarterPagesData[i], 0, mEepromStarterPagesData[i].length);
                    }
                }
            }
        }
    }

    /**
     * detect device
     */
    private HermesCallback generateDetectionHermesCallback(final Callback callback) {
        // Used for detection and for EEPROM reads. On failure, the callback is notified first and
        // the cable-update listener second. On success, state is stored before the callback runs,
        // so the handler reads fresh data.
        return new HermesCallback() {
            @Override public void handleFail(UserMessageException e) {
                DefaultErrorMessage error = generateErrorMessage(e);
                if (error != null)
                    callback.handleFail(error);
                else
                    callback.handleFail();

                if (e instanceof CableUpdateUserMessageException && mOnCableNeedsUpdateListener != null)
                	mOnCableNeedsUpdateListener.onUpdateCable();
            }

            @Override public void handleSuccess(List<HermesDevice> devices) {
                // Must come before the callback: detectDeviceRequestSuccess and
                // refreshDeviceComplete read mHermesDevices.
                mHermesDevices = new ArrayList<>(devices);
                saveEepromPages(devices);
                callback.handleSuccess(devices);
            }
        };
    }

    /**
     * Leaves mHermesDevices untouched and forwards success with no arguments. Only the starter
     * page buffer is refreshed.
     */
    private HermesCallback generateDetectStarterHermesCallback(final Callback callback) {
        return new HermesCallback() {
            @Override public void handleFail(UserMessageException e) {
                DefaultErrorMessage error = generateErrorMessage(e);
                if (error != null)
                    callback.handleFail(error);
                else
                    callback.handleFail();
            }

            @Override public void handleSuccess(List<HermesDevice> devices) {
                saveStarterEepromPages(devices);
                callback.handleSuccess();
            }
        };
    }

    /**
     * Detect device
     */

    public void detectDevice(final Callback callBacks) {
        // Clears the list so the new detection starts empty. In demo mode, USB is skipped: the
        // demo device is added and the server lookup runs at once on the calling thread. Otherwise
        // the result reaches detectDeviceRequestHandler.
        mCallBack = callBacks;
        devices.clear();

        if (DemoModeManager.getShared().getIsDemoModeOn()) {
            devices.add(DemoModeManager.getShared().getCurrentDevice());
            getDeviceInformationByBootloader();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Runs on a new thread, so the caller's thread is not held during USB
                    // detection. The result comes back on that worker thread.
                    new Hermes().detectDevice(new UsbConnection(mContext), generateDetectionHermesCallback(detectDeviceRequestHandler));
                }
            });
            thread.start();
        }
    }

    /**
     * In demo mode, success is reported at once and mCallBack is left unchanged. Otherwise the
     * devices list is kept as the reference, and refreshDeviceComplete compares the new serials
     * against it.
     */
    public void refreshDeviceSerials(final Callback callBacks) {
        if (DemoModeManager.getShared().getIsDemoModeOn()){
            Log.i(TAG, "is in demo mode");
            callBacks.handleSuccess();
        } else {
            this.mCallBack = callBacks;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    new Hermes().detectDevice(new UsbConnection(mContext), generateDetectionHermesCallback(refreshSerialsRequestHandler));
                }
            });
            thread.start();
        }
    }

    public void openUSB() {}
    public void closeUSB() {}

    /**
     * Returns the first byte of a page, or 0 for a page number at or above 256. Callers mask to 0
     * through 255 first.
     */
    private byte getEepromPagesData(int page) {
        if (page < mEepromPagesData.length)
            return mEepromPagesData[page][0];
        return 0;
    }

    /**
     * Same lookup as getEepromPagesData, but on the starter buffer.
     */
    private byte getEepromStarterPagesData(int page) {
        if (page < mEepromStarterPagesData.length)
            return mEepromStarterPagesData[page][0];
        return 0;
    }

    /**
     * Reached from the Hermes worker thread through connectStarterCallback. The work is posted to
     * the main looper, so the network check and the request start on the main thread.
     */
    private void starterGetManufacturer(){
        Log.i(TAG, "calling updaterConnectedToStarter");
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (networkManager.isNetworkAvailable()) {
                    RequestParams requestParams = new RequestParams();
                    // Only the first byte of starter page 0x81 is sent. It is masked to 0 to 255
                    // before Integer.toHexString, so 0x1F gives "1f" and 0x9A gives "9a".
                    requestParams.add("eeprom", "0x81:" + Integer.toHexString(getEepromStarterPagesData(0x81) & 0xFF));
                    // A response with an "error" key has already been reported to mCallBack by
                    // errorsFoundInResponse, so the chain stops there.
                    networkManager.get("/starter/get-manufacturer", requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (!errorsFoundInResponse(response, mCallBack)) {
                                Log.i(TAG, "calling didReceiveManufacturerInfo");
                                didReceiveManufacturerInfo(response);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mCallBack.handleFail(new DefaultErrorMessage(mContext.getString(R.string.error),mContext.getString(R.string.updater_failed_to_fetch_starter_manufacturer)));
                        }
                    });
                } else {
                    // Without a network the chain ends here, and the starter is not added to
                    // devices.
                    mCallBack.handleFail(noNetworkError);
                }
            }
        });
    }

    /**
     * Builds the starter Device from the manufacturer's data and appends it. It then turns the
     * server's firmware and hardware address lists into address:value signatures read from the
     * starter pages, and asks for the starter's firmware and product.
     */
    private void didReceiveManufacturerInfo(final JSONObject response){
        Log.i(TAG, "didrecieveManucaturerId");
        // This network check runs on the calling thread. The parsing and the next request are
        // posted to the main looper.
        if (!networkManager.isNetworkAvailable()) {
            this.mCallBack.handleFail(noNetworkError);
            Log.e(TAG, "no internet");
        }
        else
        {

            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String firmwareSig = null;
                    String hardwareSig = null;
                    // This new Device is appended after the existing entries, so after a lone
                    // blade it becomes index 1.
                    Device device = new Device();
                    try {
                        if (response.has("manufacturer") && !response.isNull("manufacturer"))
                        {
                            JSONObject manufacturer = response.getJSONObject("manufacturer");
                            firmwareSig = manufacturer.getString("firmwareAddress");
                            hardwareSig = manufacturer.getString("hardwareAddress");
                            device.setManufacturerName(manufacturer.getString("name"));
                            device.setManufacturerId(manufacturer.getString("id"));
                        } else {
                            // A missing or null "manufacturer" ends the chain before anything is
                            // appended.
                            mCallBack.handleFail(new DefaultErrorMessage(mContext.getString(R.string.error), mContext.getString(R.string.updater_failed_to_fetch_starter_manufacturer)));
                            return;
                        }

                        // Passes the buffer filled from the first detected device, not the starter
                        // buffer.
                        device.setEeprom(mEepromPagesData);
                        devices.add(device);
                    } catch (JSONException e) {
                        mCallBack.handleFail(new DefaultErrorMessage(mContext.getString(R.string.json_error), mContext.getString(R.string.json_could_not_be_parsed)));
                        e.printStackTrace();
                        return;
                    }

                    // Every "0x" is removed before StringUtils.getDataFromHexString turns the text
                    // into address bytes.
                    hardwareSig = hardwareSig.replace("0x", "");
                    firmwareSig = firmwareSig.replace("0x", "");

                    byte[] firmwareSigData = StringUtils.getDataFromHexString(firmwareSig);
                    byte[] hardwareSigData = StringUtils.getDataFromHexString(hardwareSig);

                    StringBuffer firmwareSigString = new StringBuffer();
                    for (int i = 0; i < firmwareSigData.length; i++)
                    {
                        // Each address byte, masked to 0 through 255, selects a starter page whose
                        // first byte becomes the value. For example, address byte 0x81 reads the
                        // first byte of starter page 129.
                        firmwareSigString.append("0x" + StringUtils.getHexStringFromData(firmwareSigData[i]) + ":" + StringUtils.getHexStringFromData(getEepromStarterPagesData(firmwareSigData[i] & 0xFF)));
                        // A comma goes between entries, with none after the last.
                        if ((i+1) < firmwareSigData.length)
                            firmwareSigString.append(",");
                    }

                    firmwareSig = firmwareSigString.toString();

                    StringBuffer hardwareSigString = new StringBuffer();
                    for (int i = 0; i < hardwareSigData.length; i++)
                    {
                        hardwareSigString.append("0x" + StringUtils.getHexStringFromData(hardwareSigData[i]) + ":" + StringUtils.getHexStringFromData(getEepromStarterPagesData(hardwareSigData[i] & 0xFF)));
                        if ((i+1) < hardwareSigData.length)
                            hardwareSigString.append(",");
                    }

                    hardwareSig = hardwareSigString.toString();

                    RequestParams requestParams = new RequestParams();
                    requestParams.add("firmware_signature", firmwareSig);
                    requestParams.add("hardware_signature", hardwareSig);
                    requestParams.add("manufacturer_id", device.getManufacturerId());

                    // Only a response without an "error" key moves on to didReceiveStarterInfo.
                    networkManager.get("/starter/get-information", requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (!errorsFoundInResponse(response, mCallBack))
                                didReceiveStarterInfo(response);
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mCallBack.handleFail(new DefaultErrorMessage(mContext.getString(R.string.error),mContext.getString(R.string.updater_failed_to_fetch_starter_manufacturer)));
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes out the last entry: index 1 when there are two, index 0 when there is one, or a new
     * Device otherwise. It fills the firmware and product fields that are present, marks the entry
     * as a starter without blade, and puts it back at the end of the list.
     */
    private void didReceiveStarterInfo(JSONObject response){
       Device device;
        if(devices.size() == 2)
            device = devices.remove(1);
        else if (devices.size() == 1)
            device = devices.remove(0);
        else
            device = new Device();

        Log.i(TAG, "didrecievestarterinfo");
        try {
            // A missing "Firmware" or "Product" object leaves those fields as they were, without
            // failing.
            if (response.has("Firmware") && !response.isNull("Firmware"))
            {
                JSONObject firmware = response.getJSONObject("Firmware");
                device.setFirmwareId(firmware.getString("id"));
                device.setFirmwareName(firmware.getString("name"));
            }
            if (response.has("Product") && !response.isNull("Product")){
                JSONObject product = response.getJSONObject("Product");
                // The manufacturer id from the product replaces the one set from the manufacturer
                // lookup.
                device.setManufacturerId(product.getString("rsuManufacturerId"));
                device.setProductId(product.getString("id"));
                device.setProductName(product.getString("name"));
                Log.i(TAG, "product name: " + device.getProductName() + " firmwarename = " + device.getFirmwareName());
            }

        } catch (JSONException e) {
            mCallBack.handleFail(new DefaultErrorMessage(mContext.getString(R.string.json_error), mContext.getString(R.string.json_could_not_be_parsed)));
            e.printStackTrace();
            return;
        }
        // The starter bootloader type is set once the parse has succeeded.
        device.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE));
        devices.add(device);
        // getStarterInformationByBootloader reads indexes 0 and 1, so the re-added starter must
        // sit at index 1.
        getStarterInformationByBootloader();
    }

    /**
     * Sends each device's serial and bootloader, then reads the server's "devices" array back by
     * the same index, so response order must match devices. A lone blade outside demo mode hands
     * off to the starter chain, which reports the outcome. Every other case reports success once
     * after the loop.
     */
    private void getDeviceInformationByBootloader() {
        if (networkManager.isNetworkAvailable()) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    RequestParams requestParams = new RequestParams();
                    Log.i(TAG, "number of devices:" + devices.size());
                    for (int deviceIndex = 0; deviceIndex < devices.size(); deviceIndex++) {
                        Device device = devices.get(deviceIndex);
                        // With two devices, the keys are device_info[0][serial],
                        // device_info[0][bootloader], device_info[1][serial] and
                        // device_info[1][bootloader].
                        requestParams.add("device_info[" + deviceIndex + "][serial]", device.getSerial());
                        requestParams.add("device_info[" + deviceIndex + "][bootloader]", device.getBootloaderVersion());
                    }
                    networkManager.get("/device/get-information-by-bootloader", requestParams, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            boolean devicesDecoded = false;
                            if (!errorsFoundInResponse(response, mCallBack)) {

                                try {
                                    JSONArray devicesJson = response.getJSONArray("devices");

                                    for (int i = 0; i < devicesJson.length(); i++) {
                                        JSONObject jsonObject = devicesJson.getJSONObject(i);
                                        if (jsonObject.has("device")) {
                                            final JSONObject deviceJsonObject = jsonObject.getJSONObject("device");
                                            // Must run before the module-type test below, which
                                            // reads the bootloader set here.
                                            devices.get(i).setBootloaderFromJSON(deviceJsonObject);

                                            // A single blade may have a starter behind it: try to reach it first
                                            if(devices.get(i).getBootloader().getModuleType() == Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE && !DemoModeManager.getShared().getIsDemoModeOn() && DeviceManager.this.devices.size() == 1){
                                                Log.w(TAG,"starter detected");
                                                final int bladeIndex = i;
                                                Thread thread = new Thread(new Runnable() {
                                                    public void run() {
                                                        // The blade's own bootloader supplies how long to
                                                        // wait before connecting to the starter.
                                                        int timeTowaitBeforeConnect = getDevices().get(0).getBootloader().getStarterWait();
                                                        new Hermes().detectCompuThroughBlade(timeTowaitBeforeConnect, new UsbConnection(mContext), generateDetectStarterHermesCallback(new Callback() {
                                                            @Override
                                                            public void handleSuccess(Object... arguments) {
                                                                // Reaching the starter continues with
                                                                // starterGetManufacturer.
                                                                connectStarterCallback.handleSuccess(arguments);
                                                            }

                                                            @Override
                                                            public void handleFail(Object... arguments) {
                                                                // If the starter cannot be reached, the blade is
                                                                // completed from its own JSON and success is
                                                                // reported, so detection still finishes with only
                                                                // the blade.
                                                                Device device = devices.get(bladeIndex);
                                                                device.completeDeviceFromJson(deviceJsonObject);
                                                                devices.set(bladeIndex, device);
                                                                mCallBack.handleSuccess();
                                                            }
                                                        }));
                                                    }
                                                });

                                                thread.start();
                                            } else {
                                                Device device = devices.get(i);
                                                device.completeDeviceFromJson(deviceJsonObject);
                                                devices.set(i, device);
                                                Log.i(TAG, "success device decrypt:" + i + " product name: " + device.getProductName() + " firmware name = " + device.getFirmwareName());
                                            }
                                        } else {
                                            // An entry without a "device" object is skipped, and
                                            // its Device keeps only its serial and bootloader
                                            // version.
                                            Log.e(TAG, "error the JSON doesn't contain a device object");
                                        }
                                    }
                                    // Reached only when the whole loop runs without throwing. Any
                                    // exception, including a response longer than devices, goes to
                                    // the catch and is reported as a decoding failure.
                                    devicesDecoded = true;
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    mCallBack.handleFail(new DefaultErrorMessage(0, mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.device_decoding_failed)));
                                    Log.e(TAG, "device decoding failed in getDeviceInformationByBootloader()");
                                }
                            }

                            // Stays false when errorsFoundInResponse reported an error or the
                            // parse failed. Both cases have already been reported, so nothing more
                            // is sent.
                            if (devicesDecoded) {
                                // For a single blade outside demo mode, success is not reported
                                // here: the starter thread started above reports it.
                                if ((getDevices().get(0)).getBootloader().getModuleType() == Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE && !DemoModeManager.getShared().getIsDemoModeOn() && getDevices().size() == 1) {
                                    Log.w(TAG, "it's a blade so we execute the starter instructions");
                                } else {
                                    if (mCallBack != null)
                                        mCallBack.handleSuccess();
                                    else
                                        Log.e(TAG, "no callback set for getDeviceInformationByBootloader()");
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                            Log.e(TAG, "Failed request /device/get-information-by-bootloader");
                            if (mCallBack != null)
                                mCallBack.handleFail(new DefaultErrorMessage(0, mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.detection_error)));
                            else
                                Log.e(TAG, "no callback set for getDeviceInformationByBootloader()");
                        }
                    });
                }
            });
        } else {
            // Runs on the calling thread when there is no network, before anything is posted.
            mCallBack.handleFail(noNetworkError);
        }
    }

    /**
     * Requires at least two devices: the blade at index 0, sent by serial and bootloader, and the
     * starter at index 1, sent by its manufacturer, product and firmware ids. Each response entry
     * completes the device at the same index.
     */
    private void getStarterInformationByBootloader(){
        Log.i(TAG, "getStarterInformationByBootloader call");
        if (networkManager.isNetworkAvailable()) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    RequestParams requestParams = new RequestParams();
                    Log.i(TAG, "number of devices:" + devices.size());
                    Device blade = devices.get(0);
                    Device starter = devices.get(1);
                    requestParams.add("device_info[0][serial]", blade.getSerial());
                    requestParams.add("device_info[0][bootloader]", blade.getBootloaderVersion());
                    requestParams.add("device_info[1][module_type]", "4");
                    requestParams.add("device_info[1][rsu_manufacturer_id]", starter.getManufacturerId());
                    requestParams.add("device_info[1][rsu_product_id]", starter.getProductId());
                    requestParams.add("device_info[1][rsu_firmware_id]", starter.getFirmwareId());
                    networkManager.get("/device/get-information-by-bootloader", requestParams, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (!errorsFoundInResponse(response, mCallBack)) {
                                    JSONArray devicesJson = response.getJSONArray("devices");

                                    for (int i = 0; i < devicesJson.length(); i++) {
                                        JSONObject deviceJsonObject;
                                        // An entry without "device" must have "starter". If it has
                                        // neither, getJSONObject throws and the catch reports a
                                        // decoding failure.
                                        if (devicesJson.getJSONObject(i).has("device"))
                                            deviceJsonObject = devicesJson.getJSONObject(i).getJSONObject("device");
                                        else
                                            deviceJsonObject = devicesJson.getJSONObject(i).getJSONObject("starter");
                                        Device device = devices.get(i);
                                        device.completeDeviceFromJson(deviceJsonObject);
                                        devices.set(i, device);
                                        Log.i(TAG, "sucess device decrypt:" + i + " product name: " + device.getProductName() + " firmware name = " + device.getFirmwareName());
                                    }
                                } else
                                    return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                mCallBack.handleFail(new DefaultErrorMessage(0, mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.device_decoding_failed)));
                                Log.e(TAG, "device decoding failed in getStarterInformationByBootloader()");
                                return;
                            }

                            // Success is reported only after every entry has been applied.
                            if (mCallBack != null)
                                mCallBack.handleSuccess();
                            else
                                Log.e(TAG, "no callback set for getStarterInformationByBootloader()");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                            Log.e(TAG, "Failed request /device/get-information-by-bootloader");
                            if (mCallBack != null)
                                mCallBack.handleFail(new DefaultErrorMessage(0, mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.detection_error)));
                            else
                                Log.e(TAG, "no callback set for getStarterInformationByBootloader()");

                        }

                    });
                }
            });
        } else {
            mCallBack.handleFail(noNetworkError);
        }
    }

    /**
     * Returns the buffer itself, not a copy, so later detections change what the caller holds.
     */
    public byte[][] getReadEeprom(){
        return (mEepromPagesData);
    }

    /**
     * Returns the starter buffer itself, not a copy.
     */
    public byte[][] getReadStarterEeprom(){
        return mEepromStarterPagesData;
    }

    public byte getSavedBootloader() {
        return(WMBootloaderVersion);
    }

    public byte[] getSavedSerial() {
        return(WMSerialNumber);
    }

    /**
     * Flash device
     */
    private HermesCallback generateFlashHermesCallback(final Callback callback) {
        // Shared by flashing and EEPROM writes. On success, the new device list is stored and the
        // success flag is set before the callback runs with no arguments.
        return new HermesCallback() {
            @Override public void handleFail(UserMessageException e) {
                DefaultErrorMessage error = generateErrorMessage(e);
                if (error != null)
                    callback.handleFail(error);
                else
                    callback.handleFail();
            }

            @Override public void handleSuccess(List<HermesDevice> devices) {
                mHermesDevices = new ArrayList<>(devices);
                mIsFlashSuccessful = true;
                callback.handleSuccess();
            }
        };
    }

    /**
     * framePosition selects the Device whose bootloader supplies the block size and speed. A null
     * block size defaults to "256". Integer.parseInt runs on the worker thread, so a non-numeric
     * size throws there. Position 0 flashes the main device with an empty EEPROM map, and any
     * other position flashes an extension.
     */
    public void flash(final Download download, final int framePosition, final ProgressDialog progressDialog, final Callback callBacks) {
        // Reset before the thread starts, so isFlashWMSuccess reads false for the whole run.
        mIsFlashSuccessful = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String blockSize = getDevices().get(framePosition).getBootloader().getBlockSize();
                int speed = getDevices().get(framePosition).getBootloader().getSpeed();
                if (blockSize == null) {
                    blockSize = "256";
                }
                Log.i(TAG, "blocksize = " + blockSize);
                if (framePosition == 0) {
                    new Hermes().flashDevice(download.getCode(), speed, Integer.parseInt(blockSize), new HashMap<Integer, byte[]>(), progressDialog, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
                } else {
                    new Hermes().flashExtension(download.getCode(), speed, Integer.parseInt(blockSize), progressDialog, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
                }
            }
        });

        thread.start();
    }

    /**
     * The blade at index 0 supplies the wait before flashing, whatever framePosition is.
     */
    public void flashStarter(final Download download, final int framePosition, final ProgressDialog progressDialog, final Callback callBacks) {
        mIsFlashSuccessful = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int timeTowaitBeforeFlash = getDevices().get(0).getBootloader().getStarterWait();
                // A delay of 0 becomes 500, and a delay of 1200 stays 1200. The value is stored
                // for later starter EEPROM writes.
                mDelayAfterFlash = download.getDelayAfterFlash() > 0 ? download.getDelayAfterFlash() : 500;
                int delayOff = download.getDelayOFF();
                int delayOn  = download.getDelayON();
                new Hermes().flashCompuThroughBlade(download.getCode(), timeTowaitBeforeFlash, mDelayAfterFlash, delayOff, delayOn, progressDialog, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
            }
        });
        thread.start();
    }

    public void flashWM(final Download download, final ProgressDialog progressDialog, final Callback callBacks) {
        mIsFlashSuccessful = false;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The block size is fixed at 256 here instead of coming from a bootloader.
                new Hermes().flashCableWithFirmware(download.getCode(), 256, progressDialog, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
            }
        });
        thread.start();
    }

    /**
     * Read Eeprom page
     */

    public void readEepromPage(final byte pageNumber, final Callback callBacks) {
        // The single page is wrapped in an array. Because the detection callback is used, success
        // replaces mHermesDevices, recopies all 256 pages of mEepromPagesData and passes the
        // device list to callBacks.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] pageNumbers = { pageNumber };
                new Hermes().readEepromPagesDevice(pageNumbers , new UsbConnection(mContext), generateDetectionHermesCallback(callBacks));
            }
        });

        thread.start();
    }

    public void readEepromPages(final byte[] pages, final Callback callBacks) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Same path as readEepromPage, but for several pages in one request.
                new Hermes().readEepromPagesDevice(pages , new UsbConnection(mContext), generateDetectionHermesCallback(callBacks));
            }
        });

        thread.start();
    }


    /**
     * update Eeprom page
     */
    public void updateEepromPage(final List<Byte> indexes, final List<byte[]> newEepromPage, final Callback callBacks) {
        // Pairs indexes[i] with newEepromPage[i]. Indexes with no matching page are dropped, so
        // indexes [0x10, 0x20] with one page write only 0x10. A repeated index keeps the later
        // page, since the HashMap key is overwritten.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HashMap<Integer, byte[]> eepromPages = new HashMap<>();
                for (int i = 0; i < indexes.size(); i++) {
                    if (i < newEepromPage.size())
                        eepromPages.put(ByteUtils.removeTwosComplement(indexes.get(i)), newEepromPage.get(i));
                }
                new Hermes().writeEepromPagesDevice(9600, eepromPages, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
            }
        });

        thread.start();
    }

    public void updateStarterEEprom(final ArrayList<byte[]> pageNumberAndValuePair, final Callback callBacks){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Uses the blade's wait and the delay left by the last flashStarter, which is 0 if
                // none has run.
                int timeTowaitBeforeFlash = getDevices().get(0).getBootloader().getStarterWait();
                new Hermes().writeEepromPagesCompuThroughBlade(pageNumberAndValuePair, timeTowaitBeforeFlash, mDelayAfterFlash, new UsbConnection(mContext), generateFlashHermesCallback(callBacks));
            }
        });
        thread.start();
    }

    /**
     * get WM bootloader
     */
    public void getWMBootloader(final Callback callback) {

        // On success, the bootloader byte and serial of the first device are stored for
        // getSavedBootloader and getSavedSerial. An empty list keeps the previous values but still
        // reports success.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                new Hermes().getCableSerialAndBootloaderVersion(new UsbConnection(mContext), new HermesCallback() {
                    @Override public void handleFail(UserMessageException e) {
                        Log.i(TAG, "getWMBootloader getCableSerialAndBootloaderVersion handleFail : " + e.toString());
                        DefaultErrorMessage error = generateErrorMessage(e);
                        if (error != null)
                            callback.handleFail(error);
                        else
                            callback.handleFail();
                    }

                    @Override public void handleSuccess(List<HermesDevice> devices) {
                        Log.i(TAG, "getWMBootloader getCableSerialAndBootloaderVersion handleSuccess");
                        mHermesDevices = new ArrayList<>(devices);
                        if (devices != null) {
                            if (devices.size() > 0) {
                                HermesDevice hermesDevice = devices.get(0);
                                WMBootloaderVersion = hermesDevice.getBootloaderVersion();
                                // The serial is copied into a fresh array of the same length
                                // before being stored.
                                WMSerialNumber = new byte[hermesDevice.getSerialNumber().length];
                                System.arraycopy(hermesDevice.getSerialNumber(), 0, WMSerialNumber, 0, WMSerialNumber.length);
                            }
                        }
                        callback.handleSuccess();
                    }
                });
            }
        });

        thread.start();

    }


    /**
     * Returns true whenever the response has an "error" key and reports that error to the
     * callback. The message is the error's text, or unknown_server_error if that text cannot be
     * read. Returns false without touching the callback otherwise.
     */
    private Boolean errorsFoundInResponse(JSONObject response, Callback callback) {
        if (response.has("error")) {
            String serverError = mContext.getString(R.string.unknown_server_error);

            try {
                serverError = response.getString("error");
            } catch (JSONException e) {
                if (callback != null)
                    callback.handleFail(this.jsonError);
                else
                    Log.e(TAG, "No callback set !");
            }
            if (callback != null)
                callback.handleFail(new DefaultErrorMessage(mContext.getString(R.string.server_error), serverError));
            else
                Log.e(TAG, "No callback set !");
            return true;
        }
        return false;
    }

    // Utils functions //
    private ArrayList<byte[]> getDevicesDataArray() {
        // Produces one raw byte array per HermesDevice, in list order, so entry i matches devices
        // index i.
        ArrayList<byte[]> dataArray = new ArrayList<>();
        for (HermesDevice device : mHermesDevices) {
            dataArray.add(device.getBytes());
        }
        return dataArray;
    }

    // Callback Handlers //
    private final Callback detectDeviceRequestHandler = new Callback() {
        // Receives the USB detection result from detectDevice. Failure arguments are passed
        // unchanged to mCallBack.
        @Override
        public void handleSuccess(Object... arguments) {
            detectDeviceRequestSuccess();
        }

        @Override
        public void handleFail(Object... arguments) {
            Log.e(TAG, "Detect device failed.");
            mCallBack.handleFail(arguments);
        }
    };

    private final Callback refreshSerialsRequestHandler = new Callback() {
        // Receives the re-detection result from refreshDeviceSerials and hands the comparison to
        // refreshDeviceComplete.
        @Override
        public void handleSuccess(Object... arguments) {
            refreshDeviceComplete();
        }

        @Override
        public void handleFail(Object... arguments) {
            Log.e(TAG, "Refresh Serial failed.");
            mCallBack.handleFail(arguments);
        }
    };

    private final Callback connectStarterCallback = new Callback() {
        // Receives the starter probe result. Success moves on to the manufacturer lookup, and
        // failure arguments go unchanged to mCallBack.
        @Override
        public void handleSuccess(Object... arguments) {
            starterGetManufacturer();
        }

        @Override
        public void handleFail(Object... arguments) {
            Log.e(TAG, "Connect Starter failed.");
            mCallBack.handleFail(arguments);
        }
    };


    /**
     * Implemented by callers that must react when a detection failure calls for a cable update.
     */
    public interface OnCableNeedsUpdateListener {
        void onUpdateCable();
    }
    
    private void refreshDeviceComplete() {
        // Compares each new record's serial with the stored device at the same index. Counts must
        // match, unless the first device is a blade, as when a starter entry makes devices longer.
        // For example, a blade plus starter with one record checks only index 0. The first
        // mismatch fails with device_change_serial and stops.
        ArrayList<byte[]> dataArray = getDevicesDataArray();
        
        if (dataArray.size() == devices.size() || (devices.size() > 0 && devices.get(0) != null && devices.get(0).getBootloader().getModuleType() == Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE)) {
            for (int index = 0; index < dataArray.size(); index++) {
                // Bytes 2 to 6, five bytes in all, hold the serial. Their hex text is compared
                // case-insensitively with the stored serial.
                byte[] devSerial = Arrays.copyOfRange(dataArray.get(index), 2, 7);
                if (!devices.get(index).getSerial().equalsIgnoreCase(StringUtils.getHexStringFromData(devSerial))) {
                    Log.e("Device Manager", mContext.getResources().getString(R.string.device_change_serial));
                    mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.device_change_serial)));
                    return;
                }
            }
            Log.i(TAG, "refreshDeviceComplete, fire success callback");
            mCallBack.handleSuccess();
            return;
        } else {
            Log.e(TAG, mContext.getResources().getString(R.string.number_of_device_change));
            mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.number_of_device_change)));
        }
    }

    private void detectDeviceRequestSuccess() {
        // Only the first record is validated. If it fails, deviceDataIsValid has already reported
        // to mCallBack and no server request follows. An empty list is reported as no accessory.
        ArrayList<byte[]> dataArray = getDevicesDataArray();
        if (dataArray.size() > 0) {
            if (deviceDataIsValid(dataArray.get(0))) {
                for (int index = 0; index < dataArray.size(); index++) {
                    byte[] data = dataArray.get(index);
                    Device device = new Device();
                    byte[] devSerial = Arrays.copyOfRange(data, 2, 7);
                    if (index == 0) {
                        // Get the firmware version of the weblink connected.
                        this.mfirmwareVersionWeblink = Arrays.copyOfRange(data, 28, 30);
                        Log.i(TAG, "firmware version Weblink cable = " + StringUtils.getHexStringFromData(this.mfirmwareVersionWeblink));
                    }
                    device.setSerial(StringUtils.getHexStringFromData(devSerial));
                    // Masking makes the byte unsigned, so 0x9A, which is -102 as a Java byte,
                    // becomes 154 and is stored as "154".
                    int bootloader = 0xFF & data[0];
                    device.setBootloaderVersion("" + bootloader);
                    Log.i(TAG, "Device manager Serial: " + device.getSerial() + " bootloader:" + bootloader + " hex was " + StringUtils.getHexStringFromData(data[0]));
                    devices.add(device);
                }
                // Runs only after every record has been added, because the request sends all
                // devices at once.
                getDeviceInformationByBootloader();
            }
        } else {
            Log.e(TAG, mContext.getResources().getString(R.string.no_accessory_text));
            mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.no_accessory), mContext.getResources().getString(R.string.no_accessory_text)));

        }
    }

    /**
     * Each rejection is both logged and sent to mCallBack, so the caller only needs to stop.
     */
    private boolean deviceDataIsValid(byte[] data) {
        // A record must be exactly 31 bytes. Byte 30 is a status. Values 01 to 05 each map to
        // their own failure message sent to mCallBack, and any other value is accepted. A wrong
        // length is reported to mCallBack as a decoding failure.
        if (data.length == 31) {
            // The status byte is compared through its hex text against two-character strings.
            if (StringUtils.getHexStringFromData(data[30]).equals("01")) {
                Log.e(TAG, mContext.getResources().getString(R.string.no_accessory_text));
                mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.no_accessory), mContext.getResources().getString(R.string.no_accessory_text)));
                return false;

            } else if (StringUtils.getHexStringFromData(data[30]).equals("02")) {
                Log.e(TAG, mContext.getResources().getString(R.string.not_authorized_text));
                mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.not_authorized), mContext.getResources().getString(R.string.not_authorized_text)));
                return false;

            } else if (StringUtils.getHexStringFromData(data[30]).equals("03")) {
                Log.e(TAG, mContext.getResources().getString(R.string.communication_error_text));
                mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.communication_error), mContext.getResources().getString(R.string.communication_error_text)));
                return false;

            } else if (StringUtils.getHexStringFromData(data[30]).equals("04")) {
                Log.e(TAG, mContext.getResources().getString(R.string.cant_park_text));
                mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.cant_park), mContext.getResources().getString(R.string.cant_park_text)));
                return false;

            } else if (StringUtils.getHexStringFromData(data[30]).equals("05")) {
                Log.e(TAG, mContext.getResources().getString(R.string.in_bootloader_text));
                mCallBack.handleFail(new DefaultErrorMessage(mContext.getResources().getString(R.string.in_bootloader), mContext.getResources().getString(R.string.in_bootloader_text)));
                return false;
            }
            return true;

        } else {
            Log.e(TAG, "Error the lenght of the data device is not 31 is : " + data.length);
            mCallBack.handleFail(new DefaultErrorMessage(0, mContext.getResources().getString(R.string.detection_error), mContext.getResources().getString(R.string.device_decoding_failed)));
            return false;
        }
    }
}
