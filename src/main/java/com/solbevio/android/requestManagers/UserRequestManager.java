/*
 * Sends the user account calls: password login, Facebook token login, the Facebook feature-flag
 * check, logout, and fetching the plugin key. login, logout and getPluginKey first check the
 * network and fail with mNoNetworkError when it is down. loginRequest, validateFacebookToken and
 * checkFacebookFeatureFlag are public and send without that check. Each call builds a new
 * JsonHttpResponseHandler bound to the caller's callback, so calls share no callback state. Both
 * login forms share one response handler that treats a userProfile key as success.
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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a interface for login, logout and getPluginKey Requests. This class handles everything concerning the user connexion.
 */
public class UserRequestManager {

    /**
     * Used as a Context only, to resolve the string resources for error messages and alert texts.
     */
    private Context mActivity = null;
    /**
     * Taken once at construction and shared by every request made through this instance.
     */
    private NetworkManager networkManager = NetworkManager.getShared();
    protected DefaultErrorMessage mNoNetworkError = null;
    protected DefaultErrorMessage mJsonError = null;

    /**
     * Constructor of the UserRequestManager.
     */
    public UserRequestManager(Context activity) {
        mActivity = activity;
        mNoNetworkError = new DefaultErrorMessage(10, mActivity.getString(R.string.network_error), mActivity.getString(R.string.no_internet_connection));
        mJsonError = new DefaultErrorMessage(mActivity.getString(R.string.json_error), mActivity.getString(R.string.json_could_not_be_parsed));
    }

    /**
     * Login request.
     * @param username User entered username or email.
     * @param password User entered password.
     * @param callBacks called when the response is received.
     */
    public void login(String username, String password, String pluginVersion,  Callback callBacks) {
        if (networkManager.isNetworkAvailable()) {
            loginRequest(username, password, pluginVersion, callBacks);
        } else {
            callBacks.handleFail(mNoNetworkError);
        }
    }

    public void logout(Callback callBacks) {
        if (networkManager.isNetworkAvailable()) {
            logoutRequest(callBacks);
        } else {
            callBacks.handleFail(mNoNetworkError);
        }
    }

    public void getPluginKey(Callback callBacks) {
        if (networkManager.isNetworkAvailable()) {
            getPluginKeyRequest(callBacks);
        } else {
            callBacks.handleFail(mNoNetworkError);
        }
    }

    public void loginRequest(String username, String password, String pluginVersion, final Callback callBacks) {
        RequestParams params = new RequestParams();
        params.add("username", username);
        params.add("password", password);
        // Sends only the language code of the device's default Locale, for example fr for a French
        // locale, with no country part.
        params.add("language", Locale.getDefault().getLanguage());
        params.add("version", pluginVersion);
        params.add("src", "android");
        networkManager.post("user/user-login/", params, NetworkManager.NMNotifyError.YES, getJsonHttpResponseHandler(callBacks));
    }

    public void validateFacebookToken(String token, final Callback callBacks) {

        RequestParams params = new RequestParams();
        // Facebook login posts to the same endpoint as password login, identified by the
        // strongconnector fields instead of username and password, and its answer goes through the
        // same handler.
        params.add("strongconnector[type]","facebook");
        params.add("strongconnector[token]", token);
        params.add("src", "android");

        networkManager.post("user/user-login/", params, NetworkManager.NMNotifyError.YES, getJsonHttpResponseHandler(callBacks));
    }

    public void checkFacebookFeatureFlag(final Callback callBacks) {

        RequestParams params = new RequestParams();
        // A GET with an empty params object; the reply is read by the feature-flag handler below.
        networkManager.get("config/login/", params, NetworkManager.NMNotifyError.YES, getJsonHttpResponseHandlerFacebookFeatureFlag(callBacks));
    }

    // Callback handler when the request is done.
    private JsonHttpResponseHandler getJsonHttpResponseHandler(final Callback callBacks) {
        return new JsonHttpResponseHandler() {
            /**
             * We have a response.
             */
            public void onSuccess(int responseNumber, Header[] headers, JSONObject responseObject) {
                try {
                    // A server error key wins, and its text becomes a DefaultErrorMessage with
                    // code 2. Otherwise userProfile must be present for handleSuccess, which is
                    // called with no arguments. A response with neither key fails with mJsonError.
                    // For example, {"error":"Bad password"} reaches handleFail carrying that text.
                    if (!responseObject.has("error")) {
                        if (responseObject.has("userProfile")) {
                            // getJSONObject throws if userProfile is not an object, which sends a
                            // response that does hold the key to the catch below.
                            Log.i("userprofile",responseObject.getJSONObject("userProfile").toString());
                            callBacks.handleSuccess();
                        } else {
                            callBacks.handleFail(mJsonError);
                        }
                    } else {
                        callBacks.handleFail(new DefaultErrorMessage(2, mActivity.getString(R.string.error), responseObject.getString("error")));
                    }
                } catch (JSONException e) {
                    Log.e("UserRequestManager", "UserRequestManager has encountered an error in the JSON response of user/user-login :\n" + responseObject.toString());
                    showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.json_could_not_be_parsed));
                    callBacks.handleFail(mJsonError);
                }
            }

