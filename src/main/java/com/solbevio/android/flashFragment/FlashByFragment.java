/*
 * Drives the screen that takes a user from a newly created flash request to a flashed module.
 * onCreate asks FlashByRequestManager for a request, and the response enters createdRequest.
 * Depending on the flash type, createdRequest starts the vehicle chain (make, year, model, trim),
 * the firmware chain (install method, firmware family, version), the user-firmware list, or a
 * direct slave download. Each step adds an ExpandableGridFragment picker whose click fires the
 * next server call. Picking a version adds a ConfigureFragment, after which the flash button
 * refreshes serials, downloads the firmware, flashes it through DeviceManager or simulates it in
 * demo mode, and confirms or fails the request. Fragment changes go through the shared
 * mFragmentTransactions queue, and expandableFragmentsList keeps the pickers in order so that
 * toggling one removes every later step.
 */
package com.solbevio.android.flashFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solbevio.android.R;
import com.solbevio.android.button.ADSButtonFragment;
import com.solbevio.android.button.ADSButtonOnClickCallback;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.common.FlashRequestObject;
import com.solbevio.android.configure.ConfigureFragment;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.expandable.ExpandableGridFragment;
import com.solbevio.android.gridview.OnSectionTogglePressListener;
import com.solbevio.android.gridview.OnSectionableItemClickListener;
import com.solbevio.android.gridview.SectionableItem;
import com.solbevio.android.hermes.resources.ArrayUtils;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.mainpackage.WeblinkApp;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Download;
import com.solbevio.android.requestManagers.FlashByRequestManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jim.h.common.android.lib.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashByFragment extends Fragment implements OnSectionTogglePressListener {

    // Sets the callbacks used for the redetection after a successful flash
    public void setCallbacks(Callback callbacks) {
        // Stored for deviceFlashedSuccessfully, which calls its handleSuccess with
        // redetectCallback as the argument, so the host can report back when redetection ends. If
        // it is never set, a successful flash logs a warning and skips redetection.
        mCallbacks = callbacks;
    }

    /**
     * Uses the runtime class name, so a subclass logs under its own name rather than
     * FlashByFragment.
     */
    private final String TAG = this.getClass().getName();

    private static final String ARG_FRAMEINDEX = "frameIndex";
    private static final String ARG_FLASHTYPE = "flashType";
    /**
     * Serves both as the JSON key of the makes array in the get-makes response and as the fragment
     * tag of the makes picker. OnSectionToggle compares the toggled fragment's tag against it to
     * tell that the makes section was reopened.
     */
    private static final String MAKES_TAG = "makes";

    /**
     * Read in onCreate from the shared FlashRequestObject and switched to FlashByFirmwareSlave
     * when the user accepts the slave flash. createdRequest and onCreateOptionsMenu both branch on
     * it.
     */
    private FlashByRequestManager.FLASH_TYPE currentFlashType;
    private FlashByRequestManager requestManager = null;
    private ConfigureFragment configureFrag;
    /**
     * Index into DeviceManager's device list for the module being flashed. It starts at 0, is
     * replaced in onCreate by the value in FlashRequestObject, and becomes 1 for the slave flash.
     * Every device lookup in this class goes through it.
     */
    private int frameIndex = 0;
    /**
     * Progress HUD borrowed from MainActivity in onCreateView. It is null until then, which is why
     * showHud and hideHud check it first.
     */
    private ProgressDialog hud;
    /**
     * Holds a create-request response that arrived before the view existed, so that onCreateView
     * can replay it through createdRequest.
     */
    private JSONObject createRequestResponse;

    /**
     * viewWasCreated gates createdRequest. fetchedFirstQuery records that a response is waiting in
     * createRequestResponse for onCreateView.
     */
    private boolean viewWasCreated = false;
    private boolean fetchedFirstQuery = false;

    /**
     * The flash or retry button. It is null whenever the button is not on screen, and
     * removeFlashButton relies on that to avoid queuing a second removal.
     */
    private ADSButtonFragment flashButtonFragment = null;

    /**
     * Server arrays kept so that the click listeners can map a clicked position back to its JSON
     * entry and read the id sent in the next request.
     */
    private JSONArray protocols;
    /**
     * Flat list of every firmware family object across all headings, in the order their items were
     * built. The family click listener indexes it by the clicked position.
     */
    private ArrayList<JSONObject> firmwareFamiliesList;
    /**
     * Flat list of every firmware object across all non-empty groups, in build order. The version
     * click listener reads the id, name and version from it.
     */
    private ArrayList<JSONObject> firmwaresList;
    private JSONArray trims;

    /**
     * Built once when the fragment is constructed, from the application context, so it does not
     * need an attached activity. It is shown for any JSON parse failure in this class.
     */
    private final DefaultErrorMessage jsonError = new DefaultErrorMessage(WeblinkApp.getContext().getString(R.string.json_error), WeblinkApp.getContext().getString(R.string.json_could_not_be_parsed));
    /**
     * Horizontal flash progress dialog. setDialog creates a fresh one for each attempt, and it is
     * hidden on success, on failure and when the slave prompt appears.
     */
    private ProgressDialog progressFlash = null;
    /**
     * The success or failure box currently on screen. It is removed at the start of the next flash
     * attempt.
     */
    private FlashResultBoxFragment flashResultBox = null;

    /**
     * Last fetched arrays for the vehicle pickers. The VIN auto-selection and the click listeners
     * look up ids in them by position.
     */
    private JSONArray makes = null;
    private JSONArray years = null;
    private JSONArray models = null;

    /**
     * Intent extra that carries the scanner's decoded text, and the request code onActivityResult
     * matches to recognise a scan result.
     */
    private final static String SCAN_RESULT = "SCAN_RESULT";
    private final static int VIN_SCAN_ID = 13;

    /**
     * An empty value means no install-guide button appears after a successful flash. It is set
     * from an optional field of the set-firmware response.
     */
    private String installGuideUrl = "";

    /**
     * Pickers in the order they were added to the layout, so the last element is the deepest step.
     * OnSectionToggle pops from the end, and hideAllToggleButtons walks all of them.
     */
    private ArrayList<ExpandableGridFragment> expandableFragmentsList = new ArrayList<ExpandableGridFragment>();

    /**
     * Simulated percentage for demo mode, advanced once per timer tick by updateDemoFlashBar.
     */
    private int demoprogress = 0;
    private Timer demoTimer;

    /**
     * isVinScanFinished hides the camera action once a make is chosen. isVinScanAllowed comes from
     * the vinAllowed flag of the create-request response. A scan starts only when the first is
     * false and the second is true.
     */
    private boolean isVinScanFinished = false;
    private boolean isVinScanAllowed = false;

    /**
     * True between onSaveInstanceState and onResume. While it is true, queued transactions are
     * held instead of committed.
     */
    private boolean isAppBackgrounded = false;
    /**
     * Queue of pending fragment transactions shared by every add and remove in this class, flushed
     * by executeFragmentTransactions.
     */
    private ArrayList<FragmentTransaction> mFragmentTransactions = new ArrayList<FragmentTransaction>();

    /**
     * Error from a failed flash or a failed confirm. deviceFlashFailed shows it instead of the
     * generic message, and it is cleared before each new attempt.
     */
    private DefaultErrorMessage flashErrorMessage = null;
    private Callback mCallbacks = null;
    /**
     * Non-null once a VIN has been scanned. The year and model pickers then disable auto click, so
     * the VIN values can drive the choice.
     */
    private String mBarcode = null;
    /**
     * Ids from the VIN lookup. A value of 0 means nothing is pending, and each id is reset to 0
     * once its match is clicked, so it is applied only once.
     */
    private int mVehicleMakeId = 0;
    private int mVehicleYear = 0;
    private int mVehicleModelId = 0;
    /**
     * Name and version of the selected firmware, recorded when a version is clicked and used when
     * building the device record in deviceFlashFailed.
     */
    private String mFirmwareNameChoosed = null;
    private String mFirmwareVersionChoosed = null;
    /**
     * Items of the most recently built picker; the VIN callbacks click the entry at the matched
     * index of this list. mItemsMake keeps the makes list, because mItems is replaced when the
     * year and model pickers are built.
     */
    private ArrayList<SectionableItem> mItems = null;
    private ArrayList<SectionableItem> mItemsMake = null;
    /**
     * Kept so that the VIN flow can click into the makes, years and models pickers from code.
     */
    private ExpandableGridFragment mMakesPickerFragment = null;
    private ExpandableGridFragment mYearsPickerFragment = null;
    private ExpandableGridFragment mModelPickerFragment = null;

    /**
     * Set from the download response. Together with the device's has-slave option, it decides
     * whether the slave prompt appears after confirmation.
     */
    private boolean hasDependency = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment, with saved state present, does not restart the flow. It goes
        // through onDestroy and returns before a request manager or request is created.
        if (savedInstanceState != null) {
            onDestroy();
            return;
        }
        Log.i(TAG, "onCreate");

        //To retrieve informations about the device
        currentFlashType = FlashRequestObject.getSharedInstance().mFlashType;
        // FlashRequestObject carries the flash type and device index chosen before this screen was
        // opened.
        frameIndex = FlashRequestObject.getSharedInstance().mFrameIndex;
        requestManager = new FlashByRequestManager(getActivity());
        // A request is created only when frameIndex points at a connected device. For example,
        // with one device and frameIndex 1, the size check fails and the fragment tears itself
        // down instead.
        if(DeviceManager.getShared().getDevices().size() > frameIndex) {
            Device currentDevice = DeviceManager.getShared().getDevices().get(frameIndex);
            Log.i(TAG, "Creating request with this serial : " + currentDevice.getSerial() );
            // The response arrives asynchronously in createRequestCallback, which can run either
            // before or after onCreateView.
            requestManager.createRequest("pluginkey", currentDevice.getSerial(), currentDevice.getBootloaderVersion(), currentFlashType, createRequestCallback);
        } else {
            onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.flash_by, container, false);
        FirebaseLogger.log("FlashByFragment", getActivity());
        // Must be set before the replay below, because createdRequest acts only when this flag is
        // true; otherwise it would just store the response again.
        viewWasCreated = true;

        if(fetchedFirstQuery){
            createdRequest(createRequestResponse);
        }

        // Requires the host activity to be MainActivity. The HUD shows the synchronizing message
        // until the first picker or an error hides it.
        hud = ((MainActivity) getActivity()).mHud;
        hud.setMessage(getString(R.string.synchronizing));
        showHud();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the background flag first, so that the flush below commits the transactions
        // queued while the state was saved.
        isAppBackgrounded = false;
        executeFragmentTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Committing a fragment transaction after the state is saved throws IllegalStateException,
        // so from here on executeFragmentTransactions only queues.
        isAppBackgrounded = true;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // Cleared so that a late create-request response is stored instead of driving a destroyed
        // view. The manager's pending request is cancelled as well.
        viewWasCreated = false;
        setHasOptionsMenu(true);
        requestManager.cancelRequest();
        super.onDestroyView();
    }

    @Override
    public void OnSectionToggle(String section, ExpandableGridFragment Frag) {
        // Reopening the makes section starts the vehicle choice over. The VIN scan is offered
        // again, and the menu is rebuilt so the camera action can return.
        if (Frag.getTag() != null && Frag.getTag().equals(MAKES_TAG))
        {
            isVinScanFinished = false;
            getActivity().invalidateOptionsMenu();
        }

        showHud();
        // Computed before the loop. If the toggled picker is already the last one, nothing is
        // popped and no server reset is needed.
        boolean laterSectionsRemoved = !expandableFragmentsList.get(expandableFragmentsList.size() - 1).equals(Frag);
        // Remove every section added after the toggled one
        while (!expandableFragmentsList.get(expandableFragmentsList.size() - 1).equals(Frag)) {
            int lastIndex = expandableFragmentsList.size() - 1;
            // Example: with the list holding makes, years and models and makes toggled, models and
            // then years are queued for removal, leaving only makes.
            mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(expandableFragmentsList.get(lastIndex)));
            expandableFragmentsList.remove(lastIndex);
        }
        // Removals are committed before the flash button and configuration are torn down, because
        // those depend on the picks that were just discarded.
        executeFragmentTransactions();

        removeFlashButton();
        // The configuration fragment belongs to the chosen firmware, so any toggle discards it. It
        // is created again when a version is picked.
        if (configureFrag != null) {
            mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(configureFrag));
            executeFragmentTransactions();
            configureFrag = null;
        }

        if (laterSectionsRemoved) {
            // Asks the server to reset the request to the toggled step, using the picker's
            // identifier string, such as "vehicle" for any vehicle picker or "protocol" for the
            // install method. requestReinitializedCallback then hides the HUD.
            requestManager.reinitializeRequest(Frag.getIdentifierString(), requestReinitializedCallback);
        } else {
            hideHud();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hides the HUD shown when the scanner was launched, whatever the result.
        hideHud();
        if(requestCode == VIN_SCAN_ID && resultCode == Activity.RESULT_OK && data.hasExtra(SCAN_RESULT))
        {
            showHud();
            mBarcode = data.getStringExtra(SCAN_RESULT);

            // Accepts 17 to 20 characters inclusive. A 17-character scan goes to setVehicleVin,
            // while a 16-character scan shows the invalid-VIN error.
            if (mBarcode.length() >= 17 && mBarcode.length() <= 20)
            {
                Log.i(TAG, "Good VIN = " + mBarcode);
                requestManager.setVehicleVin(mBarcode, setVehicleVinCallback);
            }
            else
            {
                Log.e(TAG, "Wrong VIN = " + mBarcode);
                showError(new DefaultErrorMessage((getString(R.string.error)), getString(R.string.invalid_vin)));
            }
        }
        else
        {
            Log.e(TAG, "Error in the result of onActivityResult");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The camera action appears only in the vehicle flow, before a make is chosen, and only on
        // devices with both a camera and autofocus.
        if (currentFlashType == FlashByRequestManager.FLASH_TYPE.FlashByVehicle &&
                isVinScanFinished == false &&
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
        {
            // Showing the camera button in the action bar
            Log.i(TAG, "camera is visible");
            inflater.inflate(R.menu.flash_by_code_bar_menu, menu);
        }
        else if (isVinScanFinished == true)
        {
            Log.i(TAG, "hiding the camera");
            inflater.inflate(R.menu.menu, menu);
        }
        else
        {
            Log.e(TAG, "issue in the choosing of hiding or showing the camera");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A scan starts only when the server allowed VIN scanning and no make has been chosen yet.
        // Any other item is only logged, and true is returned either way, so the event counts as
        // consumed.
        if (item.getItemId() == R.id.action_scan && isVinScanAllowed == true && isVinScanFinished == false)
        {
            showHud();

            // Setting the VIN reader intent...
            Intent vinScannerIntent = new Intent(getActivity(), CaptureActivity.class);
            // Limits the scanner to Code 39 and Data Matrix. The result comes back in
            // onActivityResult under VIN_SCAN_ID.
            vinScannerIntent.putExtra("SCAN_FORMATS", "CODE_39,DATA_MATRIX");
            startActivityForResult(vinScannerIntent, VIN_SCAN_ID);
        }
        else
        {
           Log.e(TAG, "No action was found for the button in the action bar with the id : " + item.getItemId());
        }
        return true;
    }

    public void deviceFlashFailed() {
        // Reached from confirmRequestHandler and failRequestCallback. The device's hardware name,
        // serial and bootloader are passed with the chosen firmware name and version into a Device
        // record.
        Device currentDevice = DeviceManager.getShared().getDevices().get(frameIndex);
        Device singleDevice = new Device();// helper to convert to json
        singleDevice.toJSON(currentDevice.getHardwareName(), currentDevice.getSerial(), currentDevice.getBootloaderVersion(), mFirmwareNameChoosed, mFirmwareVersionChoosed);
        Handler handler = new Handler(Looper.getMainLooper());
        // The UI work is posted to the main looper, because the failure callbacks can arrive on
        // another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "should hide hud.");
                hideHud();
                progressFlash.hide();
                // A stored server message from failRequest or the confirm step takes precedence
                // over the generic flash-failed text.
                if (flashErrorMessage != null) {
                    AlertBox.createAlertBoxWithOneButton(flashErrorMessage, getActivity()).show();
                } else {
                    AlertBox.createAlertBoxWithOneButton(getString(R.string.error), getString(R.string.flash_failed), getActivity()).show();
                }
                // addDefaultFailBox stores the box in flashResultBox, so pressing retry removes it
                // in continueWithFlashAfterSerialCheck before flashing again.
                addDefaultFailBox();
                // The flash button, unless removed for the slave prompt, stays and is relabelled,
                // so the same configuration can be flashed again.
                if (flashButtonFragment != null) {
                    flashButtonFragment.setTitleString(getString(R.string.retry_flash));
                }
            }
        });
    }

    public void showFlashButton() {
        // Not called within this class. It builds a new orange button in buttonContentFrame, the
        // same frame the install-guide button uses later, and its click goes to
        // flashButtonCallback.
        flashButtonFragment = new ADSButtonFragment();
        flashButtonFragment.setTitleString(getString(R.string.flash_module));
        flashButtonFragment.setCallback(flashButtonCallback);
        flashButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.buttonContentFrame, flashButtonFragment, "addFlashButton"));
        executeFragmentTransactions();
    }

    public void configurationsReadyToFlash() {
        // Not called within this class. It moves the flow from saved configurations to the
        // download, whose result goes to downloadedRequest.
        Log.i(TAG, "downloading firmware code");
        hud.setMessage(getString(R.string.downloadingFirmware));
        requestManager.downloadRequest(downloadedRequestCallback);
    }

    public void confirmRequest() {
        // Not called within this class. It posts the confirm call to the main looper, and
        // confirmRequestHandler then chooses between the slave prompt and success.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.confirmRequest(confirmRequestHandler);
            }
        });
    }

    public void confirmRequestError(final DefaultErrorMessage errorMsg) {
        // Routes an error reported from outside through the same handler as a failed confirm, so
        // the message is stored and deviceFlashFailed runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                confirmRequestHandler.handleFail(errorMsg);
            }
        });
    }

    /***************************************************************************************************
     *                                           HELPER METHODS                                        *
     ***************************************************************************************************/

    private void showHud() {
        // hud is assigned only in onCreateView; before that, the call is logged and skipped.
        if (hud != null) {
            hud.show();
        } else {
            Log.e(TAG, "hud == null !");
        }
    }

    private void hideHud() {
        if (hud != null) {
            hud.hide();
        } else {
            Log.e("FlashByfragment", "hud == null !");
        }
    }

    /*
    SET VEHICLE FLOW
    1.getVehiclesMakes
    2.getVehicleYears (selected make)
    3.getVehicleModels (selected year)
    4.getVehicles (selected model)
    5.setVehicle (selected trim)
     */

    private Callback createRequestCallback = new Callback() {
        // Success expects exactly one JSONObject argument. Anything else, including zero or two
        // arguments, is reported as a create-request error. Most callbacks below check their
        // arguments the same way.
        @Override
        public void handleSuccess(Object... objects) {
            if (objects.length == 1 && objects[0] instanceof JSONObject) {
                createdRequest((JSONObject) objects[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arg, we except an Json object from create request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }

        @Override
        public void handleFail(Object... objects) {
            // A failure carrying exactly one DefaultErrorMessage shows that message as is.
            // Otherwise a generic message is built from resources.
            if (objects.length == 1 && objects[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) objects[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }
    };

    private Callback createRequestSlaveCallback = new Callback() {
        // Handles arguments the same way as createRequestCallback. By the time the slave response
        // arrives, currentFlashType is FlashByFirmwareSlave, so createdRequest goes straight to
        // the download.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                createdRequest((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arg, we except an Json object from create request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }
    };

    private Callback getVehicleMakesCallback = new Callback() {
        // The get-makes response goes to initMakesFragment, which builds the first vehicle picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                initMakesFragment((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arg, we except an Json object from get vehicle make request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setVehicleMakeCallback = new Callback() {
        // Passed to getVehicleYears after a make is picked. Its response holds the years and
        // builds the year picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedVehicleYears((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from set vehicle make");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the vehicle make request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setVehicleYearCallback = new Callback() {
        // Passed to getVehicleModels after a year is picked. Its response builds the model picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedVehicleModels((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from set vehicle year");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the vehicle year request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setVehicleIdCallback = new Callback() {
        // Passed to getVehicles after a model is picked. The vehicles array in the response
        // becomes the trim picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedVehicleTrims((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from set vehicle id");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the vehicle id request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setVehicleCallback = new Callback() {
        // The success payload of setVehicle is not read. Setting the trim only moves the flow on
        // to the install-method or firmware-family step.
        @Override
        public void handleSuccess(Object... args) {
            managerSetVehicleId();
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the vehicle trim request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback getProtocolsCallback = new Callback() {
        // The protocols response builds the install-method picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedProtocols((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from get protocol");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the vehicle protocols request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback getFirmwareFamiliesCallback = new Callback() {
        // Used by setProtocol, both for the auto-selected protocol in createdRequest and for a
        // click in fetchedProtocolsClickListener, and by getFirmwareFamilies when
        // managerSetVehicleId skips the method step.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedFirmwareFamilies((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from get firmware families");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in getting the firmware families or setting protocol");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setFirmwareFamilyCallback = new Callback() {
        // The setFirmwareFamily response holds the firmwares grouped by heading, which fill the
        // version picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedFirmwares((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from set firmware family");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the firmware families or getting firmwares");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback setFirmwareIdCallback = new Callback() {
        // After setFirmware, updatedFirmwareId reads the optional install-guide URL and adds the
        // configuration fragment.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                updatedFirmwareId((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from set firmware id");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the firmware id or getting firmwares");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }
    };

    private Callback getUserFirmwaresRequestCallback = new Callback() {
        // The user-firmware flow skips vehicle, method and family, and goes straight to the
        // version picker.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                fetchedFirmwares((JSONObject) args[0]);
                hideHud();
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from create request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                Log.e("FlashByFragment", "Error in setting the firmware families or getting firmwares");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }
    };

    private Callback downloadedRequestCallback = new Callback() {
        // The download response feeds downloadedRequest, which starts the real or the simulated
        // flash.
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject) {
                downloadedRequest((JSONObject) args[0]);
            } else {
                Log.e("FlashByFragment", "Wrong arguments, we except an Json object from download request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_downloading_request)));
            }
        }
    };

    private Callback requestReinitializedCallback = new Callback() {
        // Completes the server reset started by OnSectionToggle. Success only hides the HUD, since
        // the remaining pickers are already in place.
        @Override
        public void handleSuccess(Object... args) {
            hideHud();
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_downloading_request)));
            }
        }
    };

    private Callback flashDeviceHandler = new Callback() {
        // Outcome of DeviceManager.flash. Success hands over to the configuration fragment's
        // startFlashing; failure first reports the request as failed on the server.
        @Override
        public void handleFail(Object... args) {
            failRequest(args);

        }

        @Override
        public void handleSuccess(Object... args) {
            configureFrag.startFlashing();
        }
    };

    private DialogInterface.OnClickListener clickYesFlashSlave = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Set before the request is created, because createdRequest switches on it when
            // createRequestSlaveCallback delivers the response.
            currentFlashType = FlashByRequestManager.FLASH_TYPE.FlashByFirmwareSlave;
            ArrayList<Device> devices;
            devices = DeviceManager.getShared().getDevices();

            // FIXME: get the slave device
            Device SlaveDevice = devices.get(1);
            Log.i("FlashByFragment", "Creating request for flashing slave with this serial : " + SlaveDevice.getSerial());

            // frameIndex moves to 1, so the download, flash and confirm steps that follow all use
            // the second device in DeviceManager's list.
            frameIndex = 1;
            // Sends the slave's serial and bootloader version along with the request id of the
            // current master request.
            requestManager.createRequestSlave("pluginkey", SlaveDevice.getSerial(), SlaveDevice.getBootloaderVersion(), currentFlashType, requestManager.getRequestId(), createRequestSlaveCallback);
    }};

    private DialogInterface.OnClickListener clickNoFlashSlave = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Declining skips the slave and finishes as a normal success, redetection included.
            deviceFlashedSuccessfully();
    }};

    private ADSButtonOnClickCallback installGuideCallback = new ADSButtonOnClickCallback() {
        @Override
        public void onClick(ADSButtonFragment sender) {
            // Opens installGuideUrl with an ACTION_VIEW intent. The button exists only when that
            // URL is non-empty.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installGuideUrl));
            startActivity(browserIntent);
        }
    };

    private ADSButtonOnClickCallback flashButtonCallback = new ADSButtonOnClickCallback() {
        @Override
        public void onClick(ADSButtonFragment sender) {
            // Serials are refreshed before anything is flashed. The flash continues in
            // refreshDevicesCallback once the refresh succeeds.
            showHud();
            DeviceManager.getShared().refreshDeviceSerials(refreshDevicesCallback);
        }
    };

    private Callback refreshDevicesCallback = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            continueWithFlashAfterSerialCheck();
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.weblinkError)));
            }
        }
    };

    private Callback failRequestCallback = new Callback() {
        // Whether or not the server accepts the failure report, the user sees the same failure
        // handling.
        @Override
        public void handleSuccess(Object... args) {
            Log.w("FlashByFragment", "failrequest success");
            deviceFlashFailed();
        }

        @Override
        public void handleFail(Object... args) {
            Log.e("FlashByFragment", "failrequest fail");
            deviceFlashFailed();
        }
    };

    private Callback confirmRequestHandler = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            // The slave prompt needs three things: a non-empty device list, the has-slave option
            // on the device at frameIndex, and hasDependency from the download. For example, a
            // master with has-slave but without a dependency finishes directly.
            if(!ArrayUtils.isEmpty(DeviceManager.getShared().getDevices()) && DeviceManager.getShared().getDevices().get(frameIndex).getOptions().contains("has-slave") && hasDependency){
                Log.i(TAG,"this device has a slave");
                removeFlashButton();
                askUserForFlashingSlave();
            } else {
                Log.i(TAG,"this device has no slave and/or no dependency");
                deviceFlashedSuccessfully();
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                // The server's message is kept so that deviceFlashFailed shows it instead of the
                // generic text.
                flashErrorMessage = (DefaultErrorMessage) args[0];
            }
            deviceFlashFailed();
        }
    };

    private Callback setVehicleVinCallback = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1 && args[0] instanceof JSONObject)
            {
                try
                {
                    JSONObject setVehicleVinResponse = (JSONObject) args[0];

                    // A missing or null vehicle object means the VIN matched no vehicle.
                    if (setVehicleVinResponse.has("vehicle") && !setVehicleVinResponse.isNull("vehicle"))
                    {
                        JSONObject vehicle = setVehicleVinResponse.getJSONObject("vehicle");

                        // Year and model are optional. When they are null, the fields stay 0, so
                        // the later pickers are left to the user instead of being selected
                        // automatically.
                        if (!vehicle.isNull("vehicleYear"))
                        {
                            mVehicleYear = vehicle.getInt("vehicleYear");
                        }
                        else
                        {
                            Log.w("FlashByFragment", "The Vin response doesn't contain a valid vehicleYear");
                        }

                        if (!vehicle.isNull("vehicleModelId"))
                        {
                            mVehicleModelId = vehicle.getInt("vehicleModelId");
                        }
                        else
                        {
                            Log.w("FlashByFragment", "The Vin response doesn't contain a valid vehicleModelId");
                        }

                        // Only the make id starts the auto-selection chain. Without it, no picker
                        // is touched and the no-match error is shown.
                        if (!vehicle.isNull("vehicleMakeId"))
                        {
                            mVehicleMakeId = vehicle.getInt("vehicleMakeId");
                            selectMakesFromVin();
                        }
                        else
                        {
                            hideHud();
                            showError(new DefaultErrorMessage((getString(R.string.error)), getString(R.string.no_match_vehicle)));
                            Log.w("FlashByFragment", "The Vin response doesn't contain a valid vehicleMakeId");
                        }
                    }
                    else
                    {
                        Log.e("FlashByFragment", "The Vin response doesn't contain a valid vehicle");
                        showError(new DefaultErrorMessage((getString(R.string.error)), getString(R.string.no_match_vehicle)));
                    }
                }
                catch (JSONException e)
                {
                    // A malformed field read through getJSONObject or getInt ends up here and
                    // shows the generic JSON error.
                    e.printStackTrace();
                    showError(jsonError);
                }
            }
            else
            {
                Log.e("FlashByFragment", "Wrong arg, we except an Json object from set vehicle vin request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_setting_vehicle)));
            }
        }

        @Override
        public void handleFail(Object... args) {
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                showError((DefaultErrorMessage) args[0]);
            } else {
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.error_creating_request)));
            }
        }
    };

    /***************************************************************************************************
     *                                           CALLBACK FLOW METHODS (in order)                      *
     ***************************************************************************************************/

    private void createdRequest(JSONObject createRequestResponse) {
        // Because this is an asynchronous call, this method can be called whether or not the view hierarchy consists of this fragment (depending on how fast the call is).
        // If this method is called and the view hierarchy does not have this fragment, then the following code should NOT execute.
        if (viewWasCreated) {
            switch (currentFlashType) {
                // Firmware flow. A device whose options include skip-install-method-selection,
                // compared without case, has its own protocol id sent straight away, which skips
                // the install-method picker. Otherwise the protocols are fetched for the user to
                // pick.
                case FlashByFirmware: {
                    Boolean containsSkip = false;
                    Device currentDevice;
                    currentDevice = DeviceManager.getShared().getDevices().get(frameIndex);
                    ArrayList<String> currentDeviceOptions = currentDevice.getOptions();
                    for ( int x = 0; x < currentDeviceOptions.size(); x++) {
                        if (currentDeviceOptions.get(x).equalsIgnoreCase("skip-install-method-selection")) {
                            containsSkip = true;
                            break;
                        }
                    }
                    if (containsSkip) {
                        String protocolId = currentDevice.getProtocolId();
                        // The device stores its protocol id as a string, and it is parsed as an
                        // int here.
                        requestManager.setProtocol(Integer.parseInt(protocolId), getFirmwareFamiliesCallback, true);
                    }
                    else
                    {
                        requestManager.getProtocols(getProtocolsCallback);
                    }
                }
                break;
                case FlashByVehicle:
                    // If allowed (in the JSON response of the request creation), the VIN scanning is added in the option menu bar
                    try
                    {
                        // A vinAllowed flag that is absent or false leaves the menu alone, so no
                        // camera action is offered.
                        if (createRequestResponse.has("vinAllowed") && createRequestResponse.getBoolean("vinAllowed") == true)
                        {
                            Log.i("FlashByFragment", "Vin Scan is Allowed");
                            isVinScanAllowed = true;
                            setHasOptionsMenu(true);
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e("FlashByFragment", "error in the JSON parsing for vinAllowed");
                        e.printStackTrace();
                    }

                    // Makes are fetched even when the vinAllowed flag could not be parsed.
                    requestManager.getVehiclesMakes(getVehicleMakesCallback);
                    break;
                case FlashByUserFirmware: {
                    requestManager.getUserFirmwares(getUserFirmwaresRequestCallback);
                    break;
                }
                // Slave flow: no picker is shown, and the download starts right away.
                case FlashByFirmwareSlave:
                    requestManager.downloadRequest(downloadedRequestCallback);
                    break;
                default:
                    Log.w("FlashByFragment", "flash is not flashByVehicle or flashByFirmware or FlashByUserFirmware!");
                    break;
            }
        } else {
            // The view hierarchy hasn't been created yet, the response is kept for onCreateView
            this.createRequestResponse = createRequestResponse;
            fetchedFirstQuery = true;
        }
    }

    /**
     * Builds the makes picker. Each make shows a bundled drawable when one exists, or otherwise
     * the image URL from the response, and all makes go into a single section.
     */
    private void initMakesFragment(JSONObject getVehicleMakesResponse) {
        mMakesPickerFragment = new ExpandableGridFragment();
        mMakesPickerFragment.setRowLayoutId(R.layout.make_row);
        mMakesPickerFragment.setRowHolderItemHolderId(R.id.makeRow_itemHolder);
        mMakesPickerFragment.setTitleString(getString(R.string.select_vehicle_make));
        mMakesPickerFragment.setIdentifierString("vehicle");
        mMakesPickerFragment.setToggleListener(this);

        JSONObject ImageMake;
        String imageMakeName;
        try {
            makes = getVehicleMakesResponse.getJSONArray(MAKES_TAG);
            mItems = new ArrayList<SectionableItem>();
            for (int i = 0; i < makes.length(); i++) {
                ImageMake = makes.getJSONObject(i);
                String name = ImageMake.getString("name");
                // The drawable name is derived from the make name: "Some Make" becomes
                // "some_make", lowercased with the default locale.
                imageMakeName = name.replace(" ","_");
                imageMakeName = imageMakeName.toLowerCase(Locale.getDefault());

                // The name of the make is used to find the matching drawable in the resources.
                int resourceId = getResources().getIdentifier(imageMakeName, "drawable", getActivity().getPackageName());

                // If the image with the name of the make cannot be found in the resources,
                // Set the img with the URL coming from the response of get vehicle make request
                try {
                    // Both a thrown NotFoundException and a null bitmap lead to the URL fallback
                    // below.
                    Bitmap bimap = BitmapFactory.decodeResource(getResources(), resourceId);
                    // decodeResource returns null rather than throwing for a missing drawable.
                    if (bimap == null) {
                        throw new Resources.NotFoundException(imageMakeName);
                    }
                    mItems.add(new SectionableItem(bimap, name, R.id.makeItem_title, R.id.makeItem_image));
                }
                catch (Resources.NotFoundException e)
                {
                    Log.w(TAG, "The img is not present in the resources, so we search it with the URL !");
                    String imgUrl = ImageMake.getString("image");
                    mItems.add(new SectionableItem(imgUrl, name, R.id.makeItem_title, R.id.makeItem_image));
                }
            }
            // A second reference to the makes items, because mItems is replaced when the year and
            // model pickers are built.
            mItemsMake = mItems;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the makes shows the JSON error, and no makes picker is
            // added.
            showError(jsonError);
            return;
        }

        SectionableItem[][] items = new SectionableItem[1][];
        items[0] = mItems.toArray(new SectionableItem[mItems.size()]);
        mMakesPickerFragment.setItems(items);
        mMakesPickerFragment.setListener(initMakesFragmentClickListener);
        expandableFragmentsList.add(mMakesPickerFragment);
        // Tagged with MAKES_TAG so that OnSectionToggle can recognise it.
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, mMakesPickerFragment, MAKES_TAG));
        executeFragmentTransactions();
        hideHud();
    }

    private void selectMakesFromVin()
    {
        boolean found = false;

        // Needs the makes loaded, a make id from the VIN and the picker built. If any of them is
        // missing, the no-match error is shown.
        if (makes != null && mVehicleMakeId != 0 && mMakesPickerFragment != null)
        {
            // look for the make matching the id given by the VIN
            for (int i = 0; i < makes.length(); i++) {
                try {
                    if (makes.getJSONObject(i).has("id") && makes.getJSONObject(i).getInt("id") == mVehicleMakeId)
                    {
                        // Reset before the click, so the same id is not matched again.
                        mVehicleMakeId = 0;
                        found = true;
                        Log.i("FlashByFragment", "initMakesFragmentCallback found id");
                        if (mItemsMake != null && i < mItemsMake.size())
                        {
                            // Simulates the user's click at the same index. This relies on
                            // mItemsMake being built in the same order as makes.
                            initMakesFragmentClickListener.OnClick(mItemsMake.get(i), i, mMakesPickerFragment);
                        }
                        else
                        {
                            Log.e("FlashByFragment", "issue in the selection ! , i = " + i);
                        }
                        mItems = null;
                        // Marks the VIN step as done, so the camera action is dropped when the
                        // menu is rebuilt.
                        isVinScanFinished = true;
                        // Remove the camera button in the action bar if it was present (See "onCreateOptionsMenu" for the details...)
                        getActivity().invalidateOptionsMenu();
                        break;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // No entry has the VIN's make id. The HUD is hidden and the user picks by hand after
            // the error.
            if (found == false)
            {
                hideHud();
                showError(new DefaultErrorMessage((getString(R.string.error)), getString(R.string.no_match_vehicle)));
            }
        }
        else
        {
            hideHud();
            showError(new DefaultErrorMessage((getString(R.string.error)), getString(R.string.no_match_vehicle)));
        }
    }

    private Callback fetchedVehicleYearsCallback = new Callback() {
        // Handed to the years picker through setCallback. On success with a VIN year pending, the
        // year whose id equals it is clicked; with no pending year, the HUD is only hidden.
        @Override
        public void handleSuccess(Object... args) {
            if (years != null && mVehicleYear != 0 && mYearsPickerFragment != null)
            {
                // look for the year matching the one given by the VIN
                for (int i = 0; i < years.length(); i++) {
                    try {
                        if (years.getJSONObject(i).has("id") && years.getJSONObject(i).getInt("id") == mVehicleYear)
                        {
                            mVehicleYear = 0;
                            Log.i("FlashByFragment", "fetchedVehicleYearsCallback found id");
                            // At this point mItems holds the year items built by
                            // fetchedVehicleYears, indexed like years.
                            fetchedVehicleYearsClickListener.OnClick(mItems.get(i), i, mYearsPickerFragment);
                            mItems = null;
                            break;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                hideHud();
            }
        }

        @Override
        public void handleFail(Object... args) {
        }
    };

    private void fetchedVehicleYears(JSONObject getVehicleYearsResponse) {
        // A new picker is built for every make choice. OnSectionToggle removes the earlier one
        // before a new make can be picked.
        mYearsPickerFragment = new ExpandableGridFragment();

        // If the fragment is accessed by scanning the VIN, avoid the auto click
        // so that we can wait for the result of the setting of the year and then select the correct year
        if (mBarcode != null)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("enableAutoClick", false);
            mYearsPickerFragment.setArguments(bundle);
        }

        mYearsPickerFragment.setRowLayoutId(R.layout.year_row);
        mYearsPickerFragment.setRowHolderItemHolderId(R.id.yearRow_itemHolder);
        mYearsPickerFragment.setTitleString(getString(R.string.select_vehicle_year));
        mYearsPickerFragment.setIdentifierString("vehicle");
        mYearsPickerFragment.setToggleListener(this);
        mYearsPickerFragment.setCallback(fetchedVehicleYearsCallback);

        JSONObject yearObject;
        try {
            // Each year entry's name is its label, and its id is what the year click listener
            // sends.
            years = getVehicleYearsResponse.getJSONArray("years");
            mItems = new ArrayList<SectionableItem>();
            // for each part of the json object coming from years, handle it as a text title
            for (int i = 0; i < years.length(); i++) {
                yearObject = years.getJSONObject(i);
                mItems.add(new SectionableItem(yearObject.getString("name"), R.id.yearItem_title));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        SectionableItem[][] items = new SectionableItem[1][];
        items[0] = mItems.toArray(new SectionableItem[mItems.size()]);
        mYearsPickerFragment.setItems(items);
        mYearsPickerFragment.setListener(fetchedVehicleYearsClickListener);
        expandableFragmentsList.add(mYearsPickerFragment);
        // Registered last in expandableFragmentsList, so toggling the makes picker pops it first.
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, mYearsPickerFragment, "years"));
        executeFragmentTransactions();
        hideHud();
    }

    private Callback fetchedVehicleModelsCallback = new Callback() {
        // Same role as the years callback, matching the VIN model id against the ids in models.
        @Override
        public void handleSuccess(Object... args) {
            if (models != null && mVehicleModelId != 0 && mModelPickerFragment != null)
            {
                // look for the model matching the one given by the VIN
                for (int i = 0; i < models.length(); i++) {
                    try {
                        if (models.getJSONObject(i).has("id") && models.getJSONObject(i).getInt("id") == mVehicleModelId)
                        {
                            mVehicleModelId = 0;
                            Log.i("FlashByFragment", "fetchedVehicleModelsCallback found id");
                            fetchedVehicleModelsClickListener.OnClick(mItems.get(i), i, mModelPickerFragment);
                            mItems = null;
                            break;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                hideHud();
            }
        }

        @Override
        public void handleFail(Object... args) {

        }
    };

    private void fetchedVehicleModels(JSONObject getVehicleModelsResponse) {
        // Built the same way as the years picker, with auto click disabled when a VIN was scanned.
        mModelPickerFragment = new ExpandableGridFragment();

        // If the fragment is accessed by scanning the VIN, avoid the auto click
        // so that we can wait for the result of the setting of the model and then select the correct model
        if (mBarcode != null)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("enableAutoClick", false);
            mModelPickerFragment.setArguments(bundle);
        }

        mModelPickerFragment.setRowLayoutId(R.layout.models_row);
        mModelPickerFragment.setRowHolderItemHolderId(R.id.modelsRow_itemHolder);
        mModelPickerFragment.setTitleString(getString(R.string.select_vehicle_model));
        mModelPickerFragment.setIdentifierString("vehicle");
        mModelPickerFragment.setToggleListener(this);
        mModelPickerFragment.setCallback(fetchedVehicleModelsCallback);

        String imageModelName;
        String imageModelUrl;
        JSONObject ImageModel;
        mItems = new ArrayList<SectionableItem>();
        try {
            models = getVehicleModelsResponse.getJSONArray("models");
            // for each part of the json object coming from models, handle it as title and image
            for (int i = 0; i < models.length(); i++) {
                ImageModel = models.getJSONObject(i);
                imageModelName = ImageModel.getString("name");
                imageModelUrl = ImageModel.getString("image");
                // Models always use the image URL from the response; no local drawable is looked
                // up.
                mItems.add(new SectionableItem(imageModelUrl, imageModelName, R.id.modelItem_title, R.id.modelItem_smartImage));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        SectionableItem[][] items = new SectionableItem[1][];
        items[0] = mItems.toArray(new SectionableItem[mItems.size()]);
        mModelPickerFragment.setItems(items);
        mModelPickerFragment.setListener(fetchedVehicleModelsClickListener);
        expandableFragmentsList.add(mModelPickerFragment);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, mModelPickerFragment, "models"));
        executeFragmentTransactions();
        hideHud();
    }

    private void fetchedVehicleTrims(JSONObject setVehicleIdResponse) {
        // Each trim is put in its own one-item section, labelled by its vehicleProperties text.
        // For example, three vehicles give a 3 by 1 item array.
        ExpandableGridFragment listTrims = new ExpandableGridFragment();
        Bundle args = new Bundle();
        args.putBoolean("shouldStretch", true);
        listTrims.setArguments(args);
        listTrims.setRowLayoutId(R.layout.trim_row);
        listTrims.setRowHolderItemHolderId(R.id.trimRow_itemHolder);
        listTrims.setTitleString(getString(R.string.select_vehicle_trim));
        listTrims.setIdentifierString("vehicle");
        listTrims.setToggleListener(this);


        JSONObject trim;
        try {
            trims = setVehicleIdResponse.getJSONArray("vehicles");
            SectionableItem[][] items = new SectionableItem[trims.length()][1];
            for (int i = 0; i < trims.length(); i++) {
                trim = trims.getJSONObject(i);
                items[i] = new SectionableItem[]{new SectionableItem(trim.getString("vehicleProperties"), R.id.trimItem_title)};
            }
            listTrims.setItems(items);
        } catch (Exception e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        listTrims.setListener(fetchedVehicleTrimsClickListener);
        // Registered as the deepest vehicle step, so it is the first to be popped by any earlier
        // toggle.
        expandableFragmentsList.add(listTrims);
        hideHud();
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, listTrims, "addTrims"));
        executeFragmentTransactions();
        hideHud();
    }

    private void managerSetVehicleId() {
        // Runs after the trim is set. It mirrors the firmware branch of createdRequest, but when
        // the install method is skipped it fetches families directly instead of setting the
        // device's protocol.
        Boolean containsSkip = false;
        ArrayList<String> currentDeviceOptions = DeviceManager.getShared().getDevices().get(frameIndex).getOptions();
        for ( int x = 0; x < currentDeviceOptions.size(); x++) {
            if (currentDeviceOptions.get(x).equalsIgnoreCase("skip-install-method-selection")) {
                containsSkip = true;
                break;
            }
        }
        if (containsSkip) {
            requestManager.getFirmwareFamilies(getFirmwareFamiliesCallback);
        }
        else
        {
            requestManager.getProtocols(getProtocolsCallback);
        }
    }

    private void fetchedProtocols(JSONObject getProtocolsResponse) {
        Log.i("FlashByFragment", "fetched protocols being called.");
        // Builds the install-method picker as one section from the protocols array, each item with
        // an image URL and name. The make row ids are reused for its items.
        ExpandableGridFragment listProtocols = new ExpandableGridFragment();
        listProtocols.setRowLayoutId(R.layout.protocol_row);
        listProtocols.setRowHolderItemHolderId(R.id.makeRow_itemHolder);
        listProtocols.setTitleString(getString(R.string.select_install_method));
        listProtocols.setIdentifierString("protocol");
        listProtocols.setToggleListener(this);

        String protocolImageUrl;
        String protocolName;
        JSONObject protocolJSON;
        ArrayList<SectionableItem> protocolsList = new ArrayList<SectionableItem>();
        try {
            protocols = getProtocolsResponse.getJSONArray("protocols");
            // for each part of the json object coming from protocols, handle it as title and image
            for (int i = 0; i < protocols.length(); i++) {
                protocolJSON = protocols.getJSONObject(i);
                protocolImageUrl = protocolJSON.getString("image");
                protocolName = protocolJSON.getString("name");
                protocolsList.add(new SectionableItem(protocolImageUrl, protocolName, R.id.makeItem_title, R.id.makeItem_image));
            }
            SectionableItem[][] items = new SectionableItem[1][];
            items[0] = protocolsList.toArray(new SectionableItem[protocolsList.size()]);
            listProtocols.setItems(items);
        } catch (Exception e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        listProtocols.setListener(fetchedProtocolsClickListener);
        expandableFragmentsList.add(listProtocols);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, listProtocols, "addProtocols"));
        executeFragmentTransactions();
        hideHud();
    }

    private void fetchedFirmwareFamilies(JSONObject getfirmwarefamiliesResponse) {
        // Each key of the firmwareFamilies object becomes a header and its array becomes a
        // section. Every family object is also appended to firmwareFamiliesList in that same
        // order. Unlike fetchedFirmwares, a key with an empty array still gets a header.
        ExpandableGridFragment listFamilies = new ExpandableGridFragment();
        listFamilies.setRowLayoutId(R.layout.firmware_family_row);
        listFamilies.setRowHolderHeaderId(R.id.firmware_familyRow_header);
        listFamilies.setRowHolderItemHolderId(R.id.firmware_familyRow_itemHolder);
        listFamilies.setTitleString(getString(R.string.select_firmware_family));
        listFamilies.setIdentifierString("firmwareFamily");
        listFamilies.setToggleListener(this);

        // make headers
        ArrayList<String> headingsList = new ArrayList<String>();
        ArrayList<ArrayList<SectionableItem>> itemList = new ArrayList<ArrayList<SectionableItem>>();
        firmwareFamiliesList = new ArrayList<JSONObject>();

        try {
            JSONObject firmwareFamiliesJSON = getfirmwarefamiliesResponse.getJSONObject("firmwareFamilies");
            Log.i("FlashByFragment", "Finished parsing firmwareFamilies");
            Iterator<String> heading = firmwareFamiliesJSON.keys();
            JSONArray headerArray;
            while (heading.hasNext()) {
                String key = heading.next();
                Log.i("FlashByFragment", "Finished parsing Key : " + key);
                headingsList.add(key);
                headerArray = firmwareFamiliesJSON.getJSONArray(key);
                ArrayList<SectionableItem> tempArray = new ArrayList<SectionableItem>();
                for (int m = 0; m < headerArray.length(); m++) {
                    JSONObject firmwareFamily = headerArray.getJSONObject(m);
                    firmwareFamiliesList.add(firmwareFamily);

                    String firmwareFamilyName = firmwareFamily.getString("name");

                    // Families carry only a title. The empty string and 0 take the places where
                    // other pickers put an image URL and an image view id.
                    tempArray.add(new SectionableItem("", firmwareFamilyName, R.id.firmware_familyItem_title,0));
                }
                itemList.add(tempArray);
            }
        } catch (Exception e) {
            Log.e("FlashByFragment", "EXCEPTION IN fetchedFirmwareFamilies ");
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        // Turns the list of sections into the jagged array the picker takes, so header i labels
        // items[i].
        SectionableItem[][] items = new SectionableItem[itemList.size()][];
        Log.w("FlashByFragment", "sections.size() : " + itemList.size());
        for (int j = 0; j < itemList.size(); j++) {
            ArrayList<SectionableItem> temp = itemList.get(j);
            items[j] = temp.toArray(new SectionableItem[temp.size()]);
        }
        Log.i("FlashByFragment", "Finished parsing array : " + headingsList.toString());
        listFamilies.setItems(items);
        listFamilies.setHeaders(headingsList.toArray(new String[headingsList.size()]));
        listFamilies.setListener(fetchedFirmwareFamiliesClickListener);
        expandableFragmentsList.add(listFamilies);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout,listFamilies, "addFirmwareFamilies"));
        executeFragmentTransactions();
        hideHud();
    }

    private void fetchedFirmwares(JSONObject fetchedFirmVerResponse) {
        // Builds the version picker with collapse and auto click disabled.
        // selectedFirmwareClickListener re-enables collapse once a version is chosen.
        ExpandableGridFragment listFirmwareVersion = new ExpandableGridFragment();
        Bundle args = new Bundle();
        args.putBoolean("shouldStretch", true);
        args.putBoolean("enableAutoClick", false);
        args.putBoolean("enableCollapse", false);
        listFirmwareVersion.setArguments(args);
        listFirmwareVersion.setRowLayoutId(R.layout.firmware_version_row);
        listFirmwareVersion.setRowHolderHeaderId(R.id.firmware_versionRow_header);
        listFirmwareVersion.setRowHolderItemHolderId(R.id.firmware_versionRow_itemHolder);
        listFirmwareVersion.setTitleString(getString(R.string.select_firmware_version));
        // This identifier is what OnSectionToggle sends to reinitializeRequest if the version
        // picker is toggled.
        listFirmwareVersion.setIdentifierString(getString(R.string.firmware));
        listFirmwareVersion.setToggleListener(this);
        // make headers

        ArrayList<String> headingsList = new ArrayList<String>();
        ArrayList<ArrayList<SectionableItem>> itemList = new ArrayList<ArrayList<SectionableItem>>();
        firmwaresList = new ArrayList<JSONObject>();

        try {
            JSONObject getfirmwareVersionsJSON = fetchedFirmVerResponse.getJSONObject("firmwares");

            Iterator<String> heading = getfirmwareVersionsJSON.keys();
            Log.i("FlashByFragment", "Finished parsing iterator");
            JSONArray headerArray;
            while (heading.hasNext()) {
                String key = heading.next();

                headerArray = getfirmwareVersionsJSON.getJSONArray(key);
                Log.i("FlashByFragment", "Finished parsing key : " + key + " with " + headerArray.length() + " entries");
                ArrayList<SectionableItem> tempArray = new ArrayList<SectionableItem>();
                for (int y = 0; y < headerArray.length(); y++) {
                    JSONObject firmwareObject = headerArray.getJSONObject(y);
                    firmwaresList.add(firmwareObject);
                    String name = firmwareObject.getString("name");
                    String number = firmwareObject.getString("version");
                    // Label example: name "Base" and version "2.1" give "Base(2.1)".
                    String displayName = name + "(" + number + ")";
                    String description = firmwareObject.getString("description");

                    // A key-cloning firmware gets the patent text appended to its description and
                    // the klon image. Other firmwares get no image.
                    Boolean isKlon = firmwareObject.getBoolean("isKeyCloning");
                    if(isKlon) {
                        description += getString(R.string.klon_patent);
                    }

                    if(firmwareObject.getString("isKeyCloning").equalsIgnoreCase("true")){
                        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.firmwareklon);
                        tempArray.add(new SectionableItem(myBitmap, displayName, R.id.firmware_versionItem_title, R.id.firmware_versionImageview, R.id.firmware_versionItem_description, description));
                    } else {
                        tempArray.add(new SectionableItem((Bitmap) null, displayName, R.id.firmware_versionItem_title, R.id.firmware_versionItem_title, R.id.firmware_versionItem_description, description));
                    }
                }

                // Empty groups are dropped completely, so headers and sections stay aligned. Known
                // keys map to localized headings, and any other key is shown as it is.
                if (tempArray.size() > 0) {
                    if (key.equalsIgnoreCase("currentFirmwares")) {
                        headingsList.add(getString(R.string.current_firmware));
                    } else if (key.equalsIgnoreCase("supportedFirmwares")) {
                        headingsList.add(getString(R.string.supported_firmware));
                    } else if (key.equalsIgnoreCase("userFirmwares")) {
                        headingsList.add(getString(R.string.user_firmware));
                    } else if (key.equalsIgnoreCase("betaFirmwares")) {
                        headingsList.add(getString(R.string.beta_firmware));
                    } else if (key.equalsIgnoreCase("staffFirmwares")) {
                        headingsList.add(getString(R.string.staff_firmware));
                    } else if (key.equalsIgnoreCase("servicepackFirmwares")) {
                        headingsList.add(getString(R.string.service_pack_firmware));
                    } else {
                        headingsList.add(key);
                    }
                    itemList.add(tempArray);
                }
            }

            SectionableItem[][] items = new SectionableItem[itemList.size()][];

            for (int z = 0; z < itemList.size(); z++) {
                ArrayList<SectionableItem> temp = itemList.get(z);
                items[z] = temp.toArray(new SectionableItem[temp.size()]);
            }
            listFirmwareVersion.setItems(items);
            listFirmwareVersion.setHeaders(headingsList.toArray(new String[headingsList.size()]));
        } catch (Exception e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }
        listFirmwareVersion.setListener(selectedFirmwareClickListener);
        expandableFragmentsList.add(listFirmwareVersion);
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout,listFirmwareVersion, "addFirmwareVersion"));
        executeFragmentTransactions();
        hideHud();
    }

    /**
     * Hides every picker's toggle, so no section can be reopened, and no OnSectionToggle reset can
     * run, while the flash is in progress.
     */
    private void hideAllToggleButtons() {
        for(int i = 0; i < expandableFragmentsList.size(); i++) {
            expandableFragmentsList.get(i).getTogButton().setVisibility(View.GONE);
        }
    }

    private void updatedFirmwareId(JSONObject setFirmwareResponse) {
        // Cleared first, so a previous firmware's guide is not offered when this response lacks
        // the field.
        installGuideUrl = "";
        try {
            installGuideUrl = setFirmwareResponse.getString("installGuideUrl");
        } catch (JSONException ignore) {/*this element is optional*/}

        //Creating the arguments to pass to the firmware fragment
        Bundle args = new Bundle();
        // ConfigureFragment gets the request id as an argument and a reference back to this
        // fragment through setFlashFragment.
        args.putString("requestId", requestManager.getRequestId());

        //Creating the fragment to configure the firmware
        configureFrag = new ConfigureFragment();
        configureFrag.setArguments(args);
        configureFrag.setFlashFragment(this);

        //Adding the fragment which is in a transaction to the list of transactions to execute
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByLinearLayout, configureFrag));

        // execute transactions
        executeFragmentTransactions();
    }

    private void continueWithFlashAfterSerialCheck(){
        // Posted to the main looper because the serial refresh can report on another thread. It
        // clears the previous attempt's error and result box before setConfigurations, so a retry
        // starts from a clean screen.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                flashErrorMessage = null;
                configureFrag.collapseConfigurationsFrame();
                configureFrag.setTitleBarTitle(getString(R.string.configurations_saved));
                if(flashResultBox != null){
                    mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(flashResultBox));
                    executeFragmentTransactions();
                    flashResultBox = null;
                }
                configureFrag.setConfigurations();

            }
        });
    }

    private void downloadedRequest(JSONObject downloadResponse) {
        Download download = new Download();
        try {

            // The firmware payload sits under "body", and completeDownloadFromJson fills the
            // Download from it.
            JSONObject json = downloadResponse.getJSONObject("body");
            download.completeDownloadFromJson(json);
            // Only a true hasDependency changes the field. When it is absent or false, the field
            // keeps its earlier value.
            if (downloadResponse.has("hasDependency") && downloadResponse.getBoolean("hasDependency") == true) {
                hasDependency = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showError(jsonError);
            return;
        }

        hideAllToggleButtons();

        hud.setMessage(getString(R.string.flashing_module));

        if (DemoModeManager.getShared().getIsDemoModeOn()){
            // In demo mode the flash progress is only simulated
            setDialog();
            demoprogress = 0;
            // Ticks every 100 ms, starting at once. Ticks 0 to 100 set the bar from 0 to 100
            // percent, and the 102nd tick, about 10.1 seconds in, cancels the timer and hands over
            // to startFlashing.
            demoTimer = new Timer();
            demoTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    updateDemoFlashBar();
                }
            }, 0, 100);

        }else {
            // Real flash: the HUD gives way to the progress dialog, which is passed to
            // DeviceManager.flash along with the download, frameIndex and flashDeviceHandler.
            hideHud();
            setDialog();
            DeviceManager.getShared().flash(download, frameIndex, progressFlash, flashDeviceHandler);
        }

    }

    private void setDialog(){
        // Made non-cancelable so the user cannot dismiss it during the flash. Its scale runs from
        // 0 to 100.
        progressFlash = new ProgressDialog(getActivity());
        progressFlash.setTitle(getString(R.string.flashTitle));
        progressFlash.setMessage(getString(R.string.flashProgress));
        progressFlash.setMax(100);
        progressFlash.setProgress(0);
        progressFlash.setProgressDrawable(getResources().getDrawable(R.drawable.orange_progress));
        progressFlash.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressFlash.setCancelable(false);
        progressFlash.show();
    }

    private void updateDemoFlashBar(){
        // Runs on the Timer thread. Only the bar update is posted to the main looper.
        if(demoprogress <= 100) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // getMax() / 100 is 1 with the maximum of 100 set in setDialog, so the bar
                    // shows demoprogress directly.
                    progressFlash.setProgress((progressFlash.getMax() / 100) * demoprogress);
                }
            });
            demoprogress++;
        }else {
            demoTimer.cancel();
            configureFrag.startFlashing();
        }
    }

    private void failRequest(Object... args){
        // Keeps the device's error message, if there is one, for deviceFlashFailed, then reports
        // the failure to the server on the main looper.
        if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
            flashErrorMessage = (DefaultErrorMessage) args[0];
            Log.e("FlashByFragment","defaultMessagesaved : " + flashErrorMessage.getDescription());
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.failRequest(failRequestCallback);
            }
        });
    }

    private void askUserForFlashingSlave(){
        // Shows a Yes/No alert. Yes starts the slave request and No finishes as a success. The
        // progress dialog is hidden behind the alert.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertBox.createAlertBoxWithTwoButtonsAndActions(getString(R.string.flash_slave_title), getString(R.string.flash_slave_text),getString(R.string.yes), clickYesFlashSlave, getString(R.string.no), clickNoFlashSlave, getActivity()).show();
                progressFlash.hide();

            }
        });
    }

    private void deviceFlashedSuccessfully(){
        // Shows the finishing message, then hands redetectCallback to the host's callback,
        // switching the message to redetecting. Without a host callback, the HUD stays on the
        // finishing message.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                showHud();
                hud.setMessage(getActivity().getString(R.string.finnishing_process));
                progressFlash.hide();
                    if(mCallbacks != null) {
                        hud.setMessage(getActivity().getString(R.string.redetecting));
                        mCallbacks.handleSuccess(redetectCallback);
                    } else {
                        Log.w("FlashByFragment", "no callback set for the redetection in deviceFlashedSuccessfully() function");
                    }
            }
        });
    }

    private Callback redetectCallback = new Callback() {
        // Called when redetection ends. It swaps the flash button for the success box and, when a
        // guide URL exists, the install-guide button. A failed redetection does nothing, so the
        // HUD stays shown.
        @Override
        public void handleSuccess(Object... args) {
            removeFlashButton();
            addDefaultSuccessBox();
            addInstallGuideButton();
            hideHud();
        }

        @Override
        public void handleFail(Object... args) {

        }
    };

    private void removeFlashButton() {
        // Nulling the field turns later calls into no-ops. OnSectionToggle, confirmRequestHandler
        // and redetectCallback can each call this method.
        if (flashButtonFragment != null) {
            mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(flashButtonFragment));
            flashButtonFragment = null;
            executeFragmentTransactions();
        }
    }

    private void addDefaultSuccessBox() {
        FlashResultBoxFragment newFrag = FlashResultBoxFragment.newInstance(getString(R.string.flash_successful), 0, getString(R.string.you_may_disconnect));
        // Stored in flashResultBox so that a later flash attempt removes it first.
        flashResultBox = newFrag;
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.resultBoxContentFrame, newFrag, "addSuccessBox"));
        executeFragmentTransactions();
    }

    private void addDefaultFailBox() {
        FlashResultBoxFragment newFrag = FlashResultBoxFragment.newInstance(getString(R.string.flash_error), 0, getString(R.string.verify_usb_connection));
        // Same box as the success case, switched to the error type and stored the same way for
        // removal on retry.
        newFrag.setCurrentBoxType(FlashResultBoxFragment.ResultBoxType.ResultBoxTypeError);
        flashResultBox = newFrag;
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.resultBoxContentFrame, newFrag, "addFailBox"));
        executeFragmentTransactions();
    }

    private void addInstallGuideButton() {
        // Nothing is added for an empty or null URL, for example when the set-firmware response
        // had no installGuideUrl.
        if (installGuideUrl != null && installGuideUrl.length() > 0) {
            Log.i("FlashByFragment", "installGuideUrl = " + installGuideUrl);
            ADSButtonFragment installGuideButtonFragment = new ADSButtonFragment();
            installGuideButtonFragment.setTitleString(getString(R.string.view_install_guide_button));
            installGuideButtonFragment.setCallback(installGuideCallback);
            installGuideButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_BLUE_BUTTON);
            mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.buttonContentFrame, installGuideButtonFragment, "addInstallGuideButton"));
            executeFragmentTransactions();
        }
    }

    private void showError(DefaultErrorMessage errormessage){
        // Called from network callbacks, so the work is posted to the main looper. The HUD is
        // hidden before the alert is shown.
        final DefaultErrorMessage errormsg = errormessage;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideHud();
                AlertBox.createAlertBoxWithOneButton(errormsg, getActivity()).show();
            }
        });
    }

    /***************************************************************************************************
     *                                           CLICK LISTENERS                                       *
     ***************************************************************************************************/

    private OnSectionableItemClickListener initMakesFragmentClickListener = new OnSectionableItemClickListener() {
        // Marks the makes section as answered (make title, chosen make as subtitle, checked
        // toggle, collapsed), ends the VIN offer, and requests the years for the make id at the
        // clicked position.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.make));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());
            isVinScanFinished = true;
            // Remove the camera button in the action bar if it was present (See "onCreateOptionsMenu" for the details...)
            getActivity().invalidateOptionsMenu();

            try {
                int makeNumber = makes.getJSONObject(position).getInt("id");
                requestManager.getVehicleYears(makeNumber, setVehicleMakeCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener fetchedVehicleYearsClickListener = new OnSectionableItemClickListener() {
        // Same pattern for a year. The year entry's id is what getVehicleModels receives.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.year));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Requesting the models for the selected year from the rest API
            try {
                int yearNumber = years.getJSONObject(position).getInt("id");
                requestManager.getVehicleModels(yearNumber, setVehicleYearCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener fetchedVehicleModelsClickListener = new OnSectionableItemClickListener() {
        // Same pattern for a model. The model's id goes to getVehicles, whose response builds the
        // trim picker.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.setTitle(getString(R.string.model));
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Requesting the vehicles for the selected model from the rest API
            try {
                int modelNumber = models.getJSONObject(position).getInt("id");
                requestManager.getVehicles(modelNumber, setVehicleIdCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener fetchedVehicleTrimsClickListener = new OnSectionableItemClickListener() {
        // The trim's id goes to setVehicle. On success, managerSetVehicleId chooses the next step.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.trim));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Calling the setter for the trim from the rest API
            try {
                int trimNumber = trims.getJSONObject(position).getInt("id");
                requestManager.setVehicle(trimNumber, setVehicleCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener fetchedProtocolsClickListener = new OnSectionableItemClickListener() {
        // Passes the protocol id with true as the third argument, the same way as the skip path in
        // createdRequest.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.method));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Calling the setter for the protocol from the rest API
            try {
                int protocolNumber = protocols.getJSONObject(position).getInt("id");
                requestManager.setProtocol(protocolNumber, getFirmwareFamiliesCallback, true);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener fetchedFirmwareFamiliesClickListener = new OnSectionableItemClickListener() {
        // position indexes firmwareFamiliesList, which holds the families across all headings in
        // build order.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.family));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Calling the setter for the firmware family from the rest API
            try {
                //JSON object of the selected firmware family
                JSONObject firmwareFamily = firmwareFamiliesList.get(position);
                //Id of the selected firmware family
                int firmwareFamilyNumber = firmwareFamily.getInt("id");
                //Call a function in the request manager to set the firmware family, then pass the currently defined Callback to execute after the previous process is completed
                requestManager.setFirmwareFamily(firmwareFamilyNumber, setFirmwareFamilyCallback, true);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private OnSectionableItemClickListener selectedFirmwareClickListener = new OnSectionableItemClickListener() {
        // Re-enables the collapse that fetchedFirmwares disabled, before collapsing. The chosen
        // firmware's name and version are kept for the failure record.
        @Override
        public void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment) {
            showHud();
            expandableGridFragment.setTitle(getString(R.string.version));
            expandableGridFragment.setSubTitle(item.getTitle());
            expandableGridFragment.getTogButton().setChecked(true);
            expandableGridFragment.setEnableCollapse(true);
            ExpandableGridFragment.collapse(expandableGridFragment.getContentFrame());

            // Calling the setter for the firmware from the rest API
            try {
                //JSON object of the selected firmware
                JSONObject firmware = firmwaresList.get(position);
                //Id of the selected firmware
                int firmwareNumber = firmware.getInt("id");

                // Setting the name of the firmware choosed
                mFirmwareNameChoosed = firmwaresList.get(position).getString("name");
                mFirmwareVersionChoosed = firmwaresList.get(position).getString("version");

                //Call a function in the request manager to set the firmware, then pass the currently defined Callback to execute after the previous process is completed
                requestManager.setFirmware(firmwareNumber, setFirmwareIdCallback);
            } catch (JSONException e) {
                e.printStackTrace();
                showError(jsonError);
            }
        }
    };

    private void executeFragmentTransactions()
    {
        if (!isAppBackgrounded)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // State saved since the post: the transactions stay queued for onResume.
                    if (isAppBackgrounded) {
                        return;
                    }
                    // Commits in queue order, so an add queued before a remove of the same
                    // fragment runs first. Clearing afterwards keeps any transaction from being
                    // committed twice.
                    for (FragmentTransaction ft : mFragmentTransactions)
                    {
                        ft.commit();
                    }
                    mFragmentTransactions.clear();
                }
            });
        }
    }

}
