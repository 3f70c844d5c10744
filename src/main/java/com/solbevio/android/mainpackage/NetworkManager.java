/*
 * Holds one shared HTTP client that sends GET, form POST and JSON POST requests to a configurable
 * server and screens each JSON reply for server-reported errors before the caller sees it.
 * setContext must run first: it prepares the TLS provider, builds the client, applies any system
 * proxy and attaches a persistent cookie store, so a session cookie is sent back on later
 * requests. Each request joins its relative path onto the server base through getAbsoluteUrl and
 * wraps the caller's JsonHttpResponseHandler in an inner handler. On success the inner handler
 * passes the reply to handleResponseError, which may log the user out, clear the shared login and
 * demo flags, open the login screen and report failure through the callback given to setCallback.
 */
package com.solbevio.android.mainpackage;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.loginAndConnect.LoginActivity;
import com.solbevio.android.objects.Callback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
	
	/**
	 * The request methods accept YES or NO, and the overloads without this argument pass YES.
	 */
	public enum NMNotifyError {
		YES, NO
	};

	// SINGLETON
	public static synchronized NetworkManager getShared() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (mNetworkManager == null)
			mNetworkManager = new NetworkManager();

		return mNetworkManager;
	}

	
	/**
	 * Takes effect for every request built after the call, because getAbsoluteUrl reads this field
	 * each time; the url must not be empty.
	 */
	public void setServerUrl(String url){
		DEFAULT_SERVER = url;
	}
	

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Throwing here keeps the singleton from being copied through clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Must run before any request or isNetworkAvailable call, because it creates HTTP_CLIENT and
	 * stores mContext; calling it again replaces the client and its cookie store.
	 */
	public void setContext(Context ctx) {
		initializeSSLContext(ctx);
		HTTP_CLIENT = new AsyncHttpClient(false, 80, 443);
		
		// The proxy is applied only when the system properties give a host and a port above zero.
		if(!TextUtils.isEmpty(System.getProperty("http.proxyHost")) && Integer.parseInt(System.getProperty("http.proxyPort")) > 0){
			HTTP_CLIENT.setProxy(System.getProperty("http.proxyHost"),Integer.parseInt(System.getProperty("http.proxyPort")));
		}
		
		mContext = ctx;
		// The log tag becomes the context's class name, so later request logs show which component
		// set the context.
		TAG = ctx.getClass().getName();
		// setCookie reads mContext, so the assignment above must come before this call.
		setCookie();
	}
	
	/**
	 * Returns false both when there is no active network and when one exists but is not connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnected();
		return isConnected;
	}

	/**
	 * Same as the four-argument form with notifyOnError set to YES.
	 */
	public void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		get(url, params, NMNotifyError.YES, responseHandler);
	}

	/**
	 * Only JsonHttpResponseHandler callers are served; for any other handler no request is sent
	 * and no callback runs, only an error is logged.
	 */
	public void get(String url, RequestParams params,
			final NMNotifyError notifyOnError,
			final AsyncHttpResponseHandler responseHandler) {
		if (responseHandler instanceof JsonHttpResponseHandler) {
			HTTP_CLIENT.get(getAbsoluteUrl(url), params,new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
							Log.i(TAG, "onSuccess : "+response);
							// The caller's onSuccess runs whether or not handleResponseError
							// accepts the reply, so a GET caller still receives error replies,
							// after any logout the check started.
							if (handleResponseError(response)) {
								((JsonHttpResponseHandler) responseHandler)
										.onSuccess(statusCode, headers, response);
							} else {
								Log.e(TAG,
										"error in handle the response of get request / response : "
												+ response.toString());
								((JsonHttpResponseHandler) responseHandler)
										.onSuccess(statusCode, headers, response);

							}

						}

						// Failures go to the caller unchanged, without passing through
						// handleResponseError.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.e(TAG,
									"onFailure in get request / response");
	                           
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers,
											throwable, errorResponse);
						}

					});
		} else {
			Log.e(TAG,
					"error in get methode: responseHandler isn't an instance of JsonHttpResponseHandler");
		}
	}

	public void post(final String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		post(url, params, NMNotifyError.YES, responseHandler);
		
	}

	/**
	 * Sends params as a form body; like get, it serves only JsonHttpResponseHandler callers.
	 */
	public void post(final String url, RequestParams params,
			final NMNotifyError notifyOnError,
			final AsyncHttpResponseHandler responseHandler) {
		if (responseHandler instanceof JsonHttpResponseHandler) {
			Log.i(TAG,"responseHandler instanceof JsonHttpResponseHandler");
			HTTP_CLIENT.post(getAbsoluteUrl(url), params,
					getJsonHttpResponseHandler(responseHandler));
		} else {
			
			Log.e(TAG,
					"error in post methode: responseHandler isn't an instance of JsonHttpResponseHandler");
		}

	}
	
	/**
	 * Sends the entity as a raw body with content type application/json, passing mContext along
	 * with the request.
	 */
	public void postJson(String url, StringEntity params, final NMNotifyError notifyOnError,
			final AsyncHttpResponseHandler responseHandler) {
		
		if (responseHandler instanceof JsonHttpResponseHandler) {
			Log.i(TAG,"responseHandler instanceof JsonHttpResponseHandler");
			HTTP_CLIENT.post(mContext, getAbsoluteUrl(url), params,"application/json",
					getJsonHttpResponseHandler(responseHandler));
		} else {
			
			Log.e(TAG,
					"error in post methode: responseHandler isn't an instance of JsonHttpResponseHandler");
		}
		
	}
	/**
	 * Unlike the GET wrapper, this one calls the caller's onSuccess only when handleResponseError
	 * accepts the reply; otherwise the caller gets no callback at all.
	 */
	private JsonHttpResponseHandler getJsonHttpResponseHandler(final AsyncHttpResponseHandler responseHandler){
		return new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								Log.i(TAG, "onSuccess : "+response);
								if (handleResponseError(response)) {
									Log.i(TAG, "handleResponseError(response)");
									((JsonHttpResponseHandler) responseHandler)
											.onSuccess(statusCode, headers, response);
									
									
								} else {
									
									Log.e(TAG,
											"error in handle the response of post request / response : "
													+ response.toString());
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
								((JsonHttpResponseHandler) responseHandler).onFailure(
										statusCode, headers, throwable, errorResponse);
							}
						};
	}

	/**
	 * installIfNeeded asks Google Play services to update the device's security provider; each
	 * exception here is printed and ignored, so setContext always goes on to build the client.
	 */
	private void initializeSSLContext(Context context) {
		try {
			SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();

		}
		try{
		ProviderInstaller.installIfNeeded(context.getApplicationContext());
		}
		catch (GooglePlayServicesRepairableException e) {

			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {

			e.printStackTrace();
		}
	}

	/**
	 * A PersistentCookieStore tied to mContext keeps cookies such as the session cookie and sends
	 * them back on each later request; URL encoding and redirect following are turned off on the
	 * same client.
	 */
	private void setCookie() {
		
		
		if (mContext != null) {
			
			PersistentCookieStore myCookieStore = new PersistentCookieStore(
					mContext);
			HTTP_CLIENT.setCookieStore(myCookieStore);
			HTTP_CLIENT.setURLEncodingEnabled(false);
			HTTP_CLIENT.setEnableRedirects(false);
			Log.i(TAG, "php session cookie set : "
					+ myCookieStore.getCookies().size());
		} else {
			Log.e(TAG, "context = null, enable to set the cookie");
		}
	}
	
	// Returns true when the response can be handed on to the caller
	private boolean handleResponseError(JSONObject response) {
		// A reply with no error key is always handed on. With one, an errorCode of loginFail, or
		// an error text saying the user did not log in, logs the user out and returns false; a 404
		// text or any other error is handed on. Example: {"error":"x","errorCode":"loginFail"}
		// logs out and gives false, while {"error":"x","errorCode":"y"} gives true.
		boolean canHandOn = false;
		if (response.has("error")) {
			
			try {
				String error = response.getString("error");
				if (response.has("errorCode")) {

					String errorCode = response.getString("errorCode");
					if (errorCode.equalsIgnoreCase("loginFail")) {
						logoutUser();
					} else {
						canHandOn = true;
					}
				} else if(error.equalsIgnoreCase("HTTP/1.1 404 Not Found"))		{
					Log.e(TAG,
							"error in the networkManager, error : " + response.getString("error"));
					canHandOn = true;
				}	
				else if (error.equalsIgnoreCase("The user did not login")
						|| error.equalsIgnoreCase("User did not logged in")) {
					logoutUser();
				}
				else{
					canHandOn = true;
				}
					
			} catch (JSONException e) {
				// If reading a value fails, canHandOn stays false and the reply is held back from
				// the caller.
				e.printStackTrace();
			}
		}
		else{
			canHandOn = true;
		}
		
		return canHandOn;
	}

	/**
	 * Requires setCallback to have run, since mCallback is used without a null check; the login
	 * screen opens before the callback reports failure. The null context means only an instance
	 * created earlier has a real one.
	 */
	private void logoutUser() {
		UserManager.getShared(null).setIsUserLoggedIn(false);
		DemoModeManager.getShared().setIsDemoModeOn(false);

		showLoginScreen();
		mCallback.handleFail();
	}
	
	private void showLoginScreen(){
		// Launching the login activity
		Intent intent = new Intent(mContext, LoginActivity.class);
		// NEW_TASK allows starting the activity from a context that is not an activity, and
		// NO_HISTORY keeps the login screen off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("shouldShowErrorLogin", true);
		mContext.startActivity(intent);
		
	}

	private String getAbsoluteUrl(String relativeUrl) {
		String url;

		if (DEFAULT_SERVER
				.substring(DEFAULT_SERVER.length() - 1, DEFAULT_SERVER.length())
				.equalsIgnoreCase("/")
				&& relativeUrl.substring(0, 1).equalsIgnoreCase("/")) {
			// removing first slash
			relativeUrl = relativeUrl.substring(1, relativeUrl.length());
		} else if (!DEFAULT_SERVER
				.substring(DEFAULT_SERVER.length() - 1, DEFAULT_SERVER.length())
				.equalsIgnoreCase("/")
				&& !relativeUrl.substring(0, 1).equalsIgnoreCase("/")) {
			// adding slash
			relativeUrl = "/" + relativeUrl;
		}

		Log.i(TAG, "URL = " + DEFAULT_SERVER + relativeUrl);
		url = DEFAULT_SERVER + relativeUrl;
		return url;
	}
	
	private static NetworkManager mNetworkManager = null;
	private AsyncHttpClient HTTP_CLIENT;
	private Context mContext = null;
	private Callback mCallback = null;
	private String TAG = "NetworkManager";
	private String DEFAULT_SERVER = "https://mobileapi.example/";
}
