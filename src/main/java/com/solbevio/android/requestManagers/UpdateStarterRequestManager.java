/*
 * Starts a starter-kit flash request. After a network check, it posts create-request with type
 * flash-starter, describing the device at the given index by its latest firmware id, manufacturer
 * id and product id, plus the user's plugin key. On success, the returned requestId is stored in
 * the inherited mRequestId and logged. The caller's own callback is then handed to the inherited
 * downloadRequest, so whatever the download reports goes straight to the caller, with no adapter
 * in between.
 */
package com.solbevio.android.requestManagers;

import android.app.Activity;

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

public class UpdateStarterRequestManager extends GenericRequestManager {

    /**
     * Fetched once when the instance is built, and used by every call on this instance.
     */
    private NetworkManager mNetworkManager = NetworkManager.getShared();

    public UpdateStarterRequestManager(Activity activity) {
        mActivity = activity;
        mNoNetworkError = new DefaultErrorMessage(10, mActivity.getString(R.string.network_error), mActivity.getString(R.string.no_internet_connection));
        mJsonError = new DefaultErrorMessage(mActivity.getString(R.string.json_error), mActivity.getString(R.string.json_could_not_be_parsed));
    }

    public void createRequestUpdateStarter(int deviceIndex, final Callback callBacks) {
        if (!mNetworkManager.isNetworkAvailable()) {
            // No request is sent; the callback receives the shared no-network error.
            callBacks.handleFail(mNoNetworkError);
        } else {
            // deviceIndex must be a valid position in DeviceManager's device list.
            Device device = DeviceManager.getShared().getDevices().get(deviceIndex);
            RequestParams params = new RequestParams();
            params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
            params.add("rsuFirmware", device.getLatestId());
            params.add("rsuManufacturer", device.getManufacturerId());
            params.add("rsuProduct", device.getProductId());
            params.add("type", "flash-starter");
            mNetworkManager.post("/request/create-request", params, new JsonHttpResponseHandler() {

                /**
                 * We have a response.
                 */
                public void onSuccess(int responseNumber, Header[] headers, JSONObject responseObject) {
                    // Do we have an handled errors
                    if (!errorsFoundInResponse(responseObject, callBacks)) {
                        // When errorsFoundInResponse reports an error, nothing further happens
                        // here, since it was given callBacks to report with.
                        String requestId;
                        try {
                            requestId =responseObject.getString("requestId");
                        } catch (JSONException e) {
                            // A missing or unreadable requestId ends the flow with mJsonError,
                            // returning before mRequestId is touched or the download starts.
                            callBacks.handleFail(mJsonError);
                            requestId = "";
                            return;
                        }
                        mRequestId = requestId;
                        FirebaseLogger.logRequestId(mRequestId, "flash-starter");
                        downloadRequest(callBacks);
                    }
                }

                @Override
                public void onFailure(int responseNumber, Header[] headers, Throwable t, JSONObject responseObject) {
                    // Any transport or HTTP failure gets the generic create-request error,
                    // whatever the response held.
                    callBacks.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.failed_create_request)));
                }
            });
        }

    }
}
