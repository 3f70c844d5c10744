/*
 * MainActivity is the app's main screen. It pairs a side menu of actions, built from the devices
 * that DeviceManager detects, with a content frame that holds the fragment for the chosen action.
 * On each resume it sends the user to the connect instructions, the cable update screen or login,
 * or it starts a new detection. A detection result goes through detectDeviceRequestHandler, which
 * may warn and hand off to another installed package before continueDetection checks the cable
 * firmware, rebuilds the menu, and then either runs a pending callback or opens the drawer.
 * Fragment changes are queued in mFragmentTransactions and committed on the main looper only while
 * the activity is in the foreground, and several boolean fields carry state from one lifecycle
 * callback to the next.
 */
package com.solbevio.android.mainpackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.facebook.login.LoginManager;
import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.common.FlashRequestObject;
import com.solbevio.android.configure.ConfigureFragment;
import com.solbevio.android.configureStarter.ConfigureStarterFragment;
import com.solbevio.android.demoMode.ChangeDemoModeFragment;
import com.solbevio.android.demoMode.DemoModeManager;
import com.solbevio.android.deviceInfo.DeviceInfoFragment;
import com.solbevio.android.deviceManager.DeviceManager;
import com.solbevio.android.flashFragment.FlashByFragment;
import com.solbevio.android.flashFragment.FlashByKlonFragment;
import com.solbevio.android.loginAndConnect.ConnectInstructionsActivity;
import com.solbevio.android.loginAndConnect.LoginActivity;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Bootloader;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.objects.Device;
import com.solbevio.android.requestManagers.FlashByRequestManager;
import com.solbevio.android.sidemenu.SideMenuAdapter;
import com.solbevio.android.sidemenu.SideMenuItem;
import com.solbevio.android.updateWeblink.UpdateWeblinkActivity;

import java.util.ArrayList;

/**
 * Extends FragmentActivity, so content fragments go through getSupportFragmentManager, while the
 * title and home button use the platform action bar from getActionBar().
 */
public class MainActivity extends FragmentActivity {

    /**
     * Stays null on large screens, where no DrawerLayout is looked up; every later use checks for
     * null, and the drawer toggle is only built when this is set.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private ScrollView mScrollView;
    /**
     * Progress dialog shown during user-started detection. hideHud only hides it so it can be
     * shown again, dismissHud and onDestroy dismiss it, and redetect creates a new one if it is
     * null.
     */
    public ProgressDialog mHud = null;
    private AlertDialog mAlertDialog = null;

    private SideMenuAdapter mSideMenuAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * mDrawerTitle is the activity title captured in onCreate and shown while the drawer is open;
     * mTitle is the current screen title from setTitle, restored when the drawer closes, and
     * redetect resets it to mDrawerTitle.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Same object as this; detectDeviceRequestHandler uses it to reach runOnUiThread from inside
     * the anonymous callback.
     */
    private MainActivity mInstance = this;
    /**
     * True from onPause until the next onResume; executeFragmentTransactions checks it so that no
     * commit is posted while the activity is in the background, where a FragmentTransaction.commit
     * after the state is saved throws.
     */
    private boolean mIsAppBackgrounded = false;

    /**
     * onResume only starts a detection when this is true. startLoginActivity and a network failure
     * set it, while starting a detection or the update screen clears it, so returning from login
     * redetects but returning from the update screen does not.
     */
    private boolean shouldRedetect = true;
    /**
     * Set by changeDemoDeviceHandler; continueDetection opens the drawer once for it and clears
     * it, unless a pending detect callback is handled instead.
     */
    private boolean shouldOpenSideMenu = false;
    /**
     * Kept in memory only, so the connect instructions open at most once per activity instance,
     * and only when the stored preference also allows it.
     */
    private boolean shouldShowConnectInstructions = true;
    /**
     * Chooses the slide animation in startLoginActivity; only logoutRequestHandler sets it, and
     * startLoginActivity resets it after each start.
     */
    private boolean shouldHaveTransitionLogin = false;

    private LinearLayout mDemoModeBar = null;
    /**
     * Callback a fragment passed to redetect; continueDetection calls its handleSuccess with no
     * arguments and clears it. Null means the detection was user-started and shows the HUD and
     * splash.
     */
    private Callback mOptionalDetectCallback = null;

    /**
     * Transactions are built by the caller and committed together, in insertion order, by
     * executeFragmentTransactions.
     */
    private ArrayList<FragmentTransaction> mFragmentTransactions = new ArrayList<FragmentTransaction>();
    /**
     * Chosen by detectDeviceRequestHandler before its warning is shown; the delayed runnable in
     * launchWeblinkRSClickListener continues detection when true and clears the devices when
     * false.
     */
    private boolean mIsContinueDetection = false;

    /**
     * Set when the update screen is started and read by onResume together with
     * DeviceManager.isFlashWMSuccess(); only the success path in onResume clears it again.
     */
    private boolean isUpdateWeblinkActivityRunning = false;

    private final String TAG = this.getClass().getName();

    /**
     * Read through WeblinkApp.getContext() because field initializers run before this activity has
     * a base context. When false, continueDetection never sends the user to the update screen over
     * a firmware mismatch.
     */
    private final boolean ALLOW_USER_TO_FLASH_WEBLINK = WeblinkApp.getContext().getResources()
            .getBoolean(R.bool.ALLOW_USER_TO_FLASH_WEBLINK);

