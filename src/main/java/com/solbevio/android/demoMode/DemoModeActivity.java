/*
 * Hosts ChangeDemoModeFragment with its cancel button shown and turns the user's choice into a
 * demo login. A device pick runs loginDemo, which logs in through UserManager with demo
 * credentials from string resources and the app's version name. A successful login just finishes
 * this activity. A failed login or a cancel opens LoginActivity and then finishes. Two callbacks
 * carry this flow: one from the fragment and one from the login call.
 */
package com.solbevio.android.demoMode;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.loginAndConnect.LoginActivity;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.mainpackage.WeblinkApp;
import com.solbevio.android.objects.Callback;

public class DemoModeActivity extends FragmentActivity {
    /**
     * Read when the activity object is constructed, so the WeblinkApp context must already exist
     * by then.
     */
    private final String EMAIL_DEMO_MODE        = WeblinkApp.getContext().getString(R.string.EMAIL_DEMO_MODE);
    private final String PASSWORD_DEMO_MODE     = WeblinkApp.getContext().getString(R.string.PASSWORD_DEMO_MODE);

    /**
     * Given to the fragment: a device pick starts the demo login, and cancel goes back to the
     * login screen.
     */
    private Callback callback = new Callback() {
        @Override
        public void handleSuccess(Object... o) {
            loginDemo();
        }

        @Override
        public void handleFail(Object... o) {
            callbackCancel();
        }
    };

    /**
     * Given to UserManager.loginUser. A login failure is handled exactly like a user cancel.
     */
    private Callback loginCallback = new Callback() {
        @Override
        public void handleSuccess(Object... o) {
            callbackSuccess();
        }

        @Override
        public void handleFail(Object... o) {
            callbackCancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseLogger.log("DemoModeActivity",this);

        setContentView(R.layout.demo_mode);

        // A recreated activity keeps the fragment restored with it, which has lost its callback.
        ChangeDemoModeFragment restored = (ChangeDemoModeFragment) getSupportFragmentManager().findFragmentById(R.id.demo_mode_activity);
        // newInstance(true) stores the flag in the arguments, so the cancel button stays visible
        // after recreation too.
        ChangeDemoModeFragment demoModeFragment = restored != null ? restored : ChangeDemoModeFragment.newInstance(true);
        demoModeFragment.setCallback(callback);
        // A new fragment is added only when none was restored; otherwise a second copy would stack
        // in the same container.
        if (restored == null) getSupportFragmentManager().beginTransaction().
                add(R.id.demo_mode_activity, demoModeFragment).commit();
    }

    private void callbackCancel()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        // Called right after startActivity so the slide animation applies to the switch to
        // LoginActivity.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    private void callbackSuccess()
    {
        // No new activity is started here; finishing returns to whatever screen launched this one.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        finish();
    }

    private void loginDemo()
    {
        String version;

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The version name goes to the login call. If the package lookup fails,
            // "unknownVersion" is sent instead and the login still goes ahead.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "unknownVersion";
        }

        UserManager.getShared(DemoModeActivity.this).loginUser(EMAIL_DEMO_MODE, PASSWORD_DEMO_MODE, version, loginCallback, false);
    }
}
