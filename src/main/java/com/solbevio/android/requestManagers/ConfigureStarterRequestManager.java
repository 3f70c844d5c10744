/*
 * Runs the "configure-starter" flow for a device chosen by its index in DeviceManager's device
 * list. It creates a request from the device's firmware, manufacturer and product ids, fetches the
 * EEPROM page addresses that hold the starter features, and takes those pages from the starter
 * EEPROM data already held by DeviceManager. It then sends them as hex to /starter/get-features,
 * whose JSON becomes the success result. setConfigurations later refreshes the device serials and,
 * on the main thread, posts the feature updates for the stored mRequestId before moving on to
 * downloadRequest. The steps share mCallBacks, mRequestId, the page name and page data lists and
 * the pending feature map, so starting a second flow on the same instance replaces the first
 * flow's callback.
 */
package com.solbevio.android.requestManagers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureStarterRequestManager extends GenericRequestManager {

    /**
     * Only used to reach the main looper in refreshSerialsCallback; the constructor also stores
     * the same Context as mActivity.
     */
    private Context mContext = null;
    /**
     * Set by each public entry point; all later asynchronous steps report through this field
     * rather than a passed-in argument.
     */
    private Callback mCallBacks = null;
    /**
     * Holds the requested updates between setConfigurations and the main-thread runnable that
     * sends them.
     */
    private HashMap<String, String> mFeaturesModified = null;
    /**
     * Kept parallel to mEepromNamePages: entry i holds the hex data of the page whose name is
     * entry i there.
     */
    private ArrayList<String> mEepromPages = new ArrayList<>();
    private ArrayList<String> mEepromNamePages = new ArrayList<>();

    public ConfigureStarterRequestManager(Context activity) {
        this.mContext = activity;
        this.mActivity = activity;
    }

    public void createRequestConfigureStarter(int serialIdx, final Callback callback) {

        mCallBacks = callback;
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallBacks.handleFail(mNoNetworkError);
            return;
        }

        // serialIdx must be non-negative; an index at or beyond the list size leaves
        // deviceSelected null and falls into the failure branch below.
        Device deviceSelected = null;
        //check if the serial index is valide

        if (serialIdx < DeviceManager.getShared().getDevices().size())
            deviceSelected = DeviceManager.getShared().getDevices().get(serialIdx);

        // All three device ids are required parameters of the create request, so a missing one
        // fails locally without contacting the server.
        if (deviceSelected == null
                || deviceSelected.getFirmwareId() == null
                || deviceSelected.getManufacturerId() == null
                || deviceSelected.getProductId() == null) {

            Log.e("ConfigureStarterRequestManager", "There is not enough args for making the request !");
            callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.starter_not_enough_arguments)));

        } else {
            RequestParams params = new RequestParams();
            params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
            params.add("rsuFirmware", deviceSelected.getFirmwareId());
            params.add("rsuManufacturer", deviceSelected.getManufacturerId());
            params.add("rsuProduct", deviceSelected.getProductId());
            params.add("type", "configure-starter");
            NetworkManager.getShared().post("/request/create-request", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statuCode, Header[] headers, JSONObject obj) {
                    // The id goes into mRequestId because getFeatures and setConfigurationsRequest
                    // read it from there later, not from this local variable.
                    if (!errorsFoundInResponse(obj, mCallBacks)) {
                        String requestId = "";
                        try {
                            requestId = obj.getString("requestId");
                        } catch (JSONException e) {
                            mCallBacks.handleFail(mJsonError);
                            return;
                        }
                        mRequestId = requestId;
                        FirebaseLogger.logRequestId(mRequestId, "configure-starter");
                        getFeatureAddresses(mCallBacks, requestId);
                    }
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {

                    Log.e("ConfigureStarterRequestManager", "failed create request");
                    mCallBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
                }
            });
        }
    }


    // request the eeprom page addresses that hold the starter features
    private void getFeatureAddresses(Callback callback, String requestId) {
        this.mCallBacks = callback;
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallBacks.handleFail(mNoNetworkError);
            return;
        }
        RequestParams params = new RequestParams();
        params.add("request_id", requestId);
        NetworkManager.getShared().get("/starter/get-feature-addresses", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject json) {
                
               
                // The flow continues only when the reply passes the error check and carries
                // "addresses". Otherwise a reply lacking an "error" key gets the generic failure
                // here, and one that has it gets no further call from this branch.
                if (!errorsFoundInResponse(json, mCallBacks) && json.has("addresses")) {
                    // get all the pages names .
                    mEepromNamePages = getPagesNameWithJSONObject(json, "addresses");
                    // read starter eeprom .
                    getFeatureAddressesRequestSuccess();
                } else if (!json.has("error")) {
                    callBackFailCall(mCallBacks, mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request));
                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {

                Log.e("ConfigureStarterRequestManager", "failed create request");
                mCallBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
            }
        });
    }
    
    // get all the features from the server
    private void getFeatures() {
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallBacks.handleFail(mNoNetworkError);
            return;
        }
        RequestParams params = new RequestParams();

        StringBuffer sb = new StringBuffer();
        // Builds pairs "0x<name>:<page hex>" joined by commas, for example names ["08","0A"]
        // giving "0x08:<hex of page 08>,0x0A:<hex of page 0A>"; Math.max keeps an empty name list
        // at "" instead of a negative substring end.
        String pref = "0x";
        for (int idx = 0; idx < mEepromNamePages.size(); idx++) {
            sb.append(pref + mEepromNamePages.get(idx).toString() + ":" + mEepromPages.get(idx) + ",");
        }
        String res = sb.toString();
        String eeprom = res.substring(0, Math.max(res.length() - 1, 0));
        params.add("eeprom", eeprom);
        params.add("request_id", mRequestId);
        NetworkManager.getShared().get("/starter/get-features", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject json) {
                if (!errorsFoundInResponse(json, mCallBacks)) {
                    mCallBacks.handleSuccess(json);
                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
                Log.e("ConfigureStarterRequestManager", "failed create request");
                mCallBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
            }
        });
    }

    // split the string under the given key into two-character page names
    private ArrayList<String> getPagesNameWithJSONObject(JSONObject json, String key) {
        // Cuts the value into two-character pieces, so "080A1" gives ["08","0A"] and an odd
        // trailing character is dropped; a missing key is only logged and yields an empty list.
        ArrayList<String> sresult = new ArrayList<>();
        try {
            String result = json.getString(key);
            int i = 0;
            while (i < (result.length() - 1)) {
                sresult.add(result.substring(i, i + 2));
                i = i + 2;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sresult;
    }

    // call a refresh to the list of devices and set the modified features.
    public void setConfigurations(HashMap<String, String> features, Callback callback) {
        // Only stores the features and callback; the upload itself happens after the serial
        // refresh succeeds, inside refreshSerialsCallback.
        this.mFeaturesModified = features;
        this.mCallBacks = callback;
        DeviceManager.getShared().refreshDeviceSerials(refreshSerialsCallback);
    }

    // callback for the refresh serials
    private Callback refreshSerialsCallback = new Callback() {
        @Override
        public void handleSuccess(Object... responseText) {
            Log.i("ConfigureStarterRequestManager", "refreshSerialsCallback call success");
            if (mContext != null) {
                // Runs setConfigurationsRequest on the main looper of mContext rather than on the
                // thread that delivered the refresh result.
                Handler mainHandler = new Handler(mContext.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ConfigureStarterRequestManager.this.setConfigurationsRequest(mFeaturesModified);
                    }
                };
                mainHandler.post(myRunnable);
            } else {
                Log.e("ConfigureStarterRequestManager", "mActivity = null !");
            }
        }

        @Override
        public void handleFail(Object... responseText) {
            // Only a single DefaultErrorMessage argument is forwarded to mCallBacks; any other
            // shape is just logged and the caller gets no result.
            if (responseText.length == 1 && responseText[0] instanceof DefaultErrorMessage) {
                callBackFailCall(mCallBacks, (DefaultErrorMessage) responseText[0]);
            } else {
                Log.e("ConfigureStarterRequestManager", "wrong argument in the callback");
            }
        }
    };

    // send the list of features that need to be updated.
    private void setConfigurationsRequest(HashMap<String, String> features) {
        Log.i("ConfigureStarterRequestManager", "setConfigurationsRequest");
        // Unlike ConfigurationsRequestManager, an empty feature map here is reported as a failure
        // instead of going on to the download.
        if (features == null || features.size() == 0) {
            mCallBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), "error in the selected features"));
            return;
        } else {
            if (!NetworkManager.getShared().isNetworkAvailable()) {
                mCallBacks.handleFail(mNoNetworkError);
                return;
            }

            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : features.entrySet()) {
                sb.append(entry.getKey() + ":" + entry.getValue() + ",");
            }
            String res = sb.toString();
            // Same key:value joining with the trailing comma removed; the map was checked
            // non-empty above, so the length is at least one.
            String updates = res.substring(0, res.length() - 1);

            RequestParams params = new RequestParams();
            params.add("request_id", mRequestId);
            params.add("updates", updates);
            NetworkManager.getShared().post("/request/set-starter-config-request", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statuCode, Header[] headers, JSONObject json) {
                    // A null mCallBacks is only logged; a non-null one goes on to downloadRequest
                    // after a clean reply.
                    if (mCallBacks != null && !errorsFoundInResponse(json, mCallBacks)) {
                        downloadRequest(mCallBacks);
                    } else if (mCallBacks == null) {
                        Log.e("ConfigureStarterRequestManager", "The callback for the request set-starter-config-request is null !");
                    }
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
                    Log.e("ConfigureStarterRequestManager", "failed the request request/set-device-config-request");
                    mCallBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * Wraps the title and description in a DefaultErrorMessage so both overloads share the
     * null-callback check.
     */
    private void callBackFailCall(Callback callback, final String title, final String description) {
        callBackFailCall(callback, new DefaultErrorMessage(title, description));
    }

    private void callBackFailCall(Callback callback, DefaultErrorMessage errorMessage) {
        if (callback != null) {
            callback.handleFail(errorMessage);
        } else {
            Log.e("ConfigureStarterRequestManager", "No callback set !");
        }
    }

    private void getFeatureAddressesRequestSuccess() {
        Log.i("ConfigureStarterRequestManager", "readEepromRequest ON SUCCESS");
        // Uses starter EEPROM data that DeviceManager already holds; this method does not read the
        // device itself.
        byte[][] dataEeprom = DeviceManager.getShared().getReadStarterEeprom();

        if (dataEeprom == null || dataEeprom.length == 0) {
            Log.e("ConfigureStarterRequestManager", "failed to read eeprom data result");
            callBackFailCall(mCallBacks, mActivity.getString(R.string.error), mActivity.getString(R.string.fail_to_read_eeprom));
            return;
        }
        // Cleared so a repeated run does not append to old data and shift its alignment with
        // mEepromNamePages.
        mEepromPages.clear();
        for (int idx = 0; idx < mEepromNamePages.size(); idx++) {
            // convert the hex page name to its page index
            byte[] bytes = StringUtils.getDataFromHexString(mEepromNamePages.get(idx));

            // Masking keeps page bytes above 0x7F positive, so 0x80 indexes row 128 instead of
            // -128; for example 0x0A selects row 10 of dataEeprom.
            int pageIdx = bytes[0] & 0xff;

            mEepromPages.add(StringUtils.getHexStringFromData(dataEeprom[pageIdx]));

        }
        // Runs only after every named page has its data, since getFeatures pairs the two lists by
        // index.
        getFeatures();
    }

}
