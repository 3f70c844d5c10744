/*
 * Holds the server-side request state shared by request managers and the calls that advance or end
 * a request: cancel, fail, confirm and download. All of them read mRequestId, which a subclass
 * must set first. Cancel, fail and confirm also send mDownloadId, which downloadRequest fills from
 * the server reply. Except for cancelRequest, each call checks the network through the shared
 * NetworkManager and reports through a Callback. errorsFoundInResponse is the common check that
 * turns an "error" key in a JSON reply into a callback failure.
 */
package com.solbevio.android.requestManagers;

import android.content.Context;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericRequestManager {
    /**
     * Used only to resolve string resources for error messages; a subclass assigns it.
     */
    protected Context mActivity = null;
    protected String mRequestId = null;
    /**
     * Set only by downloadRequest and cleared by confirm, cancel and a successful recreation in
     * the subclass.
     */
    protected String mDownloadId;

    /**
     * Both messages are null here; a subclass must assign them or callbacks receive null errors.
     */
    protected DefaultErrorMessage mNoNetworkError = null;
    protected DefaultErrorMessage mJsonError = null;

    /**
     * Has no callback: the result is not reported, and on failure both ids are kept, so a later
     * call still targets the same request.
     */
    public void cancelRequest() {
        if (this.mRequestId == null || this.mRequestId.length() == 0) {
            Log.e("GenericRequestManager", "The Request id is not set, so the app can't send a properly cancel request !");
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("dowloadId", this.mDownloadId);
            NetworkManager.getShared().post("/request/cancel", params, new JsonHttpResponseHandler() {
                // The reply body is not checked; any successful HTTP response clears both ids.
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    GenericRequestManager.this.mRequestId = null;
                    GenericRequestManager.this.mDownloadId = null;
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
    }

    /**
     * Order of checks: network first, then a missing or empty request id, each failing the
     * callback without any post.
     */
    public void failRequest(final Callback callback) {
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else if (this.mRequestId == null || this.mRequestId.length() == 0) {
            Log.e("GenericRequestManager", "Cannot perform fail action if request id doesn't exist !!");
            callback.handleFail(new DefaultErrorMessage(0, mActivity.getString(R.string.error),
                    mActivity.getString(R.string.request_failed)));
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("dowloadId", this.mDownloadId);
            NetworkManager.getShared().post("/request/fail", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!GenericRequestManager.this.errorsFoundInResponse(response, callback)) {
                        callback.handleSuccess();
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The no-argument handleFail is used here, so no error message reaches the
                    // caller.
                    callback.handleFail();
                }
            });
        }
    }

    /**
     * Confirms the current request with its download id; the failure text is the confirm-specific
     * string.
     */
    public void confirmRequest(final Callback callback) {
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else if (this.mRequestId == null || this.mRequestId.length() == 0) {
            Log.e("GenericRequestManager", "Cannot perform confirm action if request id doesn't exist !!");
            callback.handleFail(new DefaultErrorMessage(0, mActivity.getString(R.string.error),
                    mActivity.getString(R.string.failed_confirm)));
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            params.add("dowloadId", this.mDownloadId);
            NetworkManager.getShared().post("/request/confirm", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Cleared before the error check, so even a reply carrying "error" drops the
                    // download id.
                    GenericRequestManager.this.mDownloadId = null;
                    if (!GenericRequestManager.this.errorsFoundInResponse(response, callback)) {
                        callback.handleSuccess();
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.handleFail(new DefaultErrorMessage(GenericRequestManager.this.mActivity.getString(R.string.error), GenericRequestManager.this.mActivity.getString(R.string.failed_confirm)));
                }
            });
        }
    }

    /**
     * There is no request-id check here; a null mRequestId is sent to the server as is.
     */
    public void downloadRequest(final Callback callback) {
        Log.i("GenericRequestManager", "downloadRequest with request id = " + this.mRequestId);
        if (!NetworkManager.getShared().isNetworkAvailable()) {
            callback.handleFail(this.mNoNetworkError);
        } else {
            RequestParams params = new RequestParams();
            params.add("request_id", this.mRequestId);
            NetworkManager.getShared().post("/request/download", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A "status" of "success" in any letter case skips errorsFoundInResponse;
                        // any other status succeeds only when no "error" key is present. A reply
                        // without "status" throws and ends in the download failure message.
                        if (response.getString("status").toLowerCase().equals("success") || !GenericRequestManager.this.errorsFoundInResponse(response, callback)) {
                            // Example: {"status":"SUCCESS","downloadId":"d1"} lowercases to
                            // "success", stores "d1" and passes the whole reply on; without
                            // "downloadId" the catch reports a failed download.
                            GenericRequestManager.this.mDownloadId = response.getString("downloadId");
                            callback.handleSuccess(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("GenericRequestManager", "failed to get downloadId");
                        callback.handleFail(new DefaultErrorMessage(GenericRequestManager.this.mActivity.getString(R.string.error),
                                GenericRequestManager.this.mActivity.getString(R.string.failed_download)));
                    }
                }
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.handleFail(new DefaultErrorMessage(GenericRequestManager.this.mActivity.getString(R.string.error),
                            GenericRequestManager.this.mActivity.getString(R.string.failed_download)));
                }
            });
        }
    }

    /**
     * Returns false, without touching the callback, only when the reply has no "error" key.
     * Otherwise it fails the callback itself and returns true, so callers must not call the
     * callback again.
     */
    protected Boolean errorsFoundInResponse(JSONObject response, Callback callback) {
        if (!response.has("error")) {
            return false;
        }
        String err;
        try {
            err = response.getString("error");
        } catch (JSONException e) {
            // Used as the message text when the "error" value cannot be read as a string.
            err = "Unknown Error";
            if (callback != null) {
                callback.handleFail(mJsonError);
            } else {
                Log.e("GenericRequestManager", "No callback set !");
            }
        }
        if (callback != null) {
            // The server's error text becomes the message body under the localized server-error
            // title.
            callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.server_error), err));
        } else {
            Log.e("GenericRequestManager", "No callback set !");
        }
        return true;
    }
}