            public void onFailure(int responseNumber, Header[] headers, Throwable t, JSONObject responseObject) {
                Log.e("UserRequestManager", "UserRequestManager failed the request user/user-login");
                // A transport failure calls handleFail with no arguments, so callers must accept
                // an empty argument list.
                callBacks.handleFail();
            }
        };
    }

    private JsonHttpResponseHandler getJsonHttpResponseHandlerFacebookFeatureFlag(final Callback callBacks) {
        return new JsonHttpResponseHandler() {
            /**
             * We have a response.
             */
            public void onSuccess(int responseNumber, Header[] headers, JSONObject responseObject) {
                try {
                    if (!responseObject.has("error")) {
                        // A missing or false flag fails with no arguments, unlike the server error
                        // case. A value that getBoolean cannot read as a boolean throws and takes
                        // the mJsonError path.
                        if (responseObject.has("facebook") && responseObject.getBoolean("facebook")) {
                            Log.i("facebook","ON");
                            callBacks.handleSuccess();
                        } else {
                            callBacks.handleFail();
                        }
                    } else {
                        callBacks.handleFail(new DefaultErrorMessage(2, mActivity.getString(R.string.error), responseObject.getString("error")));
                    }
                } catch (JSONException e) {
                    Log.e("UserRequestManager", "UserRequestManager has encountered an error in the JSON response of /config/login :\n" + responseObject.toString());
                    showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.json_could_not_be_parsed));
                    callBacks.handleFail(mJsonError);
                }
            }

            public void onFailure(int responseNumber, Header[] headers, Throwable t, JSONObject responseObject) {
                Log.e("UserRequestManager", "UserRequestManager failed the request user/user-login");
                callBacks.handleFail();
            }
        };
    }

    private void logoutRequest(final Callback callBacks) {
        networkManager.post("user/logout/", null, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            /**
             * We have a response.
             */
            public void onSuccess(int responseNumber, Header[] headers, JSONObject responseObject) {
                // Success is any response without an error key. optString cannot throw, so this
                // handler needs no try block.
                if (!responseObject.has("error")) {
                    callBacks.handleSuccess();
                } else {
                    callBacks.handleFail(new DefaultErrorMessage(2, mActivity.getString(R.string.error), responseObject.optString("error")));
                }
            }

            public void onFailure(int responseNumber, Header[] headers, Throwable t, JSONObject responseObject) {
                // The callback is told first, with no arguments, before the log line and the alert
                // call.
                callBacks.handleFail();
                Log.e("UserRequestManager", "UserRequestManager failed the request user/user-login");
                showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed));
            }
        });
    }

    private void getPluginKeyRequest(final Callback callBacks) {
        networkManager.get("user/add-plugin-user", null, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            /**
             * We have a response.
             */
            @Override
            public void onSuccess(int responseNumber, Header[] headers, JSONObject responseObject) {
                // key starts empty and handleSuccess runs on every onSuccess path. A response
                // without key, one with an error key, or one that fails to parse all report
                // success with the initial empty string, so callers must test what they receive.
                String key = "";
                try {
                    if (responseObject.has("key")) {
                        key = responseObject.getString("key");
                    } else if (responseObject.has("error")) {
                        Log.e("UserRequestManager", "UserRequestManager has encountered an error in the JSON response of user/add-plugin-user :\n" + responseObject.toString());
                        showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.json_could_not_be_parsed));
                    }
                } catch (JSONException e) {
                    Log.e("UserRequestManager", "UserRequestManager has encountered an error in the JSON response of user/add-plugin-user :\n" + responseObject.toString());
                    showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.json_could_not_be_parsed));
                    e.printStackTrace();
                }
                callBacks.handleSuccess(key);

            }

            @Override
            public void onFailure(int responseNumber, Header[] headers, Throwable t, JSONObject responseObject) {
                Log.e("UserRequestManager", "UserRequestManager failed the request user/add-plugin-user");
                showAlertBoxWithOneButton(mActivity.getString(R.string.error), mActivity.getString(R.string.request_failed));
                // Only a transport or HTTP failure reaches handleFail here, again with no
                // arguments.
                callBacks.handleFail();
            }
        });
    }

    private void showAlertBoxWithOneButton(String title, String message) {
    }
}