    /**
     * Checked against the options of the first detected device only; a match makes
     * detectDeviceRequestHandler show a warning whose button launches BLUE_APP_PACKAGE_NAME.
     */
    private static final String PART_OPTION_SUPPORTED_BY_BLUE = "use-weblink2015-mobile-android";
    /**
     * Started by launchWeblinkRSClickListener, or shown on its store page when the package manager
     * has no launch intent for it.
     */
    private static final String BLUE_APP_PACKAGE_NAME = "ca.adsdata.weblinkhcxandroid";

    /**
     * Compared by exact string equality with DeviceManager's reported cable firmware; any other
     * value, with flashing allowed and demo mode off, starts the update screen.
     */
    private final String COMPATIBLE_FIRMWARE_VERSION_WEBLINK = "8209";

    @Override
    protected void onDestroy() {
        // closeUSB runs before the HUD is dismissed; dismissing the dialog here keeps it from
        // outliving the activity's window.
        DeviceManager.getShared().closeUSB();
        mHud.dismiss();
        Log.w(TAG, "MainActivity is Destroy !");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NetworkManager.getShared().setContext(this.getApplicationContext());
        // The network callback is ErrorFromNetworkManagerHandler, so a network failure hides the
        // HUD and makes the next onResume redetect.
        NetworkManager.getShared().setCallback(ErrorFromNetworkManagerHandler);

        DeviceManager.getShared().setContext(getApplicationContext());

        // Passing null instead of savedInstanceState means no saved fragment state is restored
        // when the activity is recreated; the content is rebuilt from the side menu instead.
        super.onCreate(null);

        FirebaseLogger.log("MainActivity", this);

        setContentView(R.layout.main_activity);

        // The screen stays on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDemoModeBar = (LinearLayout) findViewById(R.id.demo_mode_banner);
        mScrollView = (ScrollView) findViewById(R.id.content_frame);

        // No need to use the drawer when we're using a big display tablet.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // On large layouts mDrawerLayout stays null, so no ActionBarDrawerToggle is created
            // below and menu items go straight to super.
            getActionBar().setHomeButtonEnabled(false);
        } else {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        }

        // The menu list exists in both layouts, with or without the drawer.
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mHud = new ProgressDialog(this);
        mHud.setMessage(getString(R.string.detecting));
        // Not cancelable, so the user cannot close it with back; only hideHud, dismissHud or
        // onDestroy remove it.
        mHud.setCancelable(false);

        mTitle = mDrawerTitle = getTitle();
        mSideMenuAdapter = new SideMenuAdapter(this);
        // Initial menu holds only Redetect, the demo items when demo mode is on, and Logout;
        // device entries appear only after a detection reaches refreshMenu, which uses the same
        // order through getFullMenuWithItems.
        mSideMenuAdapter.addItem(getDetectButton(R.string.redetect));

        if (DemoModeManager.getShared().getIsDemoModeOn()) {
            mSideMenuAdapter.addItem(getChangeDemoButton());
            mSideMenuAdapter.addItem(getWebLinkButton());
        }

