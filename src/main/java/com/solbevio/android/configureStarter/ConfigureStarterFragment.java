package com.solbevio.android.configureStarter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.solbevio.android.R;
import com.solbevio.android.button.ADSButtonFragment;
import com.solbevio.android.button.ADSButtonOnClickCallback;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Feature;
import com.solbevio.android.objects.FeatureOption;
import com.solbevio.android.objects.GroupFeature;
import com.solbevio.android.requestManagers.ConfigureStarterRequestManager;

import google.slidingTab.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that loads the starter's feature settings for one frame, shows them as tabbed pages and
 * writes the changes back. The save flow is: send the changes, flash the returned EEPROM entries,
 * then confirm the request, or report it as failed. Each step hands off to the next through a
 * callback.
 */
public class ConfigureStarterFragment extends Fragment implements ADSButtonOnClickCallback {

    private View mRootView; /**< The root view of the layout*/
    private int mHeightOfScreen = 0; /**< The height of the screen minus the action bar */
    private int mFrameIndex; /**< The frame index passed in the fragment arguments*/
    private int mNbTab = 0; /**< The number of different tab to create on the screen*/
    private boolean mIsAppBackgrounded = false; /**< Boolean to keep track if the app is backgrounded*/
    private GroupFeature[] mFeaturesList; /**< The list of all the features available on the starter */
    private Callback mCallbacks = null; /**< Callback to send msg to the activity owning this fragment*/
    private ADSButtonFragment mSaveConfigurationButton = null; /**< Fragment of the button on the bottom of the page*/
    private HashMap<String, String> mChangesDictionary = null; /**< The key is the feature ID and the value is the selected option*/
    private Map<String, String> mSelectedOption = null; /**< The key is the feature ID and the value is the selected option*/
    private ArrayList<FragmentTransaction> mFragmentTransactions = null; /**< The list of fragment transactions to execute on the UI thread*/
    private ConfigureStarterRequestManager mConfigureStarterRequestManager = null; /**< The manager in charge of sending the request to the server*/
    private ProgressDialog mHud;

    public static ConfigureStarterFragment newInstance(){
        return new ConfigureStarterFragment();
    }

    public void setCallbacks(Callback callback) {
        mCallbacks = callback;
    }

