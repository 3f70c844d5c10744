/*
 * Drives one firmware-flashing session against the server, step by step, on top of the base
 * request manager. A create call obtains a request id, which is stored in the inherited mRequestId
 * and sent with every later call. The flow then narrows the choice through vehicle, protocol,
 * firmware family and firmware lookups and setters. The vehicle lookups must run in order (makes,
 * years, models, vehicles) because each one reuses the make and year ids saved by the one before.
 * Every call checks the network first and reports through the caller's Callback, either a failure
 * or a success with or without the JSON reply.
 */
package com.solbevio.android.requestManagers;

import android.app.Activity;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of GenericRequestManager; the inherited confirm, fail, cancel and download calls act on
 * the request id this class obtains.
 */
public class FlashByRequestManager extends GenericRequestManager {
    // toString() gives the request type value sent to the server
    public enum FLASH_TYPE {
        FlashByVehicle { public String toString() { return "flash-module-by-vehicle"; } },
        FlashByFirmware { public String toString() { return "flash-module-by-firmware"; } },
        FlashByUserFirmware { public String toString() { return "flash-module-by-user-firmware"; } },
        FlashByFirmwareSlave { public String toString() { return "flash-module-by-firmware-slave"; } }
    }

    /**
     * Saved by getVehicleYears and sent again by getVehicleModels and getVehicles, so those must
     * not run before a make is chosen; the default 0 is sent otherwise.
     */
    private int mSelectedMakeId;
    /**
     * Saved by getVehicleModels and sent again by getVehicles.
     */
    private int mSelectedYearId;

    /**
     * Shared client used for every post and get in this class; its isNetworkAvailable check gates
     * each call.
     */
    private NetworkManager networkManager = NetworkManager.getShared();

    /**
     * Set by the two create calls and reused when logging the id of a request recreated by
     * reinitializeRequest.
     */
    private FLASH_TYPE currentFlashType;

    /**
     * The activity supplies the localized error strings, so it must be able to resolve resources
     * for the lifetime of pending requests.
     */
    public FlashByRequestManager(Activity activity) {
        this.mActivity = activity;

        // These two messages fill the inherited fields that the base class and
        // errorsFoundInResponse hand to callbacks.
        this.mNoNetworkError = new DefaultErrorMessage(10, mActivity.getString(R.string.network_error),
                mActivity.getString(R.string.no_internet_connection));
        this.mJsonError = new DefaultErrorMessage(mActivity.getString(R.string.json_error),
                mActivity.getString(R.string.json_could_not_be_parsed));
    }

    /**
     * Stays null until a create call succeeds; it is replaced by reinitializeRequest and cleared
     * by a successful cancelRequest.
     */
    public String getRequestId () {
        return mRequestId;
    }

    /**
     * Starts a new server request; on success the Callback receives the full JSON reply and
     * mRequestId holds the new id.
     */
    public void createRequest(String pluginKey, String serial, String bootloader, FLASH_TYPE type, Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(mNoNetworkError);
        } else {
            // Stored before the post because the response handler and later reinitialization read
            // this field rather than the argument.
            this.currentFlashType = type;
            RequestParams params = new RequestParams();
            params.add("bootloader", bootloader);
            // The plugin key sent is the one held by UserManager for this activity.
            params.add("plugin_key", UserManager.getShared(this.mActivity).getPluginKey());
            params.add("serial", serial);
            params.add("type", currentFlashType.toString());
            this.networkManager.post("/request/create-request", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A reply without "requestId" throws here and jumps to the catch, so
                        // nothing is logged and mRequestId keeps its old value.
                        FlashByRequestManager.this.mRequestId = response.getString("requestId");
                        FirebaseLogger.logRequestId(FlashByRequestManager.this.mRequestId, currentFlashType.toString());
                    } catch (JSONException e) {
                        // If the reply carries an "error" key, errorsFoundInResponse has already
                        // failed the callback with the server message; otherwise the missing id is
                        // reported as a JSON error.
                        if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                            callback.handleFail(FlashByRequestManager.this.mJsonError);
                        }
                        return;
                    }

