/*
 * Drives a device configuration screen that runs either on its own or as one step of a flash;
 * which mode applies depends on whether a FlashByFragment was set. When the view is created it
 * asks the server for the feature list, built from freshly read EEPROM pages, a fixed demo address
 * or an existing request id, and shows the features as one or more expandable fragments. Each
 * toggle is recorded in a changes map. Saving sends that map, receives EEPROM pages back, writes
 * them to the device and then confirms or fails the server request. Callbacks chain these steps,
 * many of them re-posting to the main thread, and fragment transactions are queued and committed
 * only while the fragment is not paused.
 */
package com.solbevio.android.configure;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solbevio.android.R;
import com.solbevio.android.button.ADSButtonFragment;
import com.solbevio.android.button.ADSButtonOnClickCallback;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.expandable.ExpandableConfigurationsFragment;
import com.solbevio.android.flashFragment.FlashByFragment;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Feature;
import com.solbevio.android.objects.FeatureWrapper;
import com.solbevio.android.requestManagers.ConfigurationsRequestManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureFragment extends Fragment implements ADSButtonOnClickCallback {
	/**
	 * Set in onCreateView and cleared in onDestroyView; didGetFeatures uses it to choose between
	 * drawing the features now and storing them for later.
	 */
	private boolean viewWasCreated = false;
	/**
	 * Together with mCurrentFeaturesResponse, holds a features response that arrived while no view
	 * existed, so onCreateView can draw it once the view is built.
	 */
	private boolean fetchedFirstQuery = false;
	/**
	 * True between onPause and onResume; while it is set, queued transactions are not committed.
	 */
	private boolean mIsAppBackgrounded = false;
	private View mRootView;
	private ADSButtonFragment mFlashButton = null;
	/**
	 * Transactions waiting to be committed by executeFragmentTransactions, in the order they were
	 * added.
	 */
	private ArrayList<FragmentTransaction>  mFragmentTransactions = new ArrayList<>();
	private ConfigurationsRequestManager mConfigurationRequestManager = null;
	private JSONObject mCurrentFeaturesResponse;
	/**
	 * A non-null value switches every branch to flash mode: errors and completion go to this
	 * fragment instead of this screen's own dialogs.
	 */
	private FlashByFragment mFlashFragment = null;
	private Callback mCallback;
	/**
	 * Regular mode holds its only section here; advanced mode leaves the last created section
	 * here, and that section is also in mExpandableFragments.
	 */
	private ExpandableConfigurationsFragment mExpandableFragment = null;
	private ArrayList<ExpandableConfigurationsFragment> mExpandableFragments = new ArrayList<>();
	/**
	 * Feature id to chosen value, filled by configureCallback and sent by
	 * continueRedetectSerialSuccess; cleared after a successful save.
	 */
	private HashMap<String,String> mChangesDictionary;
	private ArrayList<Feature> mFeaturesList;
	private ArrayList<FeatureWrapper> mFeatureWrappersList;
	/**
	 * Page data and page numbers are parallel lists: index i of one belongs with index i of the
	 * other when they are written to the device.
	 */
	private List<byte[]> mConfigurationPages = new ArrayList<>();
	private List<Byte> mConfigurationPageNumbers = new ArrayList<>();
	/**
	 * Not created here; onCreateView borrows the progress dialog owned by MainActivity.
	 */
	private ProgressDialog mHud;
	/**
	 * Page number to page bytes read from the device; it becomes the EEPROM map of the create
	 * request.
	 */
	private Map<Byte,byte[]> mConfigurationPagesRead = new HashMap<Byte,byte[]>();
	/**
	 * Set by failRequest and read later by deviceFlashFailed, because the server's fail callback
	 * runs in between and does not carry the device error.
	 */
	private DefaultErrorMessage flashErrorMessage =  null;

	public ConfigureFragment(){}

	public void setCallback(Callback callback){
		mCallback = callback;
	}

	public void setFlashFragment(FlashByFragment flashFragment) {
		mFlashFragment = flashFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Created before super.onCreate so that it exists before any lifecycle code that follows;
		// getActivity is already available at this stage.
		mConfigurationRequestManager = new ConfigurationsRequestManager(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.configure, container, false);

		FirebaseLogger.log(getActivity(), "ConfigureFragment");

		// A new map for each new view, so changes from an earlier view are dropped.
		mChangesDictionary = new HashMap<>();

		viewWasCreated = true;
		// Replays a response that arrived before the view existed. At this point mHud has not yet
		// been read for a first view; the HUD is shown just below.
		if(fetchedFirstQuery) {
			initConfigurationsTable(mCurrentFeaturesResponse);
		}

		mHud = ((MainActivity)getActivity()).mHud;
		mHud.setMessage(getString(R.string.synchronizing));
		mHud.show();

		// First we detect the device if there is no flash through the fragment
		if(mFlashFragment == null) {
			// Demo mode skips device detection and uses the first known device with a fixed EEPROM
			// address string.
			if(DemoModeManager.getShared().getIsDemoModeOn()){
				createRequest(
						DeviceManager.getShared().getDevices().get(0).getSerial(),
						DeviceManager.getShared().getDevices().get(0).getBootloaderVersion(),
						"FFFFFFFFFFFFFFEEFCFFFF3FFFFEFFFF");
			}
			else{
				// The normal path: re-detect serials first, then refreshDevicesCallback reads the
				// configuration pages and creates the request.
				DeviceManager.getShared().refreshDeviceSerials(refreshDevicesCallback);
			}

		}
		// If there is a flash we create a request.
		else{
			Log.i("ConfigureFragment","Creating a request with this serial : " + DeviceManager.getShared().getDevices().get(0).getSerial());
			// In flash mode the request already exists on the server, so it is loaded through the
			// requestId argument instead of being created from device data.
			mConfigurationRequestManager.createRequest(getArguments().getString("requestId"),createRequestCallback);
		}

		return mRootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// From here on, a features response is stored instead of drawn, until a new view is
		// created.
		viewWasCreated = false;
		// Asks the request manager to cancel its request when the view goes away.
		mConfigurationRequestManager.cancelRequest();
	}

	@Override
	public void onPause(){
		super.onPause();
		mIsAppBackgrounded = true;
	}

	@Override
	public void onResume(){
		super.onResume();
		mIsAppBackgrounded = false;
		// Commits any transactions that were queued while the fragment was paused.
		executeFragmentTransactions();
	}

	private void hideHud(){
		// mHud is null until onCreateView has read it from MainActivity.
		if(mHud != null){
			mHud.hide();
		}
	}

	private void didGetFeatures(JSONObject responseJSONObject) {
		// Responses can arrive after the view is destroyed; storing them lets the next
		// onCreateView draw them rather than touching a missing layout.
		if(viewWasCreated){
			Log.i("ConfigureFragment","init config table with response ");
			initConfigurationsTable(responseJSONObject);
		}
		else {
			Log.i("ConfigureFragment","savin results..");
			mCurrentFeaturesResponse = responseJSONObject;
			fetchedFirstQuery = true;
		}
	}

	private void showButtonSaveConfiguration(){
		// Only one button is ever added; requestStatusUpdatedToComplete sets this back to null so
		// the next change adds a new one.
		if(mFlashButton == null){
			mFlashButton = new ADSButtonFragment();
			mFlashButton.setTitleString(getString(R.string.save_configuration));
			mFlashButton.setCallback(this);
			mFlashButton.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			mFragmentTransactions.add(transaction.add(R.id.configuration_button_frame, mFlashButton, "add save configuration button"));
			executeFragmentTransactions();
		}
	}

	// Parses the features from the server responses and pushes the switches to display to the screen
	private void initConfigurationsTable(JSONObject responseJSONObject) {
		// A null response comes from a callback whose argument was not a JSONObject, and it is
		// treated like an empty feature list.
		if(responseJSONObject != null) {
			Log.i("ConfigureFragment","initConfigurationsTable featuresJson length: " + responseJSONObject.toString().length());
			try {
				JSONArray featureJSONArray = responseJSONObject.getJSONArray("features");
				// Regular UOP (Not Advanced)
				if(featureJSONArray.length() == 1){
					Feature feature = new Feature();
					mFeaturesList = feature.getFeaturesFromJSONResource(featureJSONArray);

					for(Feature f : mFeaturesList){
						f.setmFeatureDevice(Feature.FEATURE_DEVICE.Module);
					}

					Log.i("ConfigureFragment","Finished parsing regular" + mFeaturesList.size());
					ConfigureAdapter adapter = new ConfigureAdapter(getActivity(), mFeaturesList, configureCallback);
					mExpandableFragment = new ExpandableConfigurationsFragment();
					mExpandableFragment.setTitleString(getString(R.string.module_configurations));
					mExpandableFragment.setConfigurationsAdapter(adapter);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					mFragmentTransactions.add(transaction.add(R.id.ConfigureLinearLayout, mExpandableFragment, "add expandable fragment"));
					executeFragmentTransactions();
				}
				// Advanced UOP
				else {
					// Each wrapper becomes its own collapsed section titled by its menu name. For
					// three wrappers, three transactions are queued and one
					// executeFragmentTransactions call commits them all in order.
					if(featureJSONArray.length() > 1) {
						mFeatureWrappersList = FeatureWrapper.getFeaturesFromJSONResource(featureJSONArray);

						for (FeatureWrapper featureWrapper : mFeatureWrappersList) {
							for(Feature f : featureWrapper.getFeatures()){
								f.setmFeatureDevice(Feature.FEATURE_DEVICE.Module);
							}

							Log.i("ConfigureFragment","Finished parsing advanced" + featureWrapper.getFeatures().size());
							ConfigureAdapter adapter = new ConfigureAdapter(getActivity(), featureWrapper.getFeatures(), configureCallback);

							mExpandableFragment = new ExpandableConfigurationsFragment();
							mExpandableFragment.setTitleString(featureWrapper.getMenuName());
							mExpandableFragment.setConfigurationsAdapter(adapter);
							mExpandableFragment.hideContentFrame();
							mExpandableFragments.add(mExpandableFragment);
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							mFragmentTransactions.add(transaction.add(R.id.ConfigureLinearLayout, mExpandableFragment, "add expandable fragment"));
						}
						executeFragmentTransactions();
					}
					else{
						// An empty array and a missing "features" key (via the JSONException) both
						// end here.
						noFeaturesAvailable();
					}
				}
			} catch (JSONException e) {
				noFeaturesAvailable();
			}

		}
		else{
			noFeaturesAvailable();
		}

		// This runs on every outcome, so the HUD is hidden even when no features were found.
		hideHud();

		if(mFlashFragment != null){
			// In flash mode the flash can go on from here even with no configurations, because
			// noFeaturesAvailable only logs in that mode.
			mFlashFragment.showFlashButton();
		}
	}

	public void setTitleBarTitle(String titleString) {
		if(mExpandableFragment != null) {
			mExpandableFragment.setTitleString(titleString);
		}
		// In advanced mode the last section is both mExpandableFragment and in this list, so it
		// gets the same title twice.
		for(ExpandableConfigurationsFragment fragment : mExpandableFragments){
			fragment.setTitleString(titleString);
		}
	}

	private void noFeaturesAvailable(){
		Log.w("ConfigureFragment", "This firmware does not handle configurations, we will continue with the rest of the process if this is a part of a flash or show an error otherwise.");
		// In standalone mode this is a dead end: the user sees an error and the outer callback is
		// told that the step failed.
		if(mFlashFragment == null){
			Dialog alertBox = AlertBox.createAlertBoxWithOneButtonAndAction(
					getString(R.string.error),
					getString(R.string.no_configurations_found),
					getString(R.string.dismiss), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){}
					}, getActivity());
			alertBox.show();

			fireFailCallback(mCallback);
		}
	}

	public void setConfigurations(){
		// Standalone saves re-detect the device first; in flash mode the device was already
		// handled, so the changes are sent straight away.
		if(mFlashFragment == null) {
			DeviceManager.getShared().refreshDeviceSerials(refreshSerialsCallback);
		} else{
			continueRedetectSerialSuccess();
		}
	}

	private void createRequest(final String serialNumber, final String bootLoaderVersion, final Map<Byte,byte[]> eepromMap){
		// Posted to the main looper because this can be called from device or network callbacks
		// running on other threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				mConfigurationRequestManager.createRequest(serialNumber, bootLoaderVersion, eepromMap, createRequestCallback);
			}
		});
	}

	private void continueRedetectSerialSuccess(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				mHud.setMessage(getString(R.string.synchronizing));
				// Sends the collected changes; setConfigurationsCallback passes the reply to
				// downloadedRequest.
				mConfigurationRequestManager.setConfigurations(mChangesDictionary, setConfigurationsCallback);
			}
		});

	}

	private void createRequest(final String serialNumber, final String bootLoaderVersion, final String eepromAddress){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				mConfigurationRequestManager.createRequest(serialNumber, bootLoaderVersion, eepromAddress, createRequestCallback);
			}
		});
	}

	/**
	 * Expects body.eepromMap with hex page numbers as keys and hex page data as values. Only the
	 * first decoded byte of a key is used as the page number. Pages and numbers stay aligned by
	 * index in key iteration order. On a JSON error no pages are kept.
	 */
	private void downloadedRequest(JSONObject requestResponseJSON) {
		mHud.setMessage(getString(R.string.flashing_module));
		try {
			JSONObject body = requestResponseJSON.getJSONObject("body");
			JSONObject eepromResponse = body.getJSONObject("eepromMap");

			Iterator<String> eepromKeys = eepromResponse.keys();

			// New lists, so a second save does not append to the pages from the first one.
			mConfigurationPages = new ArrayList<>();
			mConfigurationPageNumbers = new ArrayList<>();

			while(eepromKeys.hasNext()) {
				String key = eepromKeys.next();
				String eepromPageHexValue = eepromResponse.getString(key);
				mConfigurationPages.add(StringUtils.getDataFromHexString(eepromPageHexValue));
				mConfigurationPageNumbers.add(StringUtils.getDataFromHexString(key)[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Null makes the size check below fail, which routes the parse error to the error
			// dialog.
			mConfigurationPages = null;
		}

		if(mConfigurationPages != null && mConfigurationPages.size() > 0){
			// Standalone mode writes the pages at once. In flash mode the toggles are hidden so
			// the choices are fixed, and the flash fragment is told that the pages are ready;
			// startFlashing is public for that use.
			if(mFlashFragment == null) {
				startFlashing();
			}
			else{
				Log.i("ConfigureFragment","ready for flash");
				if(mExpandableFragment != null){
					mExpandableFragment.getTogButton().setVisibility(View.GONE);
				}
				for(ExpandableConfigurationsFragment fragment : mExpandableFragments){
					fragment.getTogButton().setVisibility(View.GONE);
				}

				mFlashFragment.configurationsReadyToFlash();
			}
		}
		else{
			Log.e("ConfigureFragment", "shit is length 0");
			showError(new DefaultErrorMessage(getString(R.string.json_error), getString(R.string.json_could_not_be_parsed)));
		}
	}

	private void confirmRequest() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				mConfigurationRequestManager.confirmRequest(confirmRequestCallback);
			}
		});
	}

	public void startFlashing(){
		// Demo mode never writes to the device; it goes straight to confirming the request, as if
		// the write had succeeded.
		if(DemoModeManager.getShared().getIsDemoModeOn()){
			Log.i("ConfigureFragment","demo mode, confirm the request");
			confirmRequest();
		}
		else {
			Log.i("ConfigureFragment","start flash");
			// Writes each page to its matching number; configureDeviceHandler confirms on success
			// and calls failRequest on failure.
			DeviceManager.getShared().updateEepromPage(mConfigurationPageNumbers, mConfigurationPages, configureDeviceHandler);
		}
	}

	private void requestStatusUpdatedToComplete() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				// Removing the button and clearing the changes resets the screen, so the next
				// toggle shows a new save button.
				if(mFlashButton != null) {
					mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(mFlashButton));
					executeFragmentTransactions();
					mFlashButton = null;
					mChangesDictionary.clear();
				}

				if(mFlashFragment == null){
					hideHud();
					Dialog alertBox = AlertBox.createAlertBoxWithOneButtonAndAction(
							getString(R.string.configuration_complete),
							getString(R.string.configuration_saved_successfully),
							getString(R.string.dismiss), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int id){}
							}, getActivity());
					alertBox.show();
				} else {
					// In flash mode completion is passed to the flash fragment instead of showing
					// this screen's dialog.
					mFlashFragment.confirmRequest();
				}
			}
		});
	}

	private void failRequest(Object... args) {
		// Reset first so an error message from an earlier failure is not shown again. Example:
		// args holding one DefaultErrorMessage keeps that message; empty args leave null, and the
		// generic save-failed text is used.
		flashErrorMessage = null;
		if(args.length == 1 && args[0] instanceof DefaultErrorMessage){
			flashErrorMessage = (DefaultErrorMessage) args[0];
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				// Marks the server request as failed; either result of that call ends in
				// deviceFlashFailed.
				mConfigurationRequestManager.failRequest(failConfigRequestCallback);
			}
		});
	}

	// On module reflash failed
	private void deviceFlashFailed(final Object... args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
				if(mFlashFragment == null){
					hideHud();
					// Uses the message stored by failRequest; the args passed in here are not
					// read.
					if(flashErrorMessage == null){
						Dialog alertBox = AlertBox.createAlertBoxWithOneButton(getString(R.string.error), getString(R.string.save_configuration_failed), getActivity());
						alertBox.show();
					}
					else{
						Dialog alertBox = AlertBox.createAlertBoxWithOneButton(flashErrorMessage, getActivity());
						alertBox.show();
					}

				} else {
					mFlashFragment.deviceFlashFailed();
				}
			}
		});
	}

	public void collapseConfigurationsFrame(){
		if(mExpandableFragment != null){
			mExpandableFragment.collapse();
		}

		for(ExpandableConfigurationsFragment fragment : mExpandableFragments){
			fragment.collapse();
		}
	}

	private void executeFragmentTransactions() {
		// Nothing is posted while paused; the queue stays intact and onResume calls this again.
		// Committing after the state has been saved throws IllegalStateException, which this wait
		// keeps from happening.
		if(!mIsAppBackgrounded) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
            	public void run() {
					// Commits every queued transaction in queue order, then empties the queue so
					// none is committed twice.
					for (int i = 0; i < mFragmentTransactions.size(); i++) {
						mFragmentTransactions.get(i).commit();
					}

					mFragmentTransactions.clear();
				}
			});
		}
	}

	private void fireFailCallback(Callback failCallback){
		// A missing callback is only logged, so the failure paths do not depend on setCallback
		// having been called.
		if(failCallback != null) {
			failCallback.handleFail();
		}
		else{
			Log.e("configureFragment","No callback set !");
		}
	}

	//Callbacks

	private Callback refreshSerialsCallback = new Callback() {
		@Override
		public void handleSuccess( Object... args ) {
			//continue the flash...
			continueRedetectSerialSuccess();
		}

		@Override
		public void handleFail( Object... args ) {
			if(args.length == 1 && args[0] instanceof DefaultErrorMessage){
				showError((DefaultErrorMessage)args[0]);
			}
			else {
				showError(new DefaultErrorMessage(getString(R.string.error),"Error re-detecting device before flash."));
			}
			// In every failure case the outer callback is told after the dialog is queued.
			fireFailCallback(mCallback);
		}
	};

	private Callback failConfigRequestCallback = new Callback(){
		// Both outcomes of marking the request failed lead to the same device-failure handling.
		@Override
		public void handleSuccess(Object... successObjects) {
			deviceFlashFailed(successObjects);
		}

		@Override
		public void handleFail(Object... failObjects) {
			deviceFlashFailed(failObjects);
		}
	};


	private void readEepromRequestSuccess() {
		// Only checked for presence here; the request is built from mConfigurationPagesRead, which
		// refreshDevicesCallback filled.
		byte[][] uopData = DeviceManager.getShared().getReadEeprom();

		// When the device manager returns nothing, only a log line is written and no request is
		// created.
		if(uopData != null && uopData.length != 0){
			Device currentDevice = DeviceManager.getShared().getDevices().get(0);
			Log.i("ConfigureFragment","Creating a request with this serial : " + currentDevice.getSerial());
			String bootLoaderVersion = currentDevice.getBootloaderVersion();
			String eepromNumber = StringUtils.getHexStringFromData(uopData[0]);
			createRequest(currentDevice.getSerial(), bootLoaderVersion, mConfigurationPagesRead);
		}
		else{
			Log.e("configureFragment","Bad data !");
		}
	}

	private Callback readEepromRequestHandler = new Callback() {
		@Override
		public void handleSuccess( Object... args ) {
			readEepromRequestSuccess();
		}

		@Override
		public void handleFail( Object... args ) {
			if(args.length == 1 && args[0] instanceof DefaultErrorMessage){
				showError((DefaultErrorMessage)args[0]);
			}
			else {
				showError(new DefaultErrorMessage(getString(R.string.error),getString(R.string.error_reading_eeprom)));
			}
			fireFailCallback(mCallback);
		}
	};

	private Callback configureDeviceHandler = new Callback() {
		@Override
		public void handleSuccess( Object... args ) {
			// The pages were written to the device, so the server request is confirmed next.
			confirmRequest();
		}

		@Override
		public void handleFail( Object... args ) {
			failRequest(args);
		}
	};

	private Callback configureCallback = new Callback() {
		@Override
		public void handleSuccess( Object... args ) {
			Log.i("ConfigureFragment","handleSuccess");
			// Expects exactly (feature id, value) as two Strings; any other shape is logged and
			// ignored.
			if(args.length == 2 && args[0] instanceof String && args[1] instanceof String){
				// Records new ids and changed values only. Example: ("12","1") is stored and shows
				// the button; ("12","1") again is ignored; ("12","0") overwrites it. Values are
				// compared only with earlier entries, so switching back to the device's first
				// value still counts as a change.
				if(!mChangesDictionary.containsKey(args[0]) || (mChangesDictionary.containsKey(args[0]) && !mChangesDictionary.get(args[0]).equals(args[1]))){
					Log.w("ConfigureFragment", "Changed feature id :" + args[0] + " Changed to: " + args[1].toString());
					mChangesDictionary.put((String)args[0], (String)args[1]);

					Log.i("ConfigureFragment", "mChangesDictionary = " + mChangesDictionary.toString());
					// After the first change is made, we'll display a save configuration button
					if(mFlashFragment == null){
						Log.i("ConfigureFragment","mFlashFragment is null");
						showButtonSaveConfiguration();
					}
				}
			}
			else{
				Log.e("ConfigureFragment","the callback doesn't contain the expected arguments");
			}
		}

		@Override
		public void handleFail( Object... args ) {

		}
	};


	private Callback setConfigurationsCallback = new Callback(){
		@Override
		public void handleSuccess(Object... successObjects) {
			JSONObject responseObject = null;

			// Anything other than a single JSONObject argument is passed on as null.
			if(successObjects.length == 1 && successObjects[0] instanceof  JSONObject){
				responseObject = (JSONObject) successObjects[0];
			}

			downloadedRequest(responseObject);

		}

		@Override
		public void handleFail(Object... failObjects) {
			if(failObjects.length == 1 && failObjects[0] instanceof  DefaultErrorMessage) {
				showError((DefaultErrorMessage)failObjects[0]);
			}
			else{
				// Shows a dialog but does not call fireFailCallback, unlike the create and refresh
				// failures.
				showError(new DefaultErrorMessage(getString(R.string.error),getString(R.string.error_downloading_request)));
			}
		}
	};

	private Callback createRequestCallback = new Callback(){
		@Override
		public void handleSuccess(Object... successObjects) {
			JSONObject responseObject = null;

			if(successObjects.length == 1 && successObjects[0] instanceof  JSONObject){
				responseObject = (JSONObject) successObjects[0];
			}

			didGetFeatures(responseObject);
		}

		@Override
		public void handleFail(Object... failObjects) {
			// Only standalone mode treats a failed create as an error.
			if(mFlashFragment == null){
				if(failObjects.length == 1 && failObjects[0] instanceof  DefaultErrorMessage) {
					showError((DefaultErrorMessage)failObjects[0]);
				}
				else{
					showError(new DefaultErrorMessage(getString(R.string.error),getString(R.string.error_creating_request)));
				}

				fireFailCallback(mCallback);
			}
			else{
				// pass the response on to didGetFeatures so the empty features state is handled
				JSONObject responseObject = null;

				if(failObjects.length == 1 && failObjects[0] instanceof  JSONObject){
					responseObject = (JSONObject) failObjects[0];
				}

				// In flash mode a failure is treated as having no features:
				// initConfigurationsTable falls through to noFeaturesAvailable, which only logs,
				// then hides the HUD and shows the flash button.
				didGetFeatures(responseObject);
			}
		}
	};

	private Callback confirmRequestCallback = new Callback(){
		@Override
		public void handleSuccess(Object... successObjects) {
			requestStatusUpdatedToComplete();
		}

		@Override
		public void handleFail(Object... failObjects) {
			if(failObjects.length == 1 && failObjects[0] instanceof  DefaultErrorMessage) {
				// Only the flash fragment receives confirm errors; in standalone mode a confirm
				// failure is only logged.
				if(mFlashFragment != null) {
					mFlashFragment.confirmRequestError((DefaultErrorMessage) failObjects[0]);
				}
				else{
					Log.e("ConfigureFragment","mFlashFragment == null, so we cannot call the calBack");
				}
			}
			else{
				if(mFlashFragment != null) {
					mFlashFragment.confirmRequestError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_confirming_configuration_request)));
				}
				else{
					Log.e("ConfigureFragment","mFlashFragment == null, so we cannot call the calBack");
				}
			}
		}
	};

	/*
	* After the device serials are refreshed: fetch the configuration addresses and read those EEPROM pages
	* */
	private Callback refreshDevicesCallback = new Callback(){
		@Override
		public void handleSuccess(Object... successObjects) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Runs on the main looper; the server reply lists the page addresses that hold
					// configuration data.
					NetworkManager.getShared().post("/flash/get-eeprom-address", new RequestParams(),
							NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							try {
								JSONArray configAddresses = response.getJSONArray("address");

								// Both collections are replaced, so this read starts from empty;
								// downloadedRequest later replaces mConfigurationPageNumbers again
								// with the pages to write.
								mConfigurationPagesRead = new HashMap<>();
								mConfigurationPageNumbers = new ArrayList<>();
								final byte[] configAddressArray = new byte[configAddresses.length()];

								for(int i = 0; i < configAddresses.length(); i++) {
									// Only the first decoded byte of each address string is used
									// as the page number.
									configAddressArray[i] = StringUtils.getDataFromHexString((String) configAddresses.get(i))[0];
									mConfigurationPageNumbers.add(configAddressArray[i]);
								}

								if (mConfigurationPageNumbers.size() > 0) {

									DeviceManager.getShared().readEepromPages(configAddressArray, new Callback() {
										@Override
										public void handleFail(Object... objects) {
											showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.fail_to_read_eeprom)));
										}

										// Read eeprom callback
										@Override
										public void handleSuccess(Object... objects) {
											// Expects a non-empty List whose first element is a
											// HermesDevice; any other shape goes to handleFail.
											if (objects != null && objects.length > 0 && objects[0] instanceof List &&
													((List<?>) objects[0]).size() > 0 && ((List<?>) objects[0]).get(0) instanceof HermesDevice) {
												HermesDevice hermesDevice = (HermesDevice) ((List<?>) objects[0]).get(0);

												for (byte configAddress : configAddressArray) {
													byte[] data = hermesDevice.getEepromPage(configAddress);
													// Pages of any length other than EEPROM_PAGE_SIZE
													// are left out, so the map can hold fewer pages than
													// there were addresses.
													if (data.length == FlashUtils.EEPROM_PAGE_SIZE) {
														mConfigurationPagesRead.put(configAddress, data);
													}
												}

												readEepromRequestSuccess();
											} else {
												// Called with no arguments, so the generic
												// read-error dialog is shown.
												handleFail();
											}
										}
									});
								} else {
									// no configuration pages to read
									readEepromRequestSuccess();
								}
							} catch (JSONException e) {
								// Wasn't expected json response.
								e.printStackTrace();
								showError(new DefaultErrorMessage(getString(R.string.error),  getString(R.string.fail_to_read_eeprom)));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							Log.e("configureFragment","onFailure");
							// A network failure shows a dialog but does not call fireFailCallback.
							showError(new DefaultErrorMessage(getString(R.string.error),  getString(R.string.fail_to_read_eeprom)));
						}
					});
				}
			});
		}

		@Override
		public void handleFail(Object... failObjects) {
			if(failObjects.length == 1 && failObjects[0] instanceof  DefaultErrorMessage) {
				showError((DefaultErrorMessage)failObjects[0]);
			}
			else{
				showError(new DefaultErrorMessage(getString(R.string.error),getString(R.string.redetecting)));
			}
			fireFailCallback(mCallback);
		}
	};

	private void showError(final DefaultErrorMessage defaultErrorMessage) {
		// Posted so that callers on any thread can report errors; the HUD is hidden before the
		// dialog appears.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				hideHud();
				Dialog alertBox = AlertBox.createAlertBoxWithOneButton(defaultErrorMessage, getActivity());
				alertBox.show();
			}
		});
	}

	@Override
	public void onClick( ADSButtonFragment button ) {
		// Saving with no recorded changes only shows a toast and sends nothing.
		if(mChangesDictionary.size() > 0) {
			mHud.show();
			setConfigurations();
		}
		else {
			Toast.makeText(getActivity(),getString(R.string.please_make_a_selection),Toast.LENGTH_LONG).show();
		}
	}
}