        mSideMenuAdapter.addItem(getLogoutButton());
        mDrawerList.setAdapter(mSideMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        if (mDrawerLayout != null) {
            // The toggle swaps the action bar title between mDrawerTitle and mTitle and handles
            // the home button for the drawer.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state */
                public void onDrawerClosed(View view) {
                    getActionBar().setTitle(mTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                /** Called when a drawer has settled in a completely open state */
                public void onDrawerOpened(View drawerView) {
                    getActionBar().setTitle(mDrawerTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

        // The home image stays as the background until an action fragment replaces it.
        showSplashBackground();
        /*
         * Listen for a Weblink Cable that needs to be updated
         */
        DeviceManager.getShared().setOnCableNeedsUpdateListener(new DeviceManager.OnCableNeedsUpdateListener() {
            @Override
            public void onUpdateCable() {
                startUpdateWeblinkActivity();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by executeFragmentTransactions to hold back commits until the activity is back in
        // the foreground.
        mIsAppBackgrounded = true;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "MainActivity onResume");
        super.onResume();

        mIsAppBackgrounded = false;

        SharedPreferences prefs = getSharedPreferences("WebLinkMobilePrefs", Context.MODE_PRIVATE);

        // A missing preference key defaults to true, so the instructions show until a false value
        // is stored under that key.
        if (shouldShowConnectInstructions && prefs.getBoolean("shouldShowConnectInstructionsSharedPreference", true)) {
            shouldShowConnectInstructions = false;
            Intent connectInstructionsIntent = new Intent(this, ConnectInstructionsActivity.class);
            startActivity(connectInstructionsIntent);
        } else {
            // While the flash has not succeeded, every resume relaunches the update screen and
            // keeps detection from starting.
            if (isUpdateWeblinkActivityRunning && !DeviceManager.getShared().isFlashWMSuccess()) {
                Log.i(TAG, "start UpdateWeblinkActivity, update weblink activity running and flash is not complete");
                startUpdateWeblinkActivity();
                shouldRedetect = false;
            } else if (isUpdateWeblinkActivityRunning && DeviceManager.getShared().isFlashWMSuccess()) {
                Log.i(TAG, "update weblink activity running and flash is complete");
                // Detection waits for the user to press OK on the success alert, through
                // clickListenerRedetect, instead of starting here.
                AlertBox.createAlertBoxWithOneButtonAndAction(getString(R.string.success),
                        getString(R.string.update_weblink_success),
                        getString(R.string.ok),
                        clickListenerRedetect,
                        this).show();
                isUpdateWeblinkActivityRunning = false;
                shouldRedetect = false;
            } else {
                if (!UserManager.getShared(this).getIsUserLoggedIn()) {
                    Log.i(TAG, "start loginActivity, the user is not logged in");
                    startLoginActivity();
                } else {
                    Log.i(TAG, "user already logged in");
                    if (shouldRedetect) {
                        Log.i(TAG, "redetecting");
                        // The drawer is opened right after redetect so the user sees the
                        // Redetecting entry while detection runs; large layouts skip this.
                        redetect(null);
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(mDrawerList);
                        }
                        shouldRedetect = false;
                    } else {
                        Log.i(TAG, "not redetecting");
                    }
                }
            }

            // The demo banner is updated on every resume except the one that opens the connect
            // instructions.
            if (DemoModeManager.getShared().getIsDemoModeOn()) {
                mDemoModeBar.setVisibility(View.VISIBLE);
            } else {
                mDemoModeBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs; the new intent is not passed to setIntent, so getIntent() keeps returning the
        // intent that created the activity.
        super.onNewIntent(intent);
        Log.i(TAG, "REUSING ACTIVITY.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a toggle, on large screens, the item goes straight to super; otherwise the
        // toggle consumes home button presses that open or close the drawer.
        if (mDrawerToggle == null) {
            return super.onOptionsItemSelected(item);
        }

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Syncs the drawer indicator with the drawer's open or closed state after creation
            // completes.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The clicked row position is used directly as an index into mSideMenuAdapter.
            selectItem(position);
        }
    }

    /**
     * Both drawer helpers do nothing on large layouts, where mDrawerLayout is null.
     */
    private void closeDrawerLayout() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    private void openDrawerLayout() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    private void hideHud() {
        // Hides without dismissing, so the same dialog can be shown again by the next redetect; it
        // touches the dialog directly, so it belongs on the main thread.
        if (mHud != null)
        mHud.hide();
    }

    private void dismissHud() {
        if (mHud != null) {
            // Posted to the main looper so callers on any thread can use it; the dialog object is
            // kept and can be shown again later.
            Handler handler = new Handler(this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mHud.dismiss();
                }
            });
        }
    }

    /**
     * Starts a device detection and always replaces the menu with a single Redetecting entry
     * first. With a null callback the detection is user-visible: HUD, title reset, removal of the
     * first device's flash-by-vehicle fragment and splash background. With a callback it runs
     * silently and stores the callback for continueDetection. Both paths hand the result to
     * detectDeviceRequestHandler.
     */
    private void redetect(Callback optionalDetectCallback) {
        Log.i(TAG, "redetect");

        ArrayList<SideMenuItem> deviceItems = new ArrayList<SideMenuItem>();

        SideMenuItem redetectItem = getDetectButton(R.string.redetecting);

        deviceItems.add(redetectItem);
        mSideMenuAdapter.setSideMenuItems(deviceItems);

        if (optionalDetectCallback == null) {
            mOptionalDetectCallback = null;
            if (mHud == null) mHud = new ProgressDialog(this);
            mHud.setMessage(getString(R.string.detecting));
            mHud.show();

            mTitle = mDrawerTitle;

            // Only the fragment tagged flashByVehicle0, for frame index 0, is removed here;
            // fragments with other tags stay in the content frame.
            if (getSupportFragmentManager().findFragmentByTag("flashByVehicle0") != null) {
                mFragmentTransactions.add(getSupportFragmentManager().beginTransaction().
                        remove(getSupportFragmentManager().findFragmentByTag("flashByVehicle0")));
                executeFragmentTransactions();
            }

            showSplashBackground();
        } else {
            mOptionalDetectCallback = optionalDetectCallback;
        }

        DeviceManager.getShared().detectDevice(detectDeviceRequestHandler);
    }

    private void startLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // Setting shouldRedetect makes the resume after a successful login start a detection.
        shouldRedetect = true;

        dismissHud();

        if (!shouldHaveTransitionLogin) {
            // (0, 0) disables the transition; only the first login start after a logout uses the
            // push-left animation, since the flag is reset below.
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        startActivity(loginIntent);
        shouldHaveTransitionLogin = false;
    }

    private void startUpdateWeblinkActivity() {
        Intent updateWeblinkIntent = new Intent(this, UpdateWeblinkActivity.class);
        // Clearing shouldRedetect together with setting isUpdateWeblinkActivityRunning lets
        // onResume judge the flash result instead of detecting again.
        shouldRedetect = false;

        dismissHud();

        isUpdateWeblinkActivityRunning = true;
        startActivity(updateWeblinkIntent);
    }

//
// Middle Menu
//
    private void changeBackgroundToGrey() {
        // Uses the same drawable as hideSplashBackground; showSplashBackground is the one that
        // sets the home image.
        mScrollView.setBackgroundResource(R.drawable.bg_ipad_splash);
    }

    private void showSplashBackground() {
        mScrollView.setBackgroundResource(R.drawable.bg_ipad_home_image);
    }

    private void hideSplashBackground() {
        mScrollView.setBackgroundResource(R.drawable.bg_ipad_splash);
    }

    /**
     * Swaps fragments in the main content view
     */
    private void selectItem(int position) {
        SideMenuItem item = mSideMenuAdapter.getItem(position);
        switch (item.getActionType()) {
            case Logout:
                userPressedLogout();
                break;
            case FlashByVehicle:
                userSelectedFlashByVehicle(item);
                break;
            case ConfigureStarter:
                userSelectedConfigureStarter(item);
                break;
            case FlashByFirmware:
                userSelectedFlashByFirmware(item);
                break;
            case FlashByUserFirmware:
                userSelectedFlashByUserFirmware(item);
                break;
            case FlashByKlon:
                userSelectedFlashByKlon(item);
                break;
            case DeviceInfo:
                userSelectedDeviceInfo(item);
                break;
            case UpdateStarter:
                userSelectedUpdateStarter(item);
                break;
            case Configure:
                userSelectedConfigure(item);
                break;
            case Redetect:
                userPressedRedetect();
                break;
            case ChangeDemoDevice:
                userSelectedChangeDemoDevice(item);
                closeDrawerLayout();
                break;
            case GetWeblinkCable:
                userSelectedGetWeblink();
                break;
            default:
                Log.e(TAG, "Action \"" + item.getActionType().name() + "\" not implemented");
        }
    }

    /**
     * Sets the background, title and drawer state in that order; the item parameter is not read
     * here.
     */
    private void selectItemAction(SideMenuItem item, int stringId) {
        hideSplashBackground();

        setTitle(getString(stringId));
        closeDrawerLayout();
    }

    /**
     * Content views are cleared before logout starts; logoutRequestHandler then clears the devices
     * and opens login.
     */
    private void logoutFromApp() {
        mScrollView.removeAllViews();
        UserManager.getShared(this).logoutUser(logoutRequestHandler);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

// We insert Device Cell Items, with a title and a followup Screens Cell
    private ArrayList<SideMenuItem> getSideMenuItemsForDevices(ArrayList<Device> devices) {
        ArrayList<SideMenuItem> deviceItems = new ArrayList<SideMenuItem>();
        SideMenuItem deviceCellItem = null;
        SideMenuItem screensCellItem = null;

        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // Each device's toString is sent to FirebaseLogger every time the menu is rebuilt.
            FirebaseLogger.logDevice(device.toString());

            deviceCellItem = new SideMenuItem();
            deviceCellItem.setCellType(SideMenuItem.CELL_TYPE.DeviceCell);
            deviceCellItem.setDisplayText(device.getProductName());
            deviceCellItem.setImageUrl(device.getImageUrlString());

            deviceItems.add(deviceCellItem);

            // Starter modules without blade get the update entry in place of the info entry; every
            // other module type gets the info entry.
            if (device.getBootloader().getModuleType() != Bootloader.bootloaderModuleType.bootloaderModuleTypeSTARTER_WITHOUT_BLADE) {
                Log.w(TAG, "frame index = " + i);
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.DeviceInfo, SideMenuItem.CELL_TYPE.InfoCell, R.string.deviceInfo, i);
                deviceItems.add(screensCellItem);
            } else {
                Log.w(TAG, "starter frame index = " + i);
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.UpdateStarter, SideMenuItem.CELL_TYPE.UpdateStarterCell, R.string.updateStarter, i);
                deviceItems.add(screensCellItem);
            }

            // Service matching is exact string containment, so an unrecognised service adds no
            // entry.
            if (device.getAllowedServices().contains("klon-step-2")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.FlashByKlon, SideMenuItem.CELL_TYPE.KlonCell, R.string.klonStep2, i);
                deviceItems.add(screensCellItem);
            }

            if (device.getAllowedServices().contains("flash-module-by-vehicle")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.FlashByVehicle, SideMenuItem.CELL_TYPE.DefaultCell, R.string.flashByVehicle, i);
                deviceItems.add(screensCellItem);
            }

            if (device.getAllowedServices().contains("flash-module-by-firmware")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.FlashByFirmware, SideMenuItem.CELL_TYPE.FirmwareCell, R.string.flashByFirmware, i);
                deviceItems.add(screensCellItem);
            }

            if (device.getAllowedServices().contains("flash-module-by-user-firmware")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.FlashByUserFirmware, SideMenuItem.CELL_TYPE.FirmwareCell, R.string.flashByUserFirmware, i);
                deviceItems.add(screensCellItem);
            }

            if (device.getAllowedServices().contains("configure-module")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.Configure, SideMenuItem.CELL_TYPE.ConfigureCell, R.string.configureModule, i);
                deviceItems.add(screensCellItem);
            }

            if (device.getAllowedServices().contains("configure-starter")) {
                screensCellItem = getSidemenuAllowedService(SideMenuItem.ACTION_TYPE.ConfigureStarter, SideMenuItem.CELL_TYPE.ConfigureCell, R.string.configureStarter, i);
                deviceItems.add(screensCellItem);
            }
        }

