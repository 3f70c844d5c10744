/*
 * Drives a chain of asynchronous server calls that set up a device-cloning ("klon") request and
 * then tracks it until it can be downloaded. createRequestKlonPart2 starts the chain. If the
 * server holds a suspended request, it is resumed by polling its status. Otherwise the server
 * names EEPROM pages, the device reads them, the readings are posted as "page"+name parameters,
 * and a new request is fetched and created before the caller's success callback fires.
 * klonSendReadings posts the same page parameters for the current request id and then downloads or
 * polls. Each step calls the next from its response handler, and all steps share the serial, frame
 * index, page lists, request id and the current Callback, which both starting methods replace.
 */
package com.solbevio.android.requestManagers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.flashFragment.FlashByKlonFragment;
import com.solbevio.android.mainpackage.NetworkManager;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KlonRequestManager extends GenericRequestManager {

    // VARIABLES
    private Callback mCallBacks = null;
    /**
     * Device serial sent with the suspended-request, required-pages, is-device-prepared,
     * latest-request and create-request calls.
     */
    private String mSerial;
    /**
     * Index into DeviceManager's device list, used only to read the bootloader version that is
     * sent with the latest-request and create-request calls.
     */
    private int mFrameIndex;
    /**
     * Must be a FlashByKlonFragment by the time status polling runs, because klonGetStatusUpdate
     * casts it to show and hide the wait indicator.
     */
    private Fragment mContextFragment;
    /**
     * Hex strings of the pages the device read, appended in read order; they are looked up by the
     * first decoded byte of a page name, not by list position.
     */
    private ArrayList<String> mEepromPages = new ArrayList<>();
    /**
     * Page names from the server's "pages" array; each becomes a request parameter key
     * "page"+name, and its first decoded byte selects the device page.
     */
    private ArrayList<String> mEepromNamePages = new ArrayList<>();
    private NetworkManager mNetworkManager = null;


    // CONSTRUCTOR
    public KlonRequestManager(Activity activity) {

        this.mActivity = activity;
        this.mNetworkManager = NetworkManager.getShared();

        // Both error messages are built from the activity's string resources, so the activity is
        // needed as soon as the manager is constructed.
        this.mNoNetworkError = new DefaultErrorMessage(
                10,
                this.mActivity.getString(R.string.network_error),
                this.mActivity.getString(R.string.no_internet_connection));
        this.mJsonError = new DefaultErrorMessage(
                this.mActivity.getString(R.string.json_error),
                this.mActivity.getString(R.string.json_could_not_be_parsed));

    }


    // PUBLIC METHODS
    public void setContextFragment(Fragment fragment) {
        mContextFragment = fragment;
    }

    /**
     * Entry point of the cloning chain; the arguments are stored first because every later
     * asynchronous step reads them from fields rather than from parameters.
     */
    public void createRequestKlonPart2(String serial, int frameIndex, Callback callBacks) {
        mFrameIndex = frameIndex;
        mSerial = serial;
        mCallBacks = callBacks;
        klonGetSuspendedStatus();
    }

    /**
     * Sends page data only after the chain has filled both page lists; otherwise only request_id
     * goes out. The callback passed here replaces any earlier one, so a chain that is still
     * running reports to it.
     */
    public void klonSendReadings(Callback callBacks) {

        mCallBacks = callBacks;

        RequestParams params = new RequestParams();
        for (int index = 0; index < mEepromNamePages.size(); index++) {
            byte[] hexAddress = StringUtils.getDataFromHexString(mEepromNamePages.get(index));
            if (hexAddress.length > 0) {
                // The decoded first byte of the name is used as an index into mEepromPages, and
                // names that decode to nothing, indices at or past the list size and null entries
                // are skipped. For example, a name whose first byte decodes to 2 sends the third
                // read page under the key "page"+name.
                int pageIndex = hexAddress[0];
                if (pageIndex < mEepromPages.size()) {
                    String pageData = mEepromPages.get(pageIndex);
                    if (pageData != null) {
                        params.add("page"+mEepromNamePages.get(index), pageData);
                    }
                }
            }
        }

        // Uses the request id held from the last completed step, whether it was resumed, fetched
        // or created.
        params.add("request_id", mRequestId);

        mNetworkManager.get("/clone/send-readings", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // On a server-side error the request is cancelled instead of downloaded.
                    if (errorsFoundInResponse(response, mCallBacks)) {
                        cancelRequest();
                    } else {
                        // ready is read as a string, so a value other than "true" or "false" ends
                        // the flow with no callback, while a missing key fails through the
                        // JSONException branch.
                        if ("true".equals(response.getString("ready"))) {
                            downloadRequest(mCallBacks);
                        } else if ("false".equals(response.getString("ready"))) {
                            // Not ready yet: switches to the repeating status poll, which ends in
                            // downloadRequest once the server reports ready.
                            klonGetStatusUpdate();
                        }
                    }

                } catch (JSONException e) {
                    callBackFailCall(mCallBacks, mActivity.getString(R.string.json_could_not_be_parsed));
                    e.printStackTrace();
                }
            }

            // Transport-level failure, reported with the generic create-request message whatever
            // the status code.
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request klon-send-request");
            }
        });

    }


    // PRIVATE METHODS
    private void klonGetSuspendedStatus() {

        // Asks whether the server holds a suspended request for this serial; if it does, its id is
        // reused and the page-reading steps are skipped in favour of polling.
        final RequestParams params = new RequestParams();
        params.add("serial", mSerial);

        mNetworkManager.get("/request/get-suspended-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Only the "suspendedRequestUnavailable" error code leads on to reading pages; any
                // other error code ends the chain here without a callback.
                if (response.has("error") &&  response.has("errorCode")) {
                    String errorCode = null;
                    try {
                        errorCode = response.getString("errorCode");
                        if (errorCode.equals("suspendedRequestUnavailable")) {
                            Log.e("KlonRequestManager", "The suspended request is unavailable on the server !");
                            klonGetRequiredPages();
                        }
                    } catch (JSONException e) {
                        Log.e("KlonRequestManager", "Error in the parsing of the JSON !");
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // A returned id means the request can be resumed, so status polling starts
                        // directly with it.
                        mRequestId = response.getString("request_id");
                    } catch (JSONException e) {
                        Log.e("KlonRequestManager", "The response from the server doesn't contain a valid request id !");
                        e.printStackTrace();
                        callBackFailCall(mCallBacks, mActivity.getString(R.string.json_could_not_be_parsed));
                        return;
                    }
                    // Runs only after the id is stored, since the poll sends mRequestId.
                    klonGetStatusUpdate();
                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request get-suspended-request");
            }
        });

    }

    /**
     * Fetches the list of EEPROM page names the server needs and asks the device to read them; the
     * result arrives asynchronously in readEepromRequestHandler.
     */
    private void klonGetRequiredPages() {

        final RequestParams params = new RequestParams();
        params.add("serial", mSerial);

        mNetworkManager.get("/clone/get-required-pages", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

               // A server error goes to the caller; without a "pages" key nothing is read and the
               // flow stops here.
               if (!errorsFoundInResponse(response, mCallBacks) && response.has("pages")) {
                   mEepromNamePages = getPagesNameWithJSONObject(response, "pages");

                   byte[] pageToRead = new byte[mEepromNamePages.size()];
                   for (int index = 0; index < mEepromNamePages.size(); index++) {
                       // Only the first decoded byte of each name is used as the page address,
                       // matching the lookup done when the readings are sent.
                       pageToRead[index] = StringUtils.getDataFromHexString(mEepromNamePages.get(index))[0];
                   }
                   DeviceManager.getShared().readEepromPages(pageToRead, readEepromRequestHandler);
               }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request get-require-pages");
            }
        });

    }

    /**
     * Sends the read page contents with the serial so the server can check the device; on a clean
     * answer the chain moves on to fetch the latest request.
     */
    private void klonIsDevicePrepared() {

        final RequestParams params = new RequestParams();

        for (int index = 0; index < mEepromNamePages.size(); index++) {
            byte[] hexAddress = StringUtils.getDataFromHexString(mEepromNamePages.get(index));
            if (hexAddress.length > 0) {
                int pageIndex = hexAddress[0];
                if (pageIndex < mEepromPages.size()) {
                    String pageData = mEepromPages.get(pageIndex);
                    if (pageData != null) {
                        params.add("page"+mEepromNamePages.get(index), pageData);
                    }
                }
            }
        }

        params.add("serial", mSerial);

        mNetworkManager.get("/clone/is-device-prepared", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (!errorsFoundInResponse(response, mCallBacks)){
                    klonGetLatestRequest();
                }

            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request request is-device-prepared");
            }
        });
    }

    private void klonGetLatestRequest() {

        // Bootloader version of the device at mFrameIndex; it is final so the response handler can
        // pass the same value on to the create call.
        final String bootloaderVersion = DeviceManager.getShared().getDevices().get(mFrameIndex).getBootloaderVersion();

        final RequestParams params = new RequestParams();
        params.add("bootloader", bootloaderVersion);
        params.add("serial", mSerial);

        mNetworkManager.get("/request/get-latest-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The id sits under "action" here, and no error check runs first, so an error
                    // reply without that object is reported as a parse failure.
                    mRequestId = response.getJSONObject("action").getString("request_id");
                } catch (JSONException e) {
                    callBackFailCall(mCallBacks, mActivity.getString(R.string.json_could_not_be_parsed));
                    e.printStackTrace();
                    return;
                }
                klonCreateRequestWithRequestIdAndBootloader(mRequestId, bootloaderVersion);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request get-latest-request");
            }
        });
    }

    /**
     * Last step of the chain: creates the request on the server as type
     * "flash-module-by-firmware-klon", using the user's plugin key.
     */
    private void klonCreateRequestWithRequestIdAndBootloader(String requestId, String bootloader) {

        RequestParams params = new RequestParams();

        params.add("request_id", requestId);
        params.add("bootloader", bootloader);
        params.add("plugin_key", UserManager.getShared(mActivity).getPluginKey());
        params.add("type", "flash-module-by-firmware-klon");
        params.add("serial", mSerial);

        mNetworkManager.post("/request/create-request", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!errorsFoundInResponse(response, mCallBacks)) {
                    try {
                        // This reply names the id "requestId", unlike the "request_id" key read
                        // elsewhere, and it replaces the id fetched in the previous step.
                        mRequestId = response.getString("requestId");
                        FirebaseLogger.logRequestId(mRequestId, "flash-module-by-firmware-klon");
                    } catch (JSONException e) {
                        callBackFailCall(mCallBacks, mActivity.getString(R.string.json_could_not_be_parsed));
                        e.printStackTrace();
                        return;
                    }

                    if (mCallBacks != null) {
                        mCallBacks.handleSuccess();
                        // Clearing the callback makes success fire once; after that, failures on
                        // this manager are only logged until a new callback is set.
                        mCallBacks = null;
                    } else {
                        Log.e("KlonRequestManager", "the callBacks for klonCreateRequestWithRequestIdAndBootloader is null !");
                    }
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request klon-create-request");
            }
        });

    }

    /**
     * Polls the request's status and shows the remaining wait on the context fragment. It repeats
     * until the server reports ready or an error, or the call fails.
     */
    private void klonGetStatusUpdate() {

        RequestParams params = new RequestParams();
        params.add("request_id", mRequestId);

        mNetworkManager.get("/clone/get-status-update", params, NetworkManager.NMNotifyError.YES, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                   if (errorsFoundInResponse(response, mCallBacks)) {
                       cancelRequest();
                   } else {
                       if ("true".equals(response.getString("ready"))) {
                           ((FlashByKlonFragment) mContextFragment).hideHudWithTimeRemaining();
                           downloadRequest(mCallBacks);
                       } else if ("false".equals(response.getString("ready"))) {
                           // waitTime arrives as a string of whole seconds, which the delay below
                           // turns into milliseconds.
                           int waitTime = Integer.parseInt(response.getString("waitTime"));
                            Log.i("klon", "waitTime = " + waitTime);
                           ((FlashByKlonFragment) mContextFragment).showHudWithTimeRemaining(waitTime);

                           // Poll again after half the announced wait time, or 4 s for short waits
                           int time = 4000;
                           // Example: a waitTime of 30 gives 15000 ms, 5 gives 2500 ms, and 4 or
                           // less keeps 4000 ms.
                           if (waitTime >= 5) {
                               time = ( (waitTime * 1000)/2 );
                               Log.i("klon","time = " + time);
                           }
                           // A Handler created without a looper binds to the current thread's
                           // looper, so the next poll runs on the thread that delivered this
                           // response.
                           final Handler handler = new Handler();
                           handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   klonGetStatusUpdate();
                               }
                           }, time); }
                   }
                } catch (JSONException e) {
                        callBackFailCall(mCallBacks, mActivity.getString(R.string.json_could_not_be_parsed));
                        e.printStackTrace();
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                callBackFailCall(mCallBacks, mActivity.getString(R.string.failed_create_request));
                Log.e("KlonRequestManager", "KlonRequestManager failed the request clon/get-status-update");
            }
        });
    }


    // CALLBACKS
    private Callback readEepromRequestHandler = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            // Called when the device finishes reading; the page bytes are then taken from
            // DeviceManager, not from args.
            readEepromRequestSuccess();
        }

        @Override
        public void handleFail(Object... status) {
            // A failed device read ends the chain with the EEPROM error message.
            callBackFailCall(mCallBacks, mActivity.getString(R.string.fail_to_read_eeprom));
        }
    };


    // HELPERS METHODS
    private ArrayList<String> getPagesNameWithJSONObject(JSONObject response, String tag) {

        // Collects the array entries under tag as strings, so ["0A","0B"] yields two strings. On a
        // missing key or a bad entry it returns what was gathered so far, possibly an empty list,
        // and callers see no exception.
        ArrayList<String> stringArrayList = new ArrayList<>();

        try {
            JSONArray jsonArray = response.getJSONArray(tag);

            for (int i = 0; i < jsonArray.length(); i++) {
                stringArrayList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stringArrayList;
    }

    private void readEepromRequestSuccess() {
        Log.i("KlonREquestManager", "ON SUCCESS");

        // One byte array per page; a null or empty result counts as a failed read.
        byte[][] readpage = DeviceManager.getShared().getReadEeprom();

        if (readpage == null || readpage.length == 0) {
            callBackFailCall(mCallBacks, mActivity.getString(R.string.fail_to_read_eeprom));
        } else {
            for (int i = 0; i < readpage.length; i++) {
                // Each page is stored as a hex string so it can be sent as a request parameter.
                mEepromPages.add(StringUtils.getHexStringFromData(readpage[i]));
            }
            // The next network step is posted to the main looper, so it runs on the main thread
            // whatever thread the device callback used.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    klonIsDevicePrepared();
                }
            });
        }
    }

    /**
     * Wraps the message in a DefaultErrorMessage with the generic error title, and only logs when
     * no callback is set. It does not clear mCallBacks, so a later failure is reported again.
     */
    private void callBackFailCall(Callback callBack, String error) {
        if (callBack != null) {
            callBack.handleFail(new DefaultErrorMessage(mActivity.getString(R.string.error), error));
        } else {
            Log.e("KlonRequestManager", "No callback set !");
        }
    }
}
