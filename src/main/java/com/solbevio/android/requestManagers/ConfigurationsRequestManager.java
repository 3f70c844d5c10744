/*
 * Starts a server-side "configure-module" request for a device, fetches that request's device
 * features, and can later send feature updates for it. Each of the three createRequest variants
 * posts to /request/create-request, stores the returned requestId in the shared mRequestId, and
 * then calls getDeviceFeatures, whose JSON reply is the callback's success result.
 * setConfigurations reuses that same mRequestId to post the updates and then hands off to
 * downloadRequest, so it depends on a createRequest having completed first. Each network step
 * checks connectivity before sending, and every failure is reported through the caller's Callback.
 */
package com.solbevio.android.requestManagers;

import android.app.Activity;
import android.util.Log;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationsRequestManager extends GenericRequestManager {

	/**
	 * Builds the two shared error messages once from string resources; only the no-network message
	 * is built with the extra leading numeric argument.
	 */
	public ConfigurationsRequestManager(Activity activity) {
		this.mActivity = activity;
		this.mNoNetworkError = new DefaultErrorMessage(10, this.mActivity.getString(R.string.network_error), this.mActivity.getString(R.string.no_internet_connection));
		this.mJsonError = new DefaultErrorMessage(this.mActivity.getString(R.string.json_error), this.mActivity.getString(R.string.json_could_not_be_parsed));
	}

	public void createRequest(String serialNumber, String bootloaderVersion, String pages, final Callback callback) {
		
		// Without a network the callback gets mNoNetworkError at once and nothing is sent, so
		// callers must not expect a later network callback in that case.
		if(!NetworkManager.getShared().isNetworkAvailable()){
			callback.handleFail(mNoNetworkError);
			return;
		}
        RequestParams params = new RequestParams();
        params.add("bootloader", bootloaderVersion);
        params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
        params.add("serial", serialNumber);
        params.add("type", "configure-module");
        // The whole pages string is sent as given under the single fixed key eeprom-pages[08],
        // while the Map overload builds one key per page.
        params.add("eeprom-pages[08]", pages);
        NetworkManager.getShared().post("/request/create-request", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject obj){
                try {
                    // requestId is read only when errorsFoundInResponse reports nothing; a reply
                    // with no requestId key throws JSONException and is turned into mJsonError.
                    if(!errorsFoundInResponse(obj, callback)){
                        mRequestId = obj.getString("requestId");
                        
                        FirebaseLogger.logRequestId(mRequestId, "configure-module");
                        // Chains straight into getDeviceFeatures, which reads the mRequestId just
                        // stored, so the caller's handleSuccess fires only after this second call
                        // returns.
                        getDeviceFeatures(callback);
                    }
                } catch (JSONException e) {
                    callback.handleFail(mJsonError);
                }
            }
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
               Log.e("ConfigurationsRequestManager","failed the request request/create-request");
                // The status code and response body are ignored; every HTTP failure maps to the
                // same generic request_failed message.
                callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));               
            }
        });
    }
	
	public void createRequest(String serialNumber, String bootloaderVersion, Map<Byte ,byte[]> pages, final Callback callback) {
		
		if(!NetworkManager.getShared().isNetworkAvailable()){
			callback.handleFail(mNoNetworkError);
			return;
		}
        RequestParams params = new RequestParams();
        params.add("bootloader", bootloaderVersion);
        params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
        params.add("serial", serialNumber);
        params.add("type", "configure-module");
        // Each map entry becomes one parameter, with both the page key byte and its data passed
        // through StringUtils.getHexStringFromData; an empty map sends no page parameters at all.
        for (Byte byt : pages.keySet()){
        	params.add("eeprom-pages["+StringUtils.getHexStringFromData(byt)+"]", StringUtils.getHexStringFromData(pages.get(byt)));
		}
        NetworkManager.getShared().post("/request/create-request", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject obj){
                try {
                    if(!errorsFoundInResponse(obj, callback)){
                        mRequestId = obj.getString("requestId");
                        
                        
                        FirebaseLogger.logRequestId(mRequestId, "configure-module");
                        getDeviceFeatures(callback);
                    }
                } catch (JSONException e) {
                    callback.handleFail(mJsonError);
                }
            }
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
               Log.e("ConfigurationsRequestManager","failed the request request/create-request");
                callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));               
            }
        });
    }

	/**
	 * Starts the request from an existing flash request id instead of serial and bootloader, and
	 * passes NMNotifyError.YES to the network layer.
	 */
	public void createRequest(String flashRequestId, final Callback callback) {
		
		if(!NetworkManager.getShared().isNetworkAvailable()){
			callback.handleFail(mNoNetworkError);
			return;
		}
        RequestParams params = new RequestParams();
        params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
        params.add("flash_request_id", flashRequestId);
        params.add("type", "configure-module");
        NetworkManager.getShared().post("/request/create-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject obj){
                try {
                    // Here requestId is read and logged before the error check, so an error reply
                    // without requestId lands in the catch, where mJsonError is sent only if
                    // errorsFoundInResponse did not already flag the reply.
                    mRequestId = obj.getString("requestId");
                    
                    FirebaseLogger.logRequestId(mRequestId, "configure-module");
                    if(!errorsFoundInResponse(obj, callback)){
                        getDeviceFeatures(callback);
                    }
                } catch (JSONException e) {
                	e.printStackTrace();
                    if(!errorsFoundInResponse(obj, callback)){
                        callback.handleFail(mJsonError);
                    }
                } 
            }
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
               Log.e("ConfigurationsRequestManager","failed the request create request");
                callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));               
            }
        });
    }

	/**
	 * Second step of every createRequest; it must run after mRequestId is set and passes the raw
	 * features JSON unchanged to callback.handleSuccess.
	 */
	private void getDeviceFeatures(final Callback callback){
		if(!NetworkManager.getShared().isNetworkAvailable()){
			callback.handleFail(mNoNetworkError);
			return;
		}
		RequestParams params = new RequestParams();
		params.add("request_id", mRequestId);
		NetworkManager.getShared().get("/flash/get-device-features", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject json){
                if(!errorsFoundInResponse(json, callback)){
                	callback.handleSuccess(json);
                }
            }
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
               Log.e("ConfigurationsRequestManager","failed the request flash/get-device-features");
                callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));               
            }
        });
	}

	/**
	 * A null or empty feature map skips the update call and goes straight to downloadRequest, even
	 * without a network check here.
	 */
	public void setConfigurations(HashMap<String, String> features, final Callback callback) {
		if (features == null || features.size() == 0) {
			downloadRequest(callback);
			return;
		}
		if(!NetworkManager.getShared().isNetworkAvailable()){
			callback.handleFail(mNoNetworkError);
			return;
		}
		
		// Joins entries as key:value pairs separated by commas, then drops the trailing comma; for
		// example {a=1, b=2} gives "a:1,b:2," and then "a:1,b:2", in HashMap iteration order, and
		// the map is known non-empty so the substring cannot go negative.
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : features.entrySet()) {
		    sb.append(entry.getKey() + ":" + entry.getValue() + ",");
		}
		String res = sb.toString();
		String updates = res.substring(0,res.length()-1);

		RequestParams params = new RequestParams();
		// Uses the request id stored by an earlier createRequest on this same instance.
		params.add("request_id", mRequestId);
		params.add("updates", updates);
		NetworkManager.getShared().post("/request/set-device-config-request", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statuCode, Header[] headers, JSONObject json){
                // A reply that errorsFoundInResponse flags stops here; any other successful
                // reply moves on to downloadRequest.
                if(!errorsFoundInResponse(json, callback)){
                    downloadRequest(callback);
                }
            }
            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
               Log.e("ConfigurationsRequestManager","failed the request request/set-device-config-request");
                callback.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed)));               
            }
        });
	}
}
