/*
 * Runs one device's klon flash as a chain of asynchronous callbacks. onCreate asks
 * KlonRequestManager to create a request, and once the view exists a warning box and a flash
 * button appear. Tapping the button sends readings, parses the returned download, flashes the
 * device while a progress dialog fills, confirms the request, and hands redetection to the owner
 * before showing a completion box. Fragment changes are queued in mFragmentTransactions and
 * committed on the main thread only while the fragment is not paused. The HUD is borrowed from
 * MainActivity and is shown or hidden at every step.
 */
package com.solbevio.android.flashFragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solbevio.android.R;
import com.solbevio.android.button.ADSButtonFragment;
import com.solbevio.android.button.ADSButtonOnClickCallback;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Download;
import com.solbevio.android.requestManagers.KlonRequestManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that will handle the flash of a device by klon.
 * Creates the klon request, sends the readings to the backend
 * and then flashes the device with the downloaded firmware
 */
public class FlashByKlonFragment extends Fragment {

    /**
     * Bundle key holding the frame index, written by newInstance and read back in onCreate.
     */
    private static final String ARG_FRAMEINDEX = "frameIndex";


    /**
     * Position in DeviceManager's device list; it picks the serial for the request and is passed
     * to flash.
     */
    private int mFrameIndex = 0;

    private ProgressDialog mProgressDialog;

    /**
     * Set only while no view exists; klonRequestHandler supplies null, so only mFetchedFirstQuery
     * carries meaning.
     */
    private JSONObject mCreateRequestResponse;
    private boolean mViewWasCreated = false;
    private boolean mFetchedFirstQuery = false; //this value is used in the createRequest since we might get the first query before the view has been created
    private boolean mIsAppBackgrounded = false;

    /**
     * Rebuilt by setDialogProgressKlon on each flash attempt and handed to DeviceManager.flash.
     */
    private ProgressDialog mProgressKlon = null;
    /**
     * Belongs to MainActivity; this fragment only shows, hides and relabels it.
     */
    private ProgressDialog mHud = null;
    
    /**
     * Owner hook: handleFail on a failed create request, handleSuccess with redetectCallback after
     * a confirmed flash.
     */
    private Callback mCallbacks = null;
    /**
     * Always the most recently added button, so downloadedRequest removes the one currently shown.
     */
    private ADSButtonFragment mButtonFragment = null;

    /**
     * Kept so that showKlonCompleteBox can remove the warning box before adding the completion
     * box.
     */
    private FlashResultBoxFragment mContinueKlonBoxFragment = null;

    //Here is the request manager we use
    private KlonRequestManager mKlonRequestManager = null;


    //Pending transactions, committed once the activity is not paused
    private ArrayList<FragmentTransaction> mFragmentTransactions =  new ArrayList<>();