        return deviceItems;
    }

    /**
     * The frame index ties the entry to a device position; the action handlers put it into
     * fragment tags, arguments or FlashRequestObject.
     */
    private SideMenuItem getSidemenuAllowedService(SideMenuItem.ACTION_TYPE action_type, SideMenuItem.CELL_TYPE cell_type, int stringId, int frameID) {
        SideMenuItem screensCellItem = new SideMenuItem();
        screensCellItem.setActionType(action_type);
        screensCellItem.setCellType(cell_type);
        screensCellItem.setDisplayText(getString(stringId));
        screensCellItem.setFrameIndex(frameID);

        return screensCellItem;
    }

    /**
     * The drawable is decoded into a new Bitmap each time an entry is built, on every menu
     * rebuild.
     */
    private SideMenuItem getSidemenuItem(SideMenuItem.ACTION_TYPE action_type, SideMenuItem.CELL_TYPE cell_type, int stringId, int imageId) {
        SideMenuItem screensCellItem = new SideMenuItem();
        screensCellItem.setActionType(action_type);
        screensCellItem.setCellType(cell_type);
        screensCellItem.setDisplayText(getString(stringId));
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), imageId);
        screensCellItem.setImageBitmap(imageBitmap);

        return screensCellItem;
    }

    private SideMenuItem getChangeDemoButton() {
        return getSidemenuItem(SideMenuItem.ACTION_TYPE.ChangeDemoDevice, SideMenuItem.CELL_TYPE.SpecialCell, R.string.changeDemoDevice, R.drawable.change_demo_mode_icon);
    }

    private SideMenuItem getWebLinkButton() {
        return getSidemenuItem(SideMenuItem.ACTION_TYPE.GetWeblinkCable, SideMenuItem.CELL_TYPE.SpecialCell, R.string.getAWeblinkCable, R.drawable.weblinkcable);
    }

    private SideMenuItem getDetectButton(int stringId) {
        return getSidemenuItem(SideMenuItem.ACTION_TYPE.Redetect, SideMenuItem.CELL_TYPE.SpecialCell, stringId, R.drawable.redetect);
    }

    /**
     * Both branches give the same Logout action; only the label changes with demo mode.
     */
    private SideMenuItem getLogoutButton() {
        if (DemoModeManager.getShared().getIsDemoModeOn()) {
            return getSidemenuItem(SideMenuItem.ACTION_TYPE.Logout, SideMenuItem.CELL_TYPE.SpecialCell, R.string.quitDemo, R.drawable.logout);
        } else {
            return getSidemenuItem(SideMenuItem.ACTION_TYPE.Logout, SideMenuItem.CELL_TYPE.SpecialCell, R.string.logout, R.drawable.logout);
        }
    }

    /**
     * Order is Redetect, then ChangeDemoDevice and GetWeblinkCable in demo mode, then device
     * entries, then Logout. Example: demo mode off with no devices gives just Redetect and Logout.
     */
    private ArrayList<SideMenuItem> getFullMenuWithItems(ArrayList<SideMenuItem> deviceItems) {
        ArrayList<SideMenuItem> menuItems = new ArrayList<SideMenuItem>();

        menuItems.add(getDetectButton(R.string.redetect));

        if (DemoModeManager.getShared().getIsDemoModeOn()) {
            menuItems.add(getChangeDemoButton());
            menuItems.add(getWebLinkButton());
        }

        menuItems.addAll(deviceItems);
        menuItems.add(getLogoutButton());

        Log.i(TAG, "GOT THROUGH FULL MENU WITH ITEMS");

        return menuItems;
    }

    /**
     * Rebuilds the whole menu from DeviceManager's current devices and hides the HUD; it updates
     * the adapter and the dialog, so it belongs on the main thread.
     */
    private void refreshMenu() {
        ArrayList<Device> devices = DeviceManager.getShared().getDevices();
        ArrayList<SideMenuItem> deviceItems = getSideMenuItemsForDevices(devices);

        Log.i(TAG, "we got " + deviceItems.size() + " items");

        ArrayList<SideMenuItem> menuItems = getFullMenuWithItems(deviceItems);

        mSideMenuAdapter.setSideMenuItems(menuItems);

        hideHud();
    }

    /*
    Transactions.
     */
    private void executeFragmentTransactions() {
        // The background check happens when this is called, not when the runnable runs; while
        // backgrounded, nothing is posted and the queue keeps its transactions until a later call
        // from the foreground. Example: two queued replaces are committed in order, then the list
        // is cleared.
        if (!mIsAppBackgrounded) {
            Handler handler = new Handler(this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mFragmentTransactions.size(); i++) {
                        FragmentTransaction transaction = mFragmentTransactions.get(i);
                        transaction.commit();
                    }
                    mFragmentTransactions.clear();
                }
            });
        }
    }

    private void userPressedRedetect() {
        // The content views are cleared before the user-visible redetect, which also sets the
        // splash background again.
        showSplashBackground();
        mScrollView.removeAllViews();
        redetect(null);
    }

    private void userSelectedGetWeblink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the URL stored in the string resource with ACTION_VIEW, in whatever app handles
        // it.
        browserIntent.setData(Uri.parse(getString(R.string.WEBLINK_MOBILE_CA)));
        startActivity(browserIntent);
    }

    private void userSelectedChangeDemoDevice(SideMenuItem item) {
        String frameTag = "changeDemoDevice" + item.getFrameIndex();

        // Each fragment tag is its action prefix plus the frame index; if that same fragment is
        // already visible, the drawer just closes and nothing is replaced.
        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        mScrollView.removeAllViews();
        // The background is changed after the old content is removed and before the new fragment
        // is queued.
        changeBackgroundToGrey();

        // Success from this fragment goes to changeDemoDeviceHandler, which redetects with the
        // newly chosen demo device.
        ChangeDemoModeFragment changeDemoModeFragment = ChangeDemoModeFragment.newInstance(true);
        changeDemoModeFragment.setCallback(changeDemoDeviceHandler);
        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, changeDemoModeFragment, frameTag));

        executeFragmentTransactions();
    }

    /**
     * Uses DeviceInfoFragment like the info entry, but wired to updateStarterHandler and tagged
     * updateStarter, so it is a separate fragment from the deviceInfo one for the same device.
     */
    private void userSelectedUpdateStarter(SideMenuItem item) {
        FirebaseLogger.log(this,  "userSelectedUpdateStarter");

        String frameTag = "updateStarter" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.updateStarter); // Also does the closing of the SideMenuDrawer

        mScrollView.removeAllViews();

        DeviceInfoFragment deviceInfoFragment = new DeviceInfoFragment();
        Bundle deviceInfoFrameBundle = new Bundle();
        deviceInfoFrameBundle.putInt("frameIndex", item.getFrameIndex());
        deviceInfoFragment.setArguments(deviceInfoFrameBundle);
        deviceInfoFragment.setCallback(updateStarterHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, deviceInfoFragment, frameTag));

        executeFragmentTransactions();
    }

    /**
     * Asks for confirmation with text that depends on demo mode; No does nothing. Yes either
     * switches demo mode off or logs out of the Facebook login, and then runs logoutFromApp.
     */
    private void userPressedLogout() {
        String text;
        if (DemoModeManager.getShared().getIsDemoModeOn())
            text = getString(R.string.quitDemoMode);
        else {
            text =  getString(R.string.loggingOut);
        }

        mAlertDialog = AlertBox.createAlertBoxWithTwoButtonsAndActionsNoTitle(
                text,
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Get rid of detect data
                        if (DemoModeManager.getShared().getIsDemoModeOn())
                            DemoModeManager.getShared().setIsDemoModeOn(false);
                        else {
                            LoginManager loginManager = LoginManager.getInstance();
                            loginManager.logOut();
                        }
                        logoutFromApp();
                    }
                },
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                    }
                }, this);
        mAlertDialog.show();
    }

    /**
     * Tags include the frame index, so choosing the same action for another device replaces the
     * fragment rather than keeping it.
     */
    private void userSelectedFlashByVehicle(SideMenuItem item) {
        String frameTag = "flashByVehicle" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.flashByVehicle);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding flash by vehicle fragment");

        // FlashByFragment gets no arguments Bundle here; the frame index and flash type are stored
        // in the shared FlashRequestObject before the fragment is created instead, so the latest
        // selection wins.
        FlashRequestObject.getSharedInstance().mFrameIndex = item.getFrameIndex();
        FlashRequestObject.getSharedInstance().mFlashType = FlashByRequestManager.FLASH_TYPE.FlashByVehicle;

        FlashByFragment flashByFragment = new FlashByFragment();
        flashByFragment.setCallbacks(RedetectRequestHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, flashByFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedConfigure(SideMenuItem item) {
        String frameTag = "configureModule" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.configureModule);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding configure fragment");

        // ConfigureFragment receives the frame index through its arguments, and its failures go to
        // configureModuleHandler, which reopens the drawer.
        ConfigureFragment configureFragment = new ConfigureFragment();
        configureFragment.setCallback(configureModuleHandler);

        Bundle deviceInfoFrameBundle = new Bundle();
        deviceInfoFrameBundle.putInt("frameIndex", item.getFrameIndex());
        configureFragment.setArguments(deviceInfoFrameBundle);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, configureFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedConfigureStarter(SideMenuItem item) {
        String frameTag = "configureStarter" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.configureStarter);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding configure Starter fragment");

        // Results go to RedetectRequestHandler, so the fragment can ask for a silent redetect by
        // passing a Callback.
        ConfigureStarterFragment configureStarterFragment = ConfigureStarterFragment.newInstance();
        Bundle configureStarterBundle = new Bundle();
        configureStarterBundle.putInt("frameIndex", item.getFrameIndex());
        configureStarterFragment.setArguments(configureStarterBundle);
        configureStarterFragment.setCallbacks(RedetectRequestHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, configureStarterFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedFlashByUserFirmware(SideMenuItem item) {
        String frameTag = "flashByUserFirmware" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.flashByUserFirmware);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding flash by user firmware fragment");

        // Same shared flash request as the vehicle entry, with the FlashByUserFirmware type.
        FlashRequestObject.getSharedInstance().mFrameIndex = item.getFrameIndex();
        FlashRequestObject.getSharedInstance().mFlashType = FlashByRequestManager.FLASH_TYPE.FlashByUserFirmware;

        FlashByFragment flashByFragment = new FlashByFragment();
        flashByFragment.setCallbacks(RedetectRequestHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, flashByFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedFlashByFirmware(SideMenuItem item) {
        String frameTag = "flashByFirmware" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.flashByFirmware);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding flash by firmware fragment");

        // Same shared flash request as the vehicle entry, with the FlashByFirmware type.
        FlashRequestObject.getSharedInstance().mFrameIndex = item.getFrameIndex();
        FlashRequestObject.getSharedInstance().mFlashType = FlashByRequestManager.FLASH_TYPE.FlashByFirmware;

        FlashByFragment flashByFragment = new FlashByFragment();
        flashByFragment.setCallbacks(RedetectRequestHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, flashByFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedFlashByKlon(SideMenuItem item) {
        String frameTag = "flashByKlon" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.flashByKlon);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding flash by Klon fragment");

        // Unlike FlashByFragment, this fragment gets its frame index through newInstance instead
        // of FlashRequestObject.
        FlashByKlonFragment flashByKlonFragment = FlashByKlonFragment.newInstance(item.getFrameIndex());
        flashByKlonFragment.setCallbacks(RedetectRequestHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, flashByKlonFragment, frameTag));

        executeFragmentTransactions();
    }

    private void userSelectedDeviceInfo(SideMenuItem item) {
        FirebaseLogger.log(this,  "userSelectedDeviceInfo");
        String frameTag = "deviceInfo" + item.getFrameIndex();

        if (getSupportFragmentManager().findFragmentByTag(frameTag) != null && getSupportFragmentManager().findFragmentByTag(frameTag).isVisible()) {
            closeDrawerLayout();
            return;
        }

        selectItemAction(item, R.string.deviceInfo);
        mScrollView.removeAllViews();

        Log.i(frameTag, "adding device Info fragment");

        // Success passing a Callback triggers a silent redetect through deviceInfoHandler.
        DeviceInfoFragment deviceInfoFragment = new DeviceInfoFragment();
        Bundle deviceInfoFrameBundle = new Bundle();
        deviceInfoFrameBundle.putInt("frameIndex", item.getFrameIndex());
        deviceInfoFragment.setArguments(deviceInfoFrameBundle);
        deviceInfoFragment.setCallback(deviceInfoHandler);

        mFragmentTransactions.add(getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, deviceInfoFragment, frameTag));

        executeFragmentTransactions();
    }

    ///////////////
    // HANDLERS //
    ///////////////

    private DialogInterface.OnClickListener clickListenerUpdateWeblink = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int id) {
            startUpdateWeblinkActivity();
        }
    };

    /**
     * Used by the update-success alert in onResume to start a user-visible detection.
     */
    private DialogInterface.OnClickListener clickListenerRedetect = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int id) {
            redetect(null);
        }
    };

    /**
     * A fragment asks for a silent redetect by passing exactly one Callback; that callback runs
     * after the next successful continueDetection. Any other arguments are ignored. On failure the
     * splash and drawer come back, but the fragment views are not cleared here.
     */
    private Callback RedetectRequestHandler = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1) {
                if (args[0] instanceof Callback) {
                    redetect((Callback) args[0]);
                }
            }
        }
        @Override
        public void handleFail(Object... args) {
            showSplashBackground();
            openDrawerLayout();
        }
    };

    private Callback updateStarterHandler = new Callback() {
        @Override
        public void handleFail(Object... args) {
            // Called with no arguments, showErrorMessageInAlterBox only hides the HUD and shows no
            // alert.
            showErrorMessageInAlterBox();
        }
        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1) {
                if (args[0] instanceof Callback) {
                    redetect((Callback) args[0]);
                }
            }
        }
    };

    private Callback ErrorFromNetworkManagerHandler = new Callback() {
        @Override
        public void handleSuccess(Object... args) {

        }

        @Override
        public void handleFail(Object... args) {
            // Setting shouldRedetect makes the next onResume detect again after a network failure.
            shouldRedetect = true;
            hideHud();
        }
    };

    /**
     * Routes the detection result. On success, if the first device lists
     * PART_OPTION_SUPPORTED_BY_BLUE, it checks every device's bootloader and shows a warning whose
     * button launches the other package; otherwise it continues detection directly. Failures are
     * split by error code.
     */
    private Callback detectDeviceRequestHandler = new Callback() {

        @Override
        public void handleSuccess(Object... args) {
            mInstance.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // An empty device list skips the warning and goes straight to
                    // continueDetection.
                    if (DeviceManager.getShared().getDevices().size() > 0
                            && DeviceManager.getShared().getDevices().get(0).getOptions().contains(PART_OPTION_SUPPORTED_BY_BLUE)) {
                        boolean needsBootloaderUpdate = false;
                        for (Device device : DeviceManager.getShared().getDevices()) {
                            String bootloader_version_expected = device.getExpectedBootloaderVersion();
                            String bootloader_version_detected = device.getBootloaderVersion();
                            boolean need_bootloader_update = device.isNeedBootloaderUpdate();

                            Log.i(TAG, "expectedBootloaderVersion : " + bootloader_version_expected
                                    + ", detected bootloader version : " + bootloader_version_detected);

                            // An expected version of "0" means any bootloader is accepted
                            if (need_bootloader_update ||
                                    (!bootloader_version_expected.equals("0") &&
                                            !bootloader_version_detected.equals(bootloader_version_expected))) {
                                // The first device that needs an update ends the loop. Example:
                                // expected "3" and detected "2" marks an update, while expected
                                // "0" accepts any detected version unless isNeedBootloaderUpdate
                                // is true.
                                needsBootloaderUpdate = true;
                                break;
                            }
                        }

                        int messageId;
                        // The message choice also picks what happens after the warning: no
                        // detection when an update is needed, continued detection otherwise.
                        if (needsBootloaderUpdate) {
                            messageId = R.string.need_bootloader_update;
                            mIsContinueDetection = false;
                        } else {
                            messageId = R.string.not_supported_by_orange_app;
                            mIsContinueDetection = true;
                        }
                        AlertBox.createAlertBoxWithOneButtonAndAction(getString(R.string.warning), getString(messageId),
                                getString(R.string.action_continue), launchWeblinkRSClickListener, true, MainActivity.this).show();
                    } else {
                        continueDetection();
                    }
                }
            });
        }

        @Override
        public void handleFail(Object... args) {
            // A DefaultErrorMessage with code 404 gets an alert whose OK button starts
            // UpdateWeblinkActivity through clickListenerUpdateWeblink. Any other failure clears
            // the devices and shows an error.
            if (args.length == 1 && args[0] instanceof DefaultErrorMessage
                    && ((DefaultErrorMessage) args[0]).getErrorCode() == 404) {
                showUpdateWeblinkFailed(((DefaultErrorMessage) args[0]));
            } else {
                detectDeviceRequestFail(args);
            }
        }
    };

    /**
     * Dismisses the warning, starts the other package or its store page, and then 200 ms later on
     * the main looper either continues detection or clears the devices and rebuilds the menu
     * without device entries.
     */
    private DialogInterface.OnClickListener launchWeblinkRSClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(BLUE_APP_PACKAGE_NAME);
            if (launchIntent == null) {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.setData(Uri.parse("market://details?id=" + BLUE_APP_PACKAGE_NAME));
            }
            // A new-task flag is added on both paths because the launched app runs as its own
            // task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsContinueDetection) {
                        continueDetection();
                    } else {
                        // When an update is needed, the devices are cleared so the menu shows only
                        // the fixed entries.
                        DeviceManager.getShared().clearDevices();
                        refreshMenu();
                        hideHud();
                    }
                }
            }, 200);
        }
    };

    /**
     * On success, clears the devices and rebuilds the menu, then opens login with the slide
     * transition; startLoginActivity sets shouldRedetect, so the resume after logging back in
     * detects again.
     */
    private Callback logoutRequestHandler = new Callback() {

        @Override
        public void handleSuccess(Object... args) {
            // Restart to Empty state
            DeviceManager.getShared().clearDevices();
            refreshMenu();
            shouldHaveTransitionLogin = true;
            startLoginActivity();
        }

        @Override
        public void handleFail(Object... args) {
            // The logout failure arguments are passed on, so an alert shows only if they hold
            // exactly one DefaultErrorMessage.
            showErrorMessageInAlterBox(args);
        }
    };

    private Callback changeDemoDeviceHandler = new Callback() {

        @Override
        public void handleSuccess(Object... args) {
            // The user-visible redetect runs first; shouldOpenSideMenu is set afterwards and is
            // read by continueDetection when the detection completes.
            redetect(null);
            showSplashBackground();
            mScrollView.removeAllViews();
            shouldOpenSideMenu = true;
        }

        @Override
        public void handleFail(Object... args) {
            showErrorMessageInAlterBox();
        }
    };

    /**
     * Same contract as RedetectRequestHandler on success; a failure only hides the HUD through the
     * empty-argument error call.
     */
    private Callback deviceInfoHandler = new Callback() {

        @Override
        public void handleFail(Object... args) {
            showErrorMessageInAlterBox();
        }

        @Override
        public void handleSuccess(Object... args) {
            if (args.length == 1) {
                if (args[0] instanceof Callback) {
                    redetect((Callback) args[0]);
                }
            }
        }
    };

    private Callback configureModuleHandler = new Callback() {

        // Success needs no action; the configure fragment keeps the content frame.
        @Override
        public void handleSuccess(Object... args) {
        }

        @Override
        public void handleFail(Object... args) {
            // Posted to the main looper because the failure may be reported off the main thread;
            // it reopens the drawer and clears the content to the splash.
            Handler handler = new Handler(MainActivity.this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.openDrawer(mDrawerList);
                    }
                    showSplashBackground();
                    mScrollView.removeAllViews();
                }
            });

        }
    };

    ///////////////////////
    // Callback methods //
    ///////////////////////

    private void detectDeviceRequestFail(final Object... args) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DeviceManager.getShared().clearDevices();
                refreshMenu();
                hideHud();
                if (args.length == 1 && args[0] instanceof DefaultErrorMessage) {
                    mAlertDialog = AlertBox.createAlertBoxWithOneButton((DefaultErrorMessage) args[0], activity);
                    mAlertDialog.show();
                } else {
                    // The generic error goes through showErrorMessageInAlterBox, which posts
                    // again, so this alert appears on a later main-loop pass.
                    showErrorMessageInAlterBox(new DefaultErrorMessage(getString(R.string.error), getString(R.string.weblinkError)));
                }
            }
        });
    }

    /**
     * Always hides the HUD on the main looper, but only shows an alert when exactly one
     * DefaultErrorMessage is passed; any other arguments, including none, show nothing.
     */
    private void showErrorMessageInAlterBox(final Object ... args) {
        Log.w(TAG, "showErrorMessageInAlterBox");
        final Activity activity = this;
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideHud();

                if (args.length == 1) {
                    if (args[0] instanceof DefaultErrorMessage) {
                        AlertBox.createAlertBoxWithOneButton((DefaultErrorMessage) args[0], activity).show();
                    }
                }
            }
        });
    }

    /**
     * Does not hide the HUD; it stays until OK starts the update screen, whose
     * startUpdateWeblinkActivity dismisses it.
     */
    private void showUpdateWeblinkFailed(final DefaultErrorMessage message) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertBox.createAlertBoxWithOneButtonAndAction(getString(R.string.error), message.getDescription(), getString(R.string.ok), clickListenerUpdateWeblink, true, activity).show();
            }
        });
    }

    /**
     * When flashing is allowed, demo mode is off and the cable firmware differs from
     * COMPATIBLE_FIRMWARE_VERSION_WEBLINK, it opens the update screen without refreshing the menu,
     * which keeps its single Redetecting entry. Otherwise it rebuilds the menu, then runs and
     * clears a pending detect callback, or else opens the drawer once if shouldOpenSideMenu is
     * set. Demo mode always skips the firmware check.
     */
    private void continueDetection() {
        if (ALLOW_USER_TO_FLASH_WEBLINK
                && !DeviceManager.getShared().getFirmwareVersionWeblink().equals(COMPATIBLE_FIRMWARE_VERSION_WEBLINK)
                && !DemoModeManager.getShared().getIsDemoModeOn()) {
            Log.w(TAG, "The user is login, but the version of weblink cable is not compatible with this app version !");
            Log.w(TAG, "Actual Weblink firmware version = " + DeviceManager.getShared().getFirmwareVersionWeblink()
                    + " and the version wanted = " + COMPATIBLE_FIRMWARE_VERSION_WEBLINK);

            startUpdateWeblinkActivity();
        }else {
            Log.i(TAG, "Actual Weblink firmware version = " + DeviceManager.getShared().getFirmwareVersionWeblink());
            refreshMenu();

            if (mOptionalDetectCallback != null) {
                // The pending callback gets no arguments, and it is cleared afterwards so it runs
                // once per detection.
                mOptionalDetectCallback.handleSuccess();
                mOptionalDetectCallback = null;
            } else if (shouldOpenSideMenu) {
                openDrawerLayout();
                shouldOpenSideMenu = false;
            }
        }
    }
}