                    // A reply may hold both a requestId and an "error"; in that case mRequestId is
                    // already updated but the callback gets a failure, not success.
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        callback.handleSuccess(response);
                    }
                }

                // Any HTTP or parse failure is reported with the generic create-request failure
                // text, without the server's error body.
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "Failed create request");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error),
                            FlashByRequestManager.this.mActivity.getString(R.string.failed_create_request)));
                }
            });
        }
    }

    /**
     * Same flow as createRequest, with the extra master_request_id parameter; the new id replaces
     * mRequestId just as in createRequest.
     */
    public void createRequestSlave(String pluginKey, String serial, String bootloader, FLASH_TYPE type, String masterRequestId, Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(mNoNetworkError);
        } else {
            this.currentFlashType = type;

            RequestParams params = new RequestParams();
            params.add("bootloader", bootloader);
            params.add("plugin_key", UserManager.getShared(this.mActivity).getPluginKey());
            params.add("serial", serial);
            params.add("master_request_id", masterRequestId);
            params.add("type", currentFlashType.toString());
            this.networkManager.post("/request/create-request", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        FlashByRequestManager.this.mRequestId = response.getString("requestId");
                        FirebaseLogger.logRequestId(FlashByRequestManager.this.mRequestId, currentFlashType.toString());
                    } catch (JSONException e) {
                        if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                            callback.handleFail(FlashByRequestManager.this.mJsonError);
                        }
                        return;
                    }

                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        callback.handleSuccess(response);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "Failed create request");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error),
                            FlashByRequestManager.this.mActivity.getString(R.string.failed_create_request)));
                }
            });
        }
    }
    /**
     * Sends the VIN for the current request through getCall, so success delivers the server's JSON
     * reply.
     */
    public void setVehicleVin(String vin, Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        params.add("vin", vin);
        getCall("/request/set-vehicle-vin", params, callback);
    }

    /**
     * First step of the vehicle lookup; needs only the request id.
     */
    public void getVehiclesMakes(Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        getCall("/flash/get-vehicle-makes",params, callback);
    }

    /**
     * Example: choosing make 7 stores 7, sends vehicle_make_id=7, and later model and vehicle
     * lookups keep sending 7 until this is called again.
     */
    public void getVehicleYears(int selectedMakeId, Callback callback) {
        this.mSelectedMakeId = selectedMakeId;

        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        params.add("vehicle_make_id", "" + this.mSelectedMakeId);

        getCall("/flash/get-vehicle-years", params, callback);
    }

    /**
     * Uses the make saved by getVehicleYears together with this year, and saves the year for
     * getVehicles.
     */
    public void getVehicleModels(int selectedYearId, Callback callback) {
        this.mSelectedYearId = selectedYearId;

        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        params.add("vehicle_make_id", "" + this.mSelectedMakeId);
        params.add("vehicle_year_id", "" + this.mSelectedYearId);

        getCall("/flash/get-vehicle-models", params, callback);
    }

    /**
     * The model id is not stored; only make and year are carried over from earlier calls.
     */
    public void getVehicles(int selectedModelid, Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        params.add("vehicle_make_id", "" + this.mSelectedMakeId);
        params.add("vehicle_year_id", "" + this.mSelectedYearId);
        params.add("vehicle_model_id", "" + selectedModelid);
        getCall("/flash/get-vehicles", params, callback);
    }

    /**
     * Goes through postCall, so on success the Callback is invoked without the reply body.
     */
    public void setVehicle(int vehicleId, Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        params.add("vehicle_id", "" + vehicleId);
        postCall("/request/set-vehicle", params, callback);
    }

    /**
     * Lookup of firmwares for the current request; the JSON reply is handed to the callback
     * unchanged.
     */
    public void getUserFirmwares(Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        getCall("/flash/get-user-firmwares", params, callback);
    }

    /**
     * Lists protocols for the current request; the reply is passed on through getCall.
     */
    public void getProtocols(Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        getCall("/flash/get-protocols", params, callback);
    }

    /**
     * Also reached from setProtocol when the caller asks for the families right after setting a
     * protocol.
     */
    public void getFirmwareFamilies(Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        getCall("/flash/get-firmware-families", params, callback);
    }

    /**
     * Private: only reached from setFirmwareFamily, which chains it after a family is set.
     */
    private void getFirmwares(Callback callback) {
        RequestParams params = new RequestParams();
        params.add("request_id", this.mRequestId);
        getCall("/flash/get-firmwares", params, callback);
    }

    /**
     * Unlike postCall, this success path passes the server's JSON reply to the callback.
     */
    public void setFirmware(int selectedFirmwareId, Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("firmware_id", "" + selectedFirmwareId);
            this.networkManager.post("/request/set-firmware", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        Log.i("FlashByRequestManager", "calling callback success for /request/set-firmware request");
                        callback.handleSuccess(response);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed request/set-vehicle");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error),
                            FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * Shared GET helper: fails fast without network, otherwise passes the JSON reply to
     * handleSuccess unless it carries an "error" key, in which case errorsFoundInResponse has
     * already failed the callback.
     */
    private void getCall(String path, RequestParams params, Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            this.networkManager.get(path, params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        Log.i("FlashByRequestManager", "calling callback success for " + path + " request");
                        callback.handleSuccess(response);
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed " + path);
                    // HTTP failures all map to the same generic "request failed" message; status
                    // code and error body are dropped.
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error), FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * Shared POST helper for setters whose reply body the caller does not need; success calls the
     * no-argument handleSuccess.
     */
    private void postCall(String path, RequestParams params, Callback callback) {

        if (!networkManager.isNetworkAvailable()) {
            callback.handleFail(mNoNetworkError);
        } else {
            networkManager.post(path, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!errorsFoundInResponse(response, callback)) {
                        Log.i("FlashByRequestManager", "calling callback success for " + path +" request");
                        callback.handleSuccess();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed request/set-vehicle");
                    callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error),
                            mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * When the flag is true, success does not reach the caller directly; the same callback is
     * passed to getFirmwareFamilies and receives that lookup's reply or failure instead.
     */
    public void setProtocol(int selectedProtocolId, Callback callback, boolean needGetFirmwareFamiliesRequest) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("protocol_id", "" + selectedProtocolId);
            this.networkManager.post("/request/set-protocol", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        // Example: setProtocol(3, cb, true) posts protocol_id=3, then GETs the
                        // firmware families, so cb gets the families JSON rather than an empty
                        // success.
                        if (needGetFirmwareFamiliesRequest) {
                            FlashByRequestManager.this.getFirmwareFamilies(callback);
                        } else {
                            callback.handleSuccess();
                        }
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed request/set-protocol");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error),
                            FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * Mirrors setProtocol: with the flag set, the callback receives the result of getFirmwares
     * instead of an empty success.
     */
    public void setFirmwareFamily(int selectedFirmwareFamilyId, Callback callback, boolean needGetFirmwareRequest) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("firmware_family_id", "" + selectedFirmwareFamilyId);
            this.networkManager.post("/request/set-firmware-family", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        if (needGetFirmwareRequest) {
                            FlashByRequestManager.this.getFirmwares(callback);
                        } else {
                            callback.handleSuccess();
                        }
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed request/set-firmware-family");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error),
                            FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * Cancels the current request and, once the cancel post succeeds, creates a replacement from
     * it, passing initializeIdentifier as the "key" parameter.
     */
    public void reinitializeRequest(final String initializeIdentifier, final Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            // mDownloadId may still be null here if no download was started; it is sent as is.
            params.add("dowloadId", this.mDownloadId);
            this.networkManager.post("/request/cancel", params, new JsonHttpResponseHandler() {
                // The cancel reply is not checked for an "error" key; any successful HTTP response
                // moves on to recreation.
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    FlashByRequestManager.this.createRequestFromOldRequest(FlashByRequestManager.this.mRequestId, initializeIdentifier, callback);
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed reinitializeRequest - cancel request");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error), FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }

    /**
     * The old id is passed explicitly because mRequestId is overwritten inside this handler once
     * the new id arrives.
     */
    private void createRequestFromOldRequest(String oldRequestId, String key, final Callback callback) {
        if (!this.networkManager.isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", oldRequestId);
            params.add("key", key);
            this.networkManager.post("/request/create-request", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Unlike createRequest, the error check runs before the id is read, so an
                    // error reply leaves mRequestId untouched.
                    if (!FlashByRequestManager.this.errorsFoundInResponse(response, callback)) {
                        try {
                            FlashByRequestManager.this.mRequestId = response.getString("requestId");
                            FirebaseLogger.logRequestId(FlashByRequestManager.this.mRequestId, currentFlashType.toString());
                            // The new request has no download yet, so the old download id is
                            // dropped to keep later cancel, fail and confirm calls from sending
                            // it.
                            FlashByRequestManager.this.mDownloadId = null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.handleFail(FlashByRequestManager.this.mJsonError);
                            return;
                        }
                        // Reached only after the new id is stored; the caller gets an empty
                        // success, not the reply.
                        callback.handleSuccess();
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("FlashByRequestManager", "RequestManager failed reinitializeRequest - create request");
                    callback.handleFail(new DefaultErrorMessage(FlashByRequestManager.this.mActivity.getString(R.string.error), FlashByRequestManager.this.mActivity.getString(R.string.request_failed)));
                }
            });
        }
    }
}
