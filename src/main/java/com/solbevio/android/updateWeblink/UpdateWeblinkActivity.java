/*
 * Activity that updates a cable's firmware through a fixed chain of asynchronous steps started by
 * one button. A click reads the bootloader, then creates a server request with the plugin key,
 * serial and bootloader. It then sets protocol, firmware family and firmware id from HermesDevice
 * constants, downloads the firmware and flashes it with a progress dialog. Each step is started
 * only from the previous step's success callback. A failure hides the spinner and shows an alert.
 * A failed flash first reports failRequest to the server, and mFlashErrorMessage carries the flash
 * error across that round trip. A successful flash confirms the request and finishes the activity.
 */
package com.solbevio.android.updateWeblink;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Download;
import com.solbevio.android.requestManagers.FlashByRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWeblinkActivity extends FragmentActivity {

    /**
     * Parsed once per instance from HermesDevice string constants; a non-numeric constant throws
     * NumberFormatException when the activity is constructed.
     */
    private final int FIRMWARE_ID = Integer.parseInt(HermesDevice.EXPECTED_CABLE_FIRMWARE_ID);
    private final int PROTOCOL_NUMBER = Integer.parseInt(HermesDevice.EXPECTED_CABLE_PROTOCOL_ID);
    private final int FIRMWARE_FAMILY_ID = Integer.parseInt(HermesDevice.EXPECTED_CABLE_FIRMWARE_FAMILY_ID);

    /**
     * mHud is the spinner shown across the whole request chain; mProgressFlash is the horizontal
     * bar that setDialog creates just before flashing.
     */
    private ProgressDialog mHud = null;
    private ProgressDialog mProgressFlash = null;
    private UserManager mUserManager = null;
    private FlashByRequestManager mFlashByRequestManager = null;
    //Temporary variable to store message from deviceFlash failure because we want the failRequest callback to be executed
    private DefaultErrorMessage mFlashErrorMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseLogger.log("UpdateWeblinkActivity", this);
        setContentView(R.layout.update_weblink_activity);

        // The spinner is built before the button listener is attached, so the click handler finds
        // it non-null.
        mHud = new ProgressDialog(this);
        mUserManager = UserManager.getShared(this);
        mFlashByRequestManager = new FlashByRequestManager(this);

        //show the app version name
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            TextView versionLabel = findViewById(R.id.updateWeblinkVersion);
            // The label is the string resource followed directly by versionName. If the package
            // lookup fails, the label keeps its layout text.
            versionLabel.setText(getString(R.string.weblink_mobile_version) + version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This button is the only entry into the update chain.
        findViewById(R.id.UpdateWeblinkButton).setOnClickListener(updateWeblinkCable);
    }

    //remove hud if exist
    @Override
    protected void onDestroy() {
        // Dismissing rather than hiding releases the dialog windows before the activity's window
        // goes away.
        if(mHud != null) {
            mHud.dismiss();
        }
        if(mProgressFlash != null) {
            mProgressFlash.dismiss();
        }
        Log.w("UpdateWeblinkActivity", "Update Weblink Activity is Destroy !");
        super.onDestroy();
    }

    /**
     * The hide is posted to the main looper so this can be called from any callback thread while
     * the dialog is only touched on the main thread. Hide keeps the dialog for reuse; onDestroy
     * dismisses it.
     */
    private void hideHud() {
        final UpdateWeblinkActivity me = this;
        Handler myHandler = new Handler(this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if(me.mHud != null) {
                    me.mHud.hide();
                }
            }
        });
    }

    private void showHud() {
        final UpdateWeblinkActivity me = this;
        Handler myHandler = new Handler(this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if(me.mHud != null) {
                    me.mHud.show();
                }
            }
        });
    }

    private View.OnClickListener updateWeblinkCable = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bootloader read is started first. The spinner's show is posted, so it appears
            // after this click handler returns.
            getWMBootloader();
            if(mHud != null) {
                mHud.setMessage(getString(R.string.updating_weblink));
                showHud();
            }
        }
    };

    /**
     * Success reads bootloader and serial from DeviceManager's saved values rather than from
     * params, so getWMBootloader must have stored them before reporting success.
     */
    private Callback WMBootloaderCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            Log.i("UpdateWeblinkActivity", "WMBootloader = " + StringUtils.getHexStringFromData(DeviceManager.getShared().getSavedBootloader()) + " and WMSerial = " + StringUtils.getHexStringFromData(DeviceManager.getShared().getSavedSerial()));
            createRequest(DeviceManager.getShared().getSavedBootloader(), DeviceManager.getShared().getSavedSerial());
        }

        @Override
        public void handleFail(Object... params) {
            Log.e("UpdateWeblinkActivity", "Error in getWMBootloader !");
            // Only a failure carrying exactly one DefaultErrorMessage hides the spinner and shows
            // an alert; other failures are logged only.
            if(params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                hideHud();
                showError((DefaultErrorMessage)params[0]);
            }
        }
    };

    private void getWMBootloader() {
        DeviceManager.getShared().getWMBootloader(WMBootloaderCallback);
    }

    private Callback createRequestCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            Log.i("UpdateWeblinkActivity", "in success callback create request");
            // The server request now exists, so the protocol step follows.
            setProtocol(PROTOCOL_NUMBER);
        }

        @Override
        public void handleFail(Object... params) {
            if(params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                hideHud();
                showError((DefaultErrorMessage)params[0]);
            } else {
                hideHud();
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.failed_create_request)));
            }
        }
    };

    /**
     * Bootloader is a signed byte; masking with 0xFF gives its unsigned decimal text, e.g. byte -1
     * becomes "255" and 0x12 becomes "18". The serial is sent as a hex string.
     */
    private void createRequest(final byte bootloader, final byte[] serial) {
        Handler myHandler = new Handler(this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                String bootloaderStringValue = String.valueOf(bootloader & 0xFF);
                mFlashByRequestManager.createRequest(mUserManager.getPluginKey(), StringUtils.getHexStringFromData(serial), bootloaderStringValue, FlashByRequestManager.FLASH_TYPE.FlashByFirmware, createRequestCallback);
            }
        });
    }

    private Callback setProtocolCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            // The order is protocol, then firmware family, then firmware id, then download; each
            // call is made only from the previous success.
            setFirmwareFamily(FIRMWARE_FAMILY_ID);
        }

        @Override
        public void handleFail(Object... params) {
            if(params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                hideHud();
                showError((DefaultErrorMessage)params[0]);
            } else {
                hideHud();
                Log.e("UpdateWeblinkActivity", "Error in the set protocol request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.request_failed)));
            }
        }
    };

    private void setProtocol(int protocolNumber) {
        mFlashByRequestManager.setProtocol(protocolNumber, setProtocolCallback, false);
    }

    private Callback setfirmwareFamilyCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            setFirmware(FIRMWARE_ID);
        }

        @Override
        public void handleFail(Object... params) {
            // Unlike the other steps, this failure ignores params and always shows the generic
            // request_failed message.
            hideHud();
            Log.e("UpdateWeblinkActivity", "error in the set firmware family request");
            showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.request_failed)));

        }
    };

    private void setFirmwareFamily(int firmwareFamily) {
        mFlashByRequestManager.setFirmwareFamily(firmwareFamily, setfirmwareFamilyCallback, false);
    }

    private Callback setFirmwareIdCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            // The firmware is downloaded only after the firmware id was accepted.
            downloadRequest();
        }

        @Override
        public void handleFail(Object... params) {
            if(params.length == 1 && params[0] instanceof DefaultErrorMessage) {
                hideHud();
                showError((DefaultErrorMessage)params[0]);
            } else {
                hideHud();
                Log.e("UpdateWeblinkActivity", "Error in the set firmware id request");
                showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.request_failed)));
            }
        }
    };
    private void setFirmware(int firmwareId) {
        mFlashByRequestManager.setFirmware(firmwareId, setFirmwareIdCallback);
    }

    private Callback downloadedFirmwareCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            // Success must carry exactly one JSONObject; anything else is only logged, and the
            // spinner stays shown.
            if(params.length == 1 && params[0] instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)params[0];
                flashWeblinkFirmware(jsonObject);
            } else {
                Log.e("UpdateWeblinkActivity", "Wrong arg, we except an Json object from downloaded firmware");
            }
        }

        @Override
        public void handleFail(Object... params) {
            hideHud();
            showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.failed_download)));
        }
    };

    private void downloadRequest() {
        mFlashByRequestManager.downloadRequest(downloadedFirmwareCallback);
    }

    private void flashWeblinkFirmware(JSONObject jsonObject) {
        Download downloadObject = new Download();
        try {
            // The firmware details sit under "body". If parsing fails, the method shows a JSON
            // error and returns before any progress dialog or flash starts.
            JSONObject jsonBody = jsonObject.getJSONObject("body");
            downloadObject.completeDownloadFromJson(jsonBody);
        } catch (JSONException e) {
            hideHud();
            showError(new DefaultErrorMessage(getString(R.string.json_error), getString(R.string.json_could_not_be_parsed)));
            return;
        }
        // The progress dialog is shown first and handed to flashWM together with
        // flashDeviceHandler.
        setDialog();
        DeviceManager.getShared().flashWM(downloadObject, mProgressFlash, flashDeviceHandler);
    }


    /**
     * Flash success goes on to confirm the request on the server. Flash failure goes through
     * failRequest, which reports the failure before the error is shown.
     */
    private Callback flashDeviceHandler = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            confirmRequest();
        }

        @Override
        public void handleFail(Object... params) {
            hideHud();
            failRequest(params);
        }
    };

    /**
     * The flash error is saved so deviceFlashFailed can show it after the server failRequest call
     * completes; that call is posted to the main looper.
     */
    private void failRequest(Object... params) {
        if (params.length == 1 && params[0] instanceof DefaultErrorMessage) {
            mFlashErrorMessage = (DefaultErrorMessage)params[0];
            Log.w("UpdateWeblinkActivity", "defaultMessagesaved : " + mFlashErrorMessage.getDescription());
        }
        Handler myHandler = new Handler(UpdateWeblinkActivity.this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                mFlashByRequestManager.failRequest(failRequestCallback);
                hideHud();
            }
        });
    }

    /**
     * Both outcomes end in deviceFlashFailed, so the user sees the flash error whether or not the
     * server accepted the failure report.
     */
    private Callback failRequestCallback = new Callback() {
        @Override
        public void handleSuccess(Object... params) {
            Log.w("UpdateWeblinkActivity", "failrequest success");
            deviceFlashFailed(); // we still want to run this method
        }

        @Override
        public void handleFail(Object... params) {
            hideHud();
            Log.w("UpdateWeblinkActivity", "failrequest fail");
            deviceFlashFailed(); // we still want to run this method
        }
    };

    private void confirmRequest() {
        Handler myHandler = new Handler(UpdateWeblinkActivity.this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Confirm success finishes the activity. Confirm failure stores its own error, if
                // any, for deviceFlashFailed to show.
                mFlashByRequestManager.confirmRequest(new Callback() {
                    @Override
                    public void handleSuccess(Object... parameters) {
                        Log.i("UpdateWeblinkActivity", "deviceFlashedSuccessfully");
                        deviceFlashedSuccessfully();
                    }

                    @Override
                    public void handleFail(Object... parameters) {
                        Log.i("UpdateWeblinkActivity", "deviceFlashFailed");
                        if (parameters.length == 1 && parameters[0] instanceof DefaultErrorMessage) {
                            mFlashErrorMessage = (DefaultErrorMessage)parameters[0];
                        }
                        deviceFlashFailed();
                    }
                });
            }
        });
    }

    /**
     * The hide is posted, while finishUpdateWeblinkActivity runs at once on the calling thread.
     */
    private void deviceFlashedSuccessfully() {
        Handler myHandler = new Handler(UpdateWeblinkActivity.this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressFlash.hide();
            }
        });
        finishUpdateWeblinkActivity();
    }

    /**
     * Hides both dialogs, then finishes with a slide transition set right after finish.
     */
    private void finishUpdateWeblinkActivity() {
        Log.w("UpdateWeblinkActivity", "finishUpdateWeblinkActivity" );
        if(mProgressFlash != null) {
            mProgressFlash.hide();
        }
        hideHud();
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    private void setDialog() {
        // An earlier progress dialog is dismissed before it is replaced, so a second flash attempt
        // leaves no old dialog on screen.
        if(mProgressFlash != null) {
            mProgressFlash.dismiss();
        }
        mProgressFlash = new ProgressDialog(this);
        mProgressFlash.setTitle(getString(R.string.update_weblink_title));
        mProgressFlash.setMessage(getString(R.string.updating_weblink_text));
        // Progress runs from 0 to 100. The dialog is not cancelable, so the user cannot close it
        // while flashing.
        mProgressFlash.setMax(100);
        mProgressFlash.setProgress(0);
        mProgressFlash.setProgressDrawable(getResources().getDrawable(R.drawable.orange_progress));
        mProgressFlash.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressFlash.setCancelable(false);
        mProgressFlash.show();
    }

    /**
     * Shows the saved flash or confirm error if there is one, otherwise a generic flash_failed
     * message. It then clears the saved error so a later failure cannot show a stale message.
     */
    private void deviceFlashFailed() {
        Handler myHandler = new Handler(this.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressFlash.hide();
                if (mFlashErrorMessage != null) {
                    showError(mFlashErrorMessage);
                } else {
                    showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.flash_failed)));
                }
                mFlashErrorMessage = null;
            }
        });
    }

    /**
     * runOnUiThread runs the alert at once on the UI thread, or posts it from any other thread.
     */
    private void showError(DefaultErrorMessage error) {
        final UpdateWeblinkActivity me = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertBox.createAlertBoxWithOneButton(error, me).show();
            }
        });
    }

    /**
     * The empty override makes the back key do nothing here; the activity closes only through
     * finishUpdateWeblinkActivity.
     */
    @Override
    public void onBackPressed() {

    }
}