    @Override
    public void onClick(final ADSButtonFragment fragment) {
        // Saving needs at least one pending change. onCreateView must have run first, because it
        // creates mChangesDictionary.
        if(mChangesDictionary.size() > 0){
            saveConfiguration();
        }
        else{
            Toast.makeText(getActivity(),getString(R.string.make_selection_before_flashing),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        Log.i("ConfigureStarterFragment", "onCreateView call");
        mRootView = inflater.inflate(R.layout.configure_starter, container, false);

        //Log a UI event
        FirebaseLogger.log("ConfigureStarterFragment", getActivity());

        //Initialize all the fields
        mConfigureStarterRequestManager = new ConfigureStarterRequestManager(getActivity().getApplicationContext());
        mChangesDictionary = new HashMap<>();
        mSelectedOption = new HashMap<>();
        mFragmentTransactions = new ArrayList<>();
        // The host activity must be MainActivity. The progress dialog belongs to it and is shared.
        mHud = ((MainActivity) getActivity()).mHud;

        //get the height of the screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Usable height is the display height minus the action bar, in pixels.
        mHeightOfScreen = size.y - getActionBarHeight();


        //resize the main layout to this height
        float scale = getResources().getDisplayMetrics().density;
        // Converts 27dp to pixels, rounded to nearest. For example, density 2.0 gives 27*2+0.5 =
        // 54.
        int topMargin = (int) (27 * scale + 0.5f);
        LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.pagerLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.height = mHeightOfScreen - topMargin;

        //Show the HUD
        mHud.setMessage (getString(R.string.synchronizing));
        mHud.show();

        //Get the frame index
        if(getArguments().containsKey("frameIndex") ){
            mFrameIndex = getArguments().getInt("frameIndex");
        }
        else{
            Log.e("ConfigureStarterFragment", "The Bundle args doens't contain a frameIndex");
        }

        //Make a request for all the configuration of the starter
        mConfigureStarterRequestManager.createRequestConfigureStarter(mFrameIndex,createRequestCallback);

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Transactions committed after the state is saved throw IllegalStateException. This flag
        // holds them back until onResume.
        mIsAppBackgrounded = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        mIsAppBackgrounded = false;
        // Commits any transactions queued while the fragment was paused.
        executeFragmentTransactions();
    }

    /**
     * Function called when the tab of the view can be created
     */
    private void completeView(JSONObject response){

        Log.i("ConfigureStarterFragment", "completeView is called");
        //Get the current value for each feature
        mSelectedOption = getSelectedOptionFromJson( response );

        //Get the features list and split them in groups
        mFeaturesList = splitFeaturesInGroup( getFeaturesFromJson(response) );

        //If the number of page is good
        if(mNbTab > 0) {

            //Set all the titles of the page
            final String[] titles = new String[mNbTab];
            for(int i = 0; i<mNbTab; i++){
                // Titles are 1-based: "group 1" through "group mNbTab".
                titles[i] = "group " + String.valueOf(i+1);
            }

            //Setup the pager
            ViewPager pager = (ViewPager) mRootView.findViewById(R.id.pager);
            pager.setAdapter(new ViewPagerAdapter(getFragmentManager(), mFeaturesList, configureCallback, titles));
            SlidingTabLayout tabs = (SlidingTabLayout) mRootView.findViewById(R.id.sliding_tabs);
            tabs.setViewPager(pager);

            //Hud can be removed
            mHud.hide();
        }else{
            Log.e("ConfigureStarterFragment", "error number of tab is null");
            mHud.hide();
        }
    }

    /**
     * Function to split the features in groups, using the part of their id before "-" as the group number
     * @param features The list of features to split
     * @return  The array of groups of features
     */
    private GroupFeature[] splitFeaturesInGroup(ArrayList<Feature> features) {

        //Create the group features
        GroupFeature[] groupFeatures = new GroupFeature[mNbTab];
        for(int i = 0 ; i < mNbTab ; i++){
            groupFeatures[i] = new GroupFeature();
        }

        //Fill the groups
        for(int i = 0 ; i < features.size() ; i++){
            // The group number is the part of the id before "-", minus one. For example, id
            // "2-xyz" goes to groupFeatures[1]. That number must lie between 1 and mNbTab, or the
            // array index is out of range.
            groupFeatures[Integer.parseInt(features.get(i).getId().split("-")[0]) - 1].addFeature( features.get(i) );
        }

        return groupFeatures;
    }

    /**
     * Function to get all the options currently selected in the starter from a json object
     * @param response The json response
     * @return the map, key -> id, value - index of selected option
     */
    private Map<String, String> getSelectedOptionFromJson(JSONObject response) {
        Map<String,String> map = new HashMap<>();
        try {
            // If "map" is missing, an empty map is returned, and every feature then falls back to
            // option "0".
            JSONObject features = response.getJSONObject("map");
            Iterator<?> keys = features.keys();

            //Loop through all the features in the map
            while( keys.hasNext() ) {
                String key = (String) keys.next();
                JSONObject feature = features.getJSONObject(key);

                //Add the feature to the list
                map.put(key, feature.getString("option"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Function to get all the features from a JSON object (request answer) and create the object Feature
     * @param response The JSON object to parse
     * @return  The array list of all the features
     */
    private ArrayList<Feature> getFeaturesFromJson(JSONObject response) {

        ArrayList<Feature> features = new ArrayList<>();

        try {
            JSONObject JSonFeatures = response.getJSONObject("Features");
            Iterator<?> keys = JSonFeatures.keys();

            //Loop through all the features in the map
            while( keys.hasNext() ) {
                String key = (String) keys.next();
                JSONObject JSonFeature = JSonFeatures.getJSONObject(key);

                //Get all the options
                JSONArray JSonOptions = JSonFeature.getJSONArray("options");
                String id = JSonFeature.getString("id");

                ArrayList<FeatureOption> options = new ArrayList<>();
                for (int i = 0; i < JSonOptions.length(); i++) {
                    // Ids must look like "<group>-<name>". An id without "-" gets no options and
                    // does not affect mNbTab.
                    if( id.contains("-") ){
                        String[] split = id.split("-");
                        String featureName = split[1];
                        FeatureOption option = new FeatureOption(featureName, JSonOptions.getString(i));
                        options.add(option);
                        int indexTab = Integer.parseInt(split[0]);
                        // mNbTab keeps the highest group number seen and is never reset. An id
                        // with no options never reaches this code, so it does not count.
                        if(mNbTab < indexTab){
                            mNbTab = indexTab;
                        }
                    }
                    else{
                        Log.e("ConfigureStarterFragment", "the id in the json does not contain - ");
                    }
                }

                //Add the feature to the array list
                if(mSelectedOption.get(id) != null) {
                    Feature feature = new Feature(id, JSonFeature.getString("rsuFeatureName"), Feature.FEATURE_TYPE.DropDown, Feature.FEATURE_DEVICE.Starter, options, mSelectedOption.get(id));
                    features.add(feature);
                }
                else{
                    features.add(new Feature(id, JSonFeature.getString("rsuFeatureName"), Feature.FEATURE_TYPE.DropDown, Feature.FEATURE_DEVICE.Starter, options, "0"));
                    Log.w("ConfigureStarterFragment", "the id = " + id + " doesn't contain a selected option, so we select the option 0");
                    // A feature with no current selection defaults to option "0". It is also
                    // recorded as a pending change, so the save button appears and a save writes
                    // that default.
                    mChangesDictionary.put(id, "0");
                    showButtonSaveConfiguration();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return features;
    }

    /**
     * Function to convert a size in DP to an actual size in pixel depending on the density of the screen
     * @param sizeInDp The size in DP
     * @return The size in pixel
     */
    private int getPixelSize(int sizeInDp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 53dp at density 1.5 gives 79.5+0.5 = 80.
        return (int) (sizeInDp * scale + 0.5f);
    }

    /**
     * Function to show the button to save the configuraion
     */
    private void showButtonSaveConfiguration() {
        if (mSaveConfigurationButton == null) {
            LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.pagerLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // The pager shrinks by 83dp to make room for the 53dp button frame below it.
            params.height = mHeightOfScreen - getPixelSize(83);

            layout = (LinearLayout) mRootView.findViewById(R.id.configuration_button_frame);
            params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.height = getPixelSize(53);

            // Add the button to save the configuration to the UI thread transactions
            mSaveConfigurationButton = new ADSButtonFragment();
            mSaveConfigurationButton.setTitleString(getString(R.string.save_configuration));
            mSaveConfigurationButton.setCallback(this);
            mSaveConfigurationButton.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);
            // Queued rather than committed here, so it follows the background rule in
            // executeFragmentTransactions.
            mFragmentTransactions.add(getFragmentManager().beginTransaction()
                    .add(R.id.configuration_button_frame, mSaveConfigurationButton, "addButton"));

            executeFragmentTransactions();
        }
    }

    /**
     * Function to get the action bar height available
     * @return The size of the action bar in pixel
     */
    private int getActionBarHeight(){
        TypedValue tv = new TypedValue();
        int actionBarHeight;

        // From API 11 the height comes from the theme's actionBarSize. It is 0 if the theme does
        // not define that attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }
            else{
                actionBarHeight = 0;
            }
        }
        else{
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Function to save the configuration changes selected by the user
     */
    private void saveConfiguration() {

        //Send a request to the server to save the selected option data
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mHud.show();
                mHud.setMessage(getString(R.string.synchronizing));
                mConfigureStarterRequestManager.setConfigurations(mChangesDictionary, setConfigurationsCallback);
            }
        });
    }

    /**
     * Callback for the update of the starter EEPROM
     */
    private Callback configureDeviceHandler = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            // After a successful flash the request is confirmed. If the flash fails, the request
            // is reported as failed instead.
            confirmRequest();
        }

        @Override
        public void handleFail(Object... params) {
            failRequest(params);
        }
    };

    /**
     * Callback for the configuration fail request
     */
    private Callback failConfigRequestCallback = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            // Both outcomes of reporting the failure end in the same "save failed" alert.
            deviceFlashFailed(params);
        }

        @Override
        public void handleFail(Object... params) {
            deviceFlashFailed(params);
        }

    };

    /**
     * Callback for the configuration confirm request
     */
    private Callback confirmRequestCallback = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            requestStatusUpdatedToComplete();
        }

        @Override
        public void handleFail(Object... params) {
            // A single DefaultErrorMessage from the manager is shown as is. Any other payload is
            // replaced by a generic confirmation error.
            if (params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) params[0]);
            }
            else {
                String error_title = getString(R.string.error);
                String error_message = getString(R.string.error_confirming_configuration_request);
                showError(new DefaultErrorMessage(error_title, error_message));
            }
        }
    };

    /**
     * Callback for request made to save the update request
     */
    private Callback setConfigurationsCallback = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            // Success must carry exactly one JSONObject. Anything else is only logged, and the HUD
            // stays visible.
            if(params.length == 1 && params[0] instanceof JSONObject){
                downloadedRequest((JSONObject)params[0]);
            }
            else{
                Log.e("ConfigureStarterFragment", "Error in the response of downlaod request");
            }
        }

        @Override
        public void handleFail(Object... params) {
            if (params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) params[0]);
            }
            else {
                String error_title = getString(R.string.error);
                String error_message = getString(R.string.error_configure_starter);
                showError(new DefaultErrorMessage(error_title, error_message));
            }
        }
    };

    /**
     * Callback for request made to create the request
     */
    private Callback createRequestCallback = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            if(params.length == 1 && params[0] instanceof JSONObject){
                JSONObject response = (JSONObject)params[0];
                completeView(response);
            }
            else{
                Log.e("ConfigureStarterFragment", "The response doesn't contain a JSON object !");
            }
        }

        @Override
        public void handleFail(Object... params) {
            if (params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                RequestFailed((DefaultErrorMessage) params[0]);
            }
            else {
                String error_title = getString(R.string.error);
                String error_message = getString(R.string.error_creating_request);
                RequestFailed(new DefaultErrorMessage(error_title, error_message));
            }
        }
    };

    /**
     * Callback for when the user change the value for a feature
     */
    private Callback configureCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            if(params.length == 2 && params[0] instanceof String && params[1] instanceof String) {
                Log.w("ConfigureStarterFragment", "Changed feature id :" + params[0] + " Changed to: " + params[1]);
                // A later change to the same feature id overwrites the earlier one. Only the last
                // choice per feature is sent.
                mChangesDictionary.put((String)params[0], (String)params[1]);
                Log.i("ConfigureStarterFragment", "mChangesDictionary = " + mChangesDictionary.toString());

                // Show the save configuration button, if not shown
                if(mSaveConfigurationButton == null){
                    showButtonSaveConfiguration();
                }
            }
            else{
                Log.e("ConfigureStarterFragment", "Error in the type of the argument of the callback configureCallback");
            }
        }

        @Override
        public void handleFail(Object... params) {
        }
    };

    private Callback redetectCallback = new Callback() {

        @Override
        public void handleSuccess(Object... params) {
            AlertDialog message = AlertBox.createAlertBoxWithOneButtonAndAction(getString(R.string.configuration_complete), getString(R.string.configuration_saved_successfully), getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, getActivity());
            message.show();
        }

        @Override
        public void handleFail(Object... params) {

        }

    };

    private void downloadedRequest( JSONObject response ){
        mHud.setMessage( getString(R.string.configure_starter));

        ArrayList<byte[]> byteArray = new ArrayList<>();

        try {

            // If "body" or "eepromMap" is missing, the device update is never started and the HUD
            // keeps showing its message.
            String configEEPROM = response.getJSONObject("body").getString("eepromMap");

            // eepromMap is a list of entries separated by commas. Each entry needs at least four
            // hex characters. For example, "0A1F" logs page 0A and byte 1F, and the whole entry is
            // decoded and sent. A shorter entry throws StringIndexOutOfBoundsException, which the
            // JSONException catch does not handle.
            String[] configurationBytes = configEEPROM.split(",");
            for( String entry : configurationBytes ){
                String configPageStr = entry.substring(0, 2);
                byte[] configBytes = StringUtils.getDataFromHexString(entry.substring(2,4));
                byte configPage = StringUtils.getDataFromHexString(configPageStr)[0];
                Log.i("ConfigureStarterFragment","Configuration bytes = "+StringUtils.getHexStringFromData(configBytes)+" configuration page = "+StringUtils.getHexStringFromData(configPage));
                byteArray.add(StringUtils.getDataFromHexString(entry));
            }

            DeviceManager.getShared().updateStarterEEprom(byteArray, configureDeviceHandler);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void failRequest(final Object... params) {
        // Convert to UI Thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mConfigureStarterRequestManager.failRequest(failConfigRequestCallback);
            }
        });
    }

    private void confirmRequest() {
        // Convert to UI Thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mConfigureStarterRequestManager.confirmRequest(confirmRequestCallback);
            }
        });
    }

    private void requestStatusUpdatedToComplete() {
        // Convert to UI Thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Clear configuration save button
                mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(mSaveConfigurationButton));
                executeFragmentTransactions();
                // Reset only after the removal is queued. showButtonSaveConfiguration and
                // configureCallback test for null to decide whether to add the button again on the
                // next change.
                mSaveConfigurationButton = null;
                LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.configuration_button_frame);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.height = 0;
                layout = (LinearLayout) mRootView.findViewById(R.id.pagerLayout);
                params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.height = mHeightOfScreen - getPixelSize(27);

                // Ask the owning activity to redetect the module
                if(mCallbacks != null){
                    mHud.setMessage(getString(R.string.redetecting));
                    // redetectCallback is passed as the argument, and the HUD stays up with the
                    // redetecting message. Without an owner, the flow ends here with the HUD
                    // hidden.
                    mCallbacks.handleSuccess(redetectCallback);
                }
                else{
                    mHud.hide();
                }
            }
        });
    }

    private void deviceFlashFailed(final Object... params) {
        // Only a call with no arguments shows the alert and hides the HUD. Any argument is just
        // logged.
        if(params.length == 0) {
            //Convert to UI Thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    mHud.hide();
                    AlertDialog alert = AlertBox.createAlertBoxWithOneButton(getString(R.string.error), getString(R.string.save_configuration_failed), getActivity());
                    alert.show();
                }
            });
        }else{
            Log.e("ConfigureStarterFragment", "Error in deviceFlashFailed, wrong arg passed ! ");
        }
    }

    private void showError(final DefaultErrorMessage errorMessage) {

        //Convert to UI Thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mHud.hide();
                AlertDialog alert = AlertBox.createAlertBoxWithOneButton(errorMessage, getActivity());
                alert.show();
            }
        });
    }

    private void RequestFailed(final Object... params) {
        // Other payloads are ignored, so no alert is shown and the HUD stays visible.
        if(params.length == 1 && (params[0] instanceof DefaultErrorMessage)) {
            //Convert to UI Thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    DefaultErrorMessage errorMessage = (DefaultErrorMessage)params[0];
                    AlertDialog alert = AlertBox.createAlertBoxWithOneButton(errorMessage, getActivity());
                    alert.show();
                    mHud.hide();
                }
            });
        }
    }

    /**
     * Function to execute all the transaction waiting for the app is in the foreground
     */
    private void executeFragmentTransactions(){
        // While paused, queued transactions stay in the list until onResume runs this again. The
        // list is read when the posted runnable runs, so anything queued before then is committed
        // too.
        if(!mIsAppBackgrounded){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    for(int i = 0; i < mFragmentTransactions.size() ; i++){
                        mFragmentTransactions.get(i).commit();
                    }
                    mFragmentTransactions.clear();
                }
            });
        }
    }
}
