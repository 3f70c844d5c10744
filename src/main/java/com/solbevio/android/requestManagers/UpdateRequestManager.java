/*
 * Runs a module update as a chain of asynchronous POSTs, followed later by an optional
 * configuration chain. updateModule stores the caller's callback in mCallback and posts
 * create-request with type update-module. Its success stores the returned requestId and calls
 * setFirmware, whose success hands firstDownloadRequestHandler to the inherited downloadRequest.
 * configureModule then posts a configure-module request naming the stored mRequestId as
 * flash_request_id, asks for the device features, and downloads with secondDownloadRequestHandler.
 * Every stage reports through the single mCallback field, so a new call on the same instance
 * redirects the reports of any chain still in flight, and configureModule depends on an earlier
 * update having stored mRequestId.
 */
package com.solbevio.android.requestManagers;

import android.app.Activity;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequestManager extends GenericRequestManager {

    /**
     * Callback of the chain started last; every handler below reads it when its response arrives
     * rather than capturing it per call.
     */
    private Callback mCallback = null;

    /**
     * Constructor of the UpdateRequestManager
     * @param activity
     */
    public UpdateRequestManager(Activity activity) {

        mActivity = activity;
        mNoNetworkError = new DefaultErrorMessage(10, mActivity.getString(R.string.network_error), mActivity.getString(R.string.no_internet_connection));
        mJsonError = new DefaultErrorMessage(mActivity.getString(R.string.json_error), mActivity.getString(R.string.json_could_not_be_parsed));
    }

    /**
     * Try to update the module
     * @param pluginKey not used by the request
     * @param serial the serial number of the module
     * @param bootloader the bootloader sent by the starter kit
     * @param callback custom callback delivering the result of the request
     */
    public void updateModule(String pluginKey, String serial, String bootloader, final Callback callback, int index) {
        if (callback != null) {
            // Must be stored before the request is sent, because the anonymous response handlers
            // and both download handlers look the callback up through this field.
            mCallback = callback;
            firstCreateRequest(pluginKey, serial, bootloader, index);
        } else {
            // A null callback starts nothing: no request is sent and only this log line is
            // written.
            Log.e("UpdateRequestManager", "No callBack set !");
        }
    }

    /**
     * Configure the features of the module
     * @param callback custom callback delivering the result of the request
     */
    public void configureModule(final Callback callback) {
        if (callback != null) {
            mCallback = callback;
            // Unlike updateModule, this takes no serial or index, since the configure request is
            // built only from the mRequestId left by the update chain and the user's plugin key.
            secondCreateRequest();
        } else {
            Log.e("UpdateRequestManager", "No callBack set !");
        }
    }

    /**
     * if no internet is available, the callback will receive an NO_NETWORK otherwise it will be a JSON.
     * @param pluginKey not used by the request
     * @param serial the serial number of the module
     * @param bootloader the bootloader sent by the starter kit
     */
    private void firstCreateRequest(String pluginKey, String serial, String bootloader, final int index) {
        // If there is no internet
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallback.handleFail(mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("bootloader", bootloader);
            // The value sent comes from UserManager for the current activity, whatever was passed
            // as pluginKey.
            params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
            params.add("serial", serial);
            params.add("type", "update-module");
            NetworkManager.getShared().post("/request/create-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // If there is not errors
                        if (!errorsFoundInResponse(response, mCallback) && response.has("requestId")) {
                            // Kept in the inherited field because setFirmware checks it and a
                            // later configureModule sends it as flash_request_id.
                            mRequestId = response.getString("requestId");
                            FirebaseLogger.logRequestId(mRequestId, "update-module");
                            // The index passes straight through, so setFirmware reads the same
                            // DeviceManager entry that the caller chose.
                            setFirmware(index);
                        } else if (!response.has("error")) {
                            Log.e("UpdateRequestManager", "Error in the result of the JSON");
                            mCallback.handleFail(mJsonError);
                        }
                    } catch (JSONException e) {
                        Log.e("UpdateRequestManager", "Error in the parsing of the JSON");
                        e.printStackTrace();
                        // A JSONException ends the chain with the same mJsonError as a response
                        // that lacks requestId.
                        mCallback.handleFail(mJsonError);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    Log.e("UpdateRequestManager", "UpdateRequestManager failed the request request/create-request");
                    // A transport or HTTP failure builds a fresh generic create-request error
                    // rather than reusing mJsonError.
                    mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
                }
            });
        }
    }

    /**
     * Set the firmware to the last one.
     */
    private void setFirmware(int index) {
        // Get the latest id
        Device dev = DeviceManager.getShared().getDevices().get(index);
        // The device is looked up when the create-request response arrives, not when updateModule
        // was called, so the DeviceManager list must still hold it at this index.
        String firmwareId = dev.getLatestId();

        // If there is no internet, the callback will receive an NO_NETWORK otherwise it will be a JSON.
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            // The network is checked again because this runs later, from inside the create-request
            // response handler.
            mCallback.handleFail(mNoNetworkError);
        } else {
            // Both ids are required. If the device has no latest id, or no request id was stored,
            // the chain stops here with the create-request error text.
            if (mRequestId != null && firmwareId != null) {
                RequestParams params = new RequestParams();
                params.add("firmware_id", firmwareId);
                params.add("request_id", mRequestId);
                NetworkManager.getShared().post("/request/set-firmware", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // If there is not errors
                            if (!errorsFoundInResponse(response, mCallback) && response.has("result") && response.getString("result").equals("1")) {
                                // The download starts only after the firmware is set, and its
                                // outcome reaches mCallback through firstDownloadRequestHandler.
                                downloadRequest(firstDownloadRequestHandler);
                            } else if (!response.has("error")) {
                                Log.e("UpdateRequestManager", "Error in the result of the JSON");
                                mCallback.handleFail(mJsonError);
                            }
                        } catch (JSONException e) {
                            Log.e("UpdateRequestManager", "Error in the parsing of the JSON");
                            e.printStackTrace();
                            mCallback.handleFail(mJsonError);
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        Log.e("UpdateRequestManager", "UpdateRequestManager failed the request request/create-request");
                        mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));

                    }
                });
            } else {
                Log.e("UpdateRequestManager", "Not enough args for making the resquest, firmwareId = " + firmwareId + " and request_id = " + mRequestId);
                mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
            }
        }
    }

    /**
     * Create an other requestId for configuring the module
     */
    private void secondCreateRequest() {
        // If there is no internet
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallback.handleFail(mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            // mRequestId must still hold the id stored by the update chain here. The success
            // branch below replaces it with the configure request's own id.
            params.add("flash_request_id", mRequestId);
            params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
            params.add("type", "configure-module");
            NetworkManager.getShared().post("/request/create-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // If there is not errors
                        if (!errorsFoundInResponse(response, mCallback) && response.has("requestId")) {
                            mRequestId = response.getString("requestId");
                            FirebaseLogger.logRequestId(mRequestId, "configure-module");
                            // The new configure-module id drives the feature query, and through it
                            // the second download.
                            getDeviceFeatures(mRequestId);
                        } else if (!response.has("error")) {
                            Log.e("UpdateRequestManager", "Error in the result of the JSON");
                            mCallback.handleFail(mJsonError);
                        }
                    } catch (JSONException e) {
                        Log.e("UpdateRequestManager", "Error in the parsing of the JSON");
                        e.printStackTrace();
                        mCallback.handleFail(mJsonError);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    Log.e("UpdateRequestManager", "UpdateRequestManager failed the request request/create-request");
                    mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));

                }
            });
        }
    }

    /**
     * Ask for the device features, then download the configuration if they are supported.
     */
    private void getDeviceFeatures(String requestId) {
        // If there is no internet
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            mCallback.handleFail(mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", requestId);
            NetworkManager.getShared().post("/flash/get-device-features", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Unlike the other stages, this response is not passed to
                        // errorsFoundInResponse. The mere presence of a features key decides
                        // success, whatever its value.
                        if (response.has("features")) {
                            downloadRequest(secondDownloadRequestHandler);
                        } else if (response.has("error") && response.getString("error").equals("This firmware does not support feature selection")) {
                            Log.w("UpdateRequestManager", "This firmware doesn't support configure module !");
                            mCallback.handleSuccess("NO_CONFIGURE");
                        } else {
                            Log.e("UpdateRequestManager", "Error in the result of the JSON");
                            mCallback.handleFail(mJsonError);
                        }
                    } catch (JSONException e) {
                        Log.e("UpdateRequestManager", "Error in the result of the JSON");
                        mCallback.handleFail(mJsonError);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    Log.e("UpdateRequestManager", "UpdateRequestManager failed the request request/create-request");
                    mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));

                }
            });
        }
    }


    /**
     * Adapts downloadRequest's reports to mCallback for the update chain. Any failure, whatever
     * its arguments, becomes the failed_download message.
     */
    private Callback firstDownloadRequestHandler = new Callback() {
        @Override
        public void handleFail(Object ...o) {
            mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_download)));
        }

        @Override
        public void handleSuccess(Object ...o) {
            // Success is forwarded only as exactly one JSONObject. Any other payload, such as no
            // arguments or a String, is only logged, and mCallback receives nothing at all.
            if (o.length == 1 && o[0] instanceof JSONObject){
                // Send it to to the calling activity
                mCallback.handleSuccess((JSONObject)o[0]);
            } else {
                Log.e("UpdateRequestManager", "wrong arg passed in the callback !");
            }
        }
    };

    /**
     * Same forwarding rules as firstDownloadRequestHandler, used by the configuration chain after
     * get-device-features reports features.
     */
    private Callback secondDownloadRequestHandler = new Callback() {
        @Override
        public void handleFail(Object ...o) {
            mCallback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_download)));
        }

        @Override
        public void handleSuccess(Object ...o) {
            if (o.length == 1 && o[0] instanceof JSONObject) {
                // Send it to to the calling activity
                mCallback.handleSuccess((JSONObject)o[0]);
            } else {
                Log.e("UpdateRequestManager", "wrong arg passed in the callback !");
            }
        }
    };

}