    /**
     * Without callbacks, a confirmed flash stops at the finishing message and never redetects or
     * shows the completion box.
     */
    public void setCallbacks(Callback callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Empty constructor the framework needs to re-create the fragment; arguments come from
     * newInstance.
     */
    public FlashByKlonFragment() {}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FlashByKlonFragment.
     */
    public static FlashByKlonFragment newInstance(int frameIndex) {
        // Storing the index in arguments lets it survive re-creation, because onCreate reads it
        // from there.
        FlashByKlonFragment fragment = new FlashByKlonFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FRAMEINDEX,frameIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments, so the fragment must be built through newInstance.
        mFrameIndex = getArguments().getInt(ARG_FRAMEINDEX);

        mKlonRequestManager = new KlonRequestManager(getActivity());

        // Gives the manager this fragment, which exposes showHudWithTimeRemaining and
        // hideHudWithTimeRemaining.
        mKlonRequestManager.setContextFragment(this);

        // With an empty device list no request is made. Otherwise mFrameIndex must be a valid
        // index into the list.
        if(!DeviceManager.getShared().getDevices().isEmpty())
        {
            Device device = DeviceManager.getShared().getDevices().get(mFrameIndex);

            Log.i("FlashByKlon","Creating request with this serial : " + device.getSerial());
            // The result arrives in klonRequestHandler, possibly before onCreateView has run.
            mKlonRequestManager.createRequestKlonPart2(device.getSerial(),mFrameIndex,klonRequestHandler);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.flash_by_klon, container, false);

        FirebaseLogger.log("FlashByKlonFragment",getActivity());

        mViewWasCreated = true;

        // The host activity must be MainActivity for this cast to work.
        mHud = ((MainActivity)getActivity()).mHud;

        // This message stays until klonRequestSuccess or klonRequestFailed hides the HUD.
        mHud.setMessage(getString(R.string.synchronizing));
        mHud.show();

        // Replays a request that completed before the view existed. mViewWasCreated is already
        // true, so createdRequest goes straight to klonRequestSuccess.
        if(mFetchedFirstQuery)
        {
            createdRequest(mCreateRequestResponse);
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        mViewWasCreated = false;

        // Leaving the view cancels any pending manager request, so its callbacks do not drive a
        // view that is gone.
        mKlonRequestManager.cancelRequest();
    }


    @Override
    public void onPause() {
        super.onPause();
        // While this flag is set, executeFragmentTransactions only queues, since committing after
        // pause is not allowed.
        mIsAppBackgrounded = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        mIsAppBackgrounded = false;

        // Commits whatever was queued while paused.
        executeFragmentTransactions();
    }


    /**
     * Callback of the createRequest endpoint, keeps the response while the view has not been created yet
     * @param response
     */
    private void createdRequest(JSONObject response)
    {
        // A response is kept only while no view exists, and onCreateView hands it back here.
        // Once the view is up, the klon request's success is shown.
        if(!mViewWasCreated)
        {
            mCreateRequestResponse = response;
            mFetchedFirstQuery = true;
        }
        else
        {
            klonRequestSuccess();
        }
    }

    //Simple helper functions to make sure other class will not access our mHud object directly
    public void showHudWithTimeRemaining(int timeRemaining)
    {
        // For example, with timeRemaining 45 the message is the time_remaining string followed by
        // " 45 sec.".
        mHud.show();
        mHud.setMessage(getString(R.string.time_remaining)+" "+timeRemaining+" sec.");
    }

    public void hideHudWithTimeRemaining()
    {
        mHud.hide();
    }

    /**
     * Callback of the SendReading in the backend. We need to get the downloaded device informations
     * @param response
     */
    private void downloadedRequest(JSONObject response)
    {

        Download download = new Download();
        try {
            // If "body" is missing or malformed, the error is shown and nothing is flashed; the
            // button stays for another try.
            download.completeDownloadFromJson(response.getJSONObject("body"));
        } catch (JSONException e) {
            e.printStackTrace();
            klonSendReadingsFailed(new DefaultErrorMessage(getString(R.string.json_error), getString(R.string.json_could_not_be_parsed)));
            return;
        }

        // remove the button object
        mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(mButtonFragment));

        executeFragmentTransactions();

        // The HUD gives way to the determinate progress dialog for the flash itself.
        mHud.hide();

        setDialogProgressKlon();
        mProgressKlon.show();

        // Progress shows in mProgressKlon, and the outcome goes to flashDeviceHandler.
        DeviceManager.getShared().flash(download,mFrameIndex,mProgressKlon,flashDeviceHandler);
    }

    private void setDialogProgressKlon() {
        // A new dialog is built on every attempt, so a retry never reuses a hidden one. The one
        // of the previous attempt is dismissed.
        if (mProgressKlon != null)
        {
            mProgressKlon.dismiss();
        }
        mProgressKlon  = new ProgressDialog(getActivity());
        mProgressKlon.setTitle(getString(R.string.flashKlonTitle));
        mProgressKlon.setMessage(getString(R.string.flashProgress));
        // Progress runs from 0 to 100 and starts empty for each attempt.
        mProgressKlon.setMax(100);
        mProgressKlon.setProgress(0);
        mProgressKlon.setProgressDrawable(getResources().getDrawable(R.drawable.orange_progress));
        mProgressKlon.setProgressStyle(mProgressKlon.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user, so it stays until a flash or confirm outcome
        // hides it.
        mProgressKlon.setCancelable(false);
    }


    private void showButtonFlashKlon()
    {
        // Each call makes a new button and replaces mButtonFragment, so a later removal targets
        // this one.
        mButtonFragment = new ADSButtonFragment();
        mButtonFragment.setTitleString(getString(R.string.continueWithKlonButton));
        mButtonFragment.setCallback(continueWithKlonCallback);
        mButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByKlon, mButtonFragment, "addButton"));

        executeFragmentTransactions();
    }

