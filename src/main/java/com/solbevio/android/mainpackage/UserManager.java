/*
 * Keeps the app-wide login state, the saved credentials and a plugin key, backed by a private
 * preferences file. loginUser records the credentials and the caller's callback, then hands the
 * request to UserRequestManager with LoginHandler. On success the credentials are written, and a
 * missing plugin key is fetched through SetPluginKeyHandler before the caller hears of success; a
 * failure in either handler clears the logged-in flag and forwards the failure.
 * setPreferencesContext must run before a login succeeds or a key is saved, since both write to
 * mSharedPreferences without a null check.
 */
package com.solbevio.android.mainpackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbevio.android.objects.Callback;
import com.solbevio.android.requestManagers.UserRequestManager;

public class UserManager {
	private static UserManager userManager;
	
	/**
	 * The context is used only by the call that creates the instance; later calls ignore it.
	 */
	public static synchronized UserManager getShared(Context context) {
		if(userManager == null)
			userManager = new UserManager(context);
		
		return userManager;
	}
	
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
           throw new CloneNotSupportedException(); 
    }
	
	private UserManager(Context context) {
		mUserRequestManager = new UserRequestManager(context);
	}
	
	public void setPreferencesContext( Context context ){   
	    // Loads the preferences and cached key once; later calls do nothing while both are set,
	    // but a missing stored key leaves mPluginKey null, so the next call reloads.
	    if(mSharedPreferences == null || mPluginKey == null){
	    	mSharedPreferences = context.getSharedPreferences(
				"pref_weblink", Context.MODE_PRIVATE);   
			mPluginKey = mSharedPreferences.getString(USER_PLUGIN_KEY,null);
	    }
	}
	
	/**
	 * The logged-in flag is cleared at once and set again only by one of the handlers below.
	 */
	public void loginUser(String username, String password, String lastConnect, Callback loginCallBack, Boolean should_save_credentials) {
		this.isUserLoggedIn = false;
		mShouldSaveCredentials = should_save_credentials;
		mParentLoginCallBack = loginCallBack;
		mUsername = username;
		mPassword = password;
		mUserRequestManager.login(username, password, lastConnect, LoginHandler);
	}
	
	/**
	 * Clears every entry in the preferences file, saved credentials and plugin key included,
	 * before asking the server to log out.
	 */
	public void logoutUser(Callback callback) {
		clearSharedPreferences();
		mPluginKey = null;
		this.isUserLoggedIn = false;
		mUserRequestManager.logout(callback);
	}
	
	/**
	 * Returns an empty string rather than null when no key is known.
	 */
	public String getPluginKey() {
		if(mPluginKey == null) {
			Log.e(TAG, "getPluginKey Error: plugin key is null");
			return "";
		}
		else {
			Log.i(TAG,"getPluginKey");
			return mPluginKey;
		}
	}
	
	private void savePluginKey(String pluginKey) {
		// commit writes synchronously, so the key is stored before the field is updated.
		mSharedPreferences.edit().putString(USER_PLUGIN_KEY, pluginKey).commit();
		mPluginKey = pluginKey;
		Log.i(TAG,"pluginkey saved : "+(mPluginKey != null));
		Log.i(TAG,"pluginkey saved in pref : "+(mSharedPreferences.getString(USER_PLUGIN_KEY, null) != null));
	}
	
	public void saveLoginInSharedPreferences() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("username", mUsername);
		editor.putString("password", mPassword);
		editor.commit();		
	}
		
	private void clearSharedPreferences() {
		if ( mSharedPreferences != null ){
			mSharedPreferences.edit().clear().commit();
		}
	}
	
	public boolean getIsUserLoggedIn() {

		return isUserLoggedIn;
	}
	
	public void setIsUserLoggedIn(Boolean bIsUserLoggedIn) {
		isUserLoggedIn = bIsUserLoggedIn;
	}
	
	
	
	/**
	 * Set by loginUser and called by both handlers, so it must be set before a login reply
	 * arrives.
	 */
	public Callback mParentLoginCallBack;
	public Callback LoginHandler = new Callback() {
		@Override
		public void handleSuccess(Object... params) {
			if (mShouldSaveCredentials)
				saveLoginInSharedPreferences();
			else {
				// When credentials are not to be kept, the empty password overwrites any stored
				// one while the username is still saved.
				mPassword = "";
				saveLoginInSharedPreferences();
			}
			
			// A cached key skips the fetch; otherwise success is reported only after
			// SetPluginKeyHandler runs.
			if( mPluginKey == null)
				mUserRequestManager.getPluginKey(SetPluginKeyHandler);
			else{
				isUserLoggedIn = true;
				 mParentLoginCallBack.handleSuccess();
			}
		}
		
		@Override
		public void handleFail(Object... params) {
			isUserLoggedIn = false;
			mParentLoginCallBack.handleFail(params);
		}
	};

	private Callback SetPluginKeyHandler = new Callback() {
		@Override
		public void handleSuccess(Object... params) {
			// Login still counts as successful when the reply does not carry exactly one string;
			// then no key is saved and mPluginKey stays null, so the next login fetches it again.
			if (params.length == 1 && params[0] instanceof String) {
				savePluginKey((String)params[0]);		
			} else {
				Log.e(TAG,"savePlugin key fail");
			}
			isUserLoggedIn = true;
			mParentLoginCallBack.handleSuccess();
		}
		
		@Override
		public void handleFail(Object... params) {
			isUserLoggedIn = false;
			mParentLoginCallBack.handleFail(params);
		}
	};
	
	private static final String USER_PLUGIN_KEY = "plugin_key";
	private SharedPreferences mSharedPreferences = null;
	private UserRequestManager mUserRequestManager = null;
	private Boolean isUserLoggedIn = false;
	private String mPluginKey = null;
	private String mUsername;
	private String mPassword;
	public Boolean mShouldSaveCredentials = false;
	private final String TAG = "UserManager";

}