    // In case something goes wrong, allow user to flash again
    private void showButtonRetryFlashKlon()
    {
        // Uses the same click callback as the first button, so a retry resends readings and
        // flashes again.
        mButtonFragment = new ADSButtonFragment();
        mButtonFragment.setTitleString(getString(R.string.retryFlashKlon));
        mButtonFragment.setCallback(continueWithKlonCallback);
        mButtonFragment.setButtonType(ADSButtonFragment.ADSButtonColor.ADS_ORANGE_BUTTON);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByKlon, mButtonFragment, "addButtonRetryKlon"));

        executeFragmentTransactions();
    }

    private void showContinueKlonBox()
    {
        // An image id of 0 makes the box keep the icon of its box type.
        mContinueKlonBoxFragment = FlashResultBoxFragment.newInstance(getString(R.string.continueKlonTitle),
                                                                      0,
                                                                      getString(R.string.klonProcessCanTake));

        // The type must be set before the box's view is created, because FlashResultBoxFragment
        // reads it in onCreateView.
        mContinueKlonBoxFragment.setCurrentBoxType(FlashResultBoxFragment.ResultBoxType.ResultBoxTypeWarning);

        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByKlon, mContinueKlonBoxFragment, "addContinueKlonBox"));

        executeFragmentTransactions();
    }

    private void showKlonCompleteBox()
    {
        // No box type is set, so the box uses its default success style.
        FlashResultBoxFragment klonCompleteBox = FlashResultBoxFragment.newInstance(getString(R.string.klonCompleteTitle),
                                                                                    0,
                                                                                    getString(R.string.klonFlashSuccess));
        // The removal is queued before the add, and both commit in that order in one batch.
        mFragmentTransactions.add(getFragmentManager().beginTransaction().remove(mContinueKlonBoxFragment));
        mFragmentTransactions.add(getFragmentManager().beginTransaction().add(R.id.flashByKlon, klonCompleteBox, "addKlonCompleteBox"));

        executeFragmentTransactions();
    }

    /**
     * Helper method that executes the fragment transactions
     */
    private void executeFragmentTransactions()
    {
        if(!mIsAppBackgrounded)
        {
            // Commits on the main thread even when called from a manager or flash callback on
            // another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    // Paused since the post: the transactions stay queued for onResume.
                    if(mIsAppBackgrounded)
                    {
                        return;
                    }
                    // Transactions commit in queue order, so removes queued before adds take
                    // effect first.
                    for(int i = 0; i < mFragmentTransactions.size(); i++)
                    {
                        mFragmentTransactions.get(i).commit();
                    }

                    // Clearing after the commits stops a later call from committing the same
                    // transactions twice.
                    mFragmentTransactions.clear();
                }
            });
        }
    }

    private void deviceFlashedSuccessfully()
    {
        // Posted to the main thread because it is reached from confirmRequestHandler and touches
        // dialogs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                mHud.show();
                mHud.setMessage(getString(R.string.finnishing_process));
                mProgressKlon.hide();
                if (mCallbacks != null)
                {
                    mHud.setMessage(getString(R.string.redetecting));
                    // The owner redetects and reports back through redetectCallback, whose success
                    // shows the completion box.
                    mCallbacks.handleSuccess(redetectCallback);
                }
            }
        });
    }

    private void deviceFlashFailed()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                mProgressKlon.hide();

                AlertBox.createAlertBoxWithOneButton(getString(R.string.flashByKlon),
                                                     getString(R.string.klon_flash_failed),
                                                     getActivity()).show();

                // A failed flash or confirm adds a retry button, because downloadedRequest already
                // removed the earlier one.
                showButtonRetryFlashKlon();
            }
        });
    }

    /////////////////////////////////////////////////
    /// HANDLER METHODS /////////////////////////////
    /////////////////////////////////////////////////

    // Called when the flash of the device ends
    private Callback flashDeviceHandler = new Callback() {
        @Override
        public void handleFail(Object... args)
        {
            deviceFlashFailed();
        }

        @Override
        public void handleSuccess(Object... args)
        {

            // Confirmation runs on the main thread after the device flash succeeds. Its outcome
            // goes to confirmRequestHandler.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    mKlonRequestManager.confirmRequest(confirmRequestHandler);
                }
            });
        }
    };

    private Callback confirmRequestHandler = new Callback() {
        @Override
        public void handleSuccess(Object... args)
        {
            deviceFlashedSuccessfully();

        }

        @Override
        public void handleFail(Object... args)
        {
            // A failed confirmation is handled the same way as a failed flash, with an alert and a
            // retry button.
            deviceFlashFailed();
        }
    };

    private Callback klonRequestHandler = new Callback() {


        @Override
        public void handleFail(Object... args)
        {
            klonRequestFailed(args);
        }

        @Override
        public void handleSuccess(Object... args)
        {
            // Any success arguments are ignored, and createdRequest only needs to know that the
            // request succeeded.
            createdRequest(null);
        }
    };

    private void klonRequestSuccess()
    {
        // The box is queued before the button, so the box is committed first.
        showContinueKlonBox();
        showButtonFlashKlon();
        mHud.hide();
    }

    private void klonRequestFailed(Object... args)
    {
        // Handles only exactly one DefaultErrorMessage argument. Anything else is just logged, and
        // the HUD stays shown.
        if(args.length == 1 && args[0] instanceof DefaultErrorMessage)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.hide();
                    }

                    if(mHud != null)
                    {
                        mHud.hide();
                    }

                    if(mCallbacks != null)
                    {
                        // The owner is told of the failure with no arguments, before the alert
                        // appears.
                        mCallbacks.handleFail();
                    }

                    AlertBox.createAlertBoxWithOneButton((DefaultErrorMessage) args[0], getActivity()).show();
                }
            });
        }
        else
        {
            Log.e("FlashByKlonfragment", "the callback doesn't contain the expected argument");
        }

    }


    private Callback klonSendReadingsRequestHandler = new Callback() {

        @Override
        public void handleFail(Object... args) {
            klonSendReadingsFailed(args);
        }

        @Override
        public void handleSuccess(Object... args) {
            klonSendReadingsSuccess(args);
        }
    };


    private void klonSendReadingsFailed(Object... args)
    {
        // Unlike klonRequestFailed, the owner is not notified here, and the flash button stays for
        // another tap.
        if(args.length == 1 && args[0] instanceof DefaultErrorMessage)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    if(mProgressKlon != null)
                    {
                        mProgressKlon.hide();
                    }

                    if(mHud != null)
                    {
                        mHud.hide();
                    }


                    AlertBox.createAlertBoxWithOneButton((DefaultErrorMessage) args[0], getActivity()).show();
                }
            });
        }
        else
        {
            Log.e("FlashByKlonfragment", "the callback doesn't contain the expected argument");
        }

    }

    private void klonSendReadingsSuccess(Object... args)
    {
        // Only a single JSONObject argument starts the download, and any other shape is just
        // logged.
        if(args.length == 1 && args[0] instanceof JSONObject)
        {
            downloadedRequest((JSONObject) args[0]);
        }
        else
        {
            Log.e("FlashByKlonfragment", "the callback doesn't contain the expected argument");
        }
    }

    private Callback redetectCallback = new Callback()
    {
        // A failed redetection changes nothing here. The HUD keeps its redetecting message.
        @Override
        public void handleFail(Object... args)
        {
        }

        @Override
        public void handleSuccess(Object... args)
        {
            // Swaps the warning box for the completion box and ends the HUD shown since the flash
            // finished.
            showKlonCompleteBox();
            mHud.hide();
        }
    };

    //////////////////////////////////////////////////////
    /// CALLBACK METHODS /////////////////////////////////
    //////////////////////////////////////////////////////

    private ADSButtonOnClickCallback continueWithKlonCallback = new ADSButtonOnClickCallback() {

        @Override
        public void onClick(ADSButtonFragment fragment) {

            // The HUD stays up until downloadedRequest or klonSendReadingsFailed hides it.
            mHud.setMessage(getString(R.string.downloadingFirmware));
            mHud.show();

            // The manager sends the readings, and the reply comes back through
            // klonSendReadingsRequestHandler.
            mKlonRequestManager.klonSendReadings(klonSendReadingsRequestHandler);
        }
    };
}
