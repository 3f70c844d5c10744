package com.solbevio.android.loginAndConnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solbevio.android.BuildConfig;
import com.solbevio.android.R;
import com.solbevio.android.demoMode.DemoModeActivity;
import com.solbevio.android.mainpackage.UserManager;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;
import com.solbevio.android.requestManagers.UserRequestManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * Logs the user in with email and password or with Facebook, or goes to demo mode. A successful
 * login finishes back to MainActivity, which then detects the devices.
 */
public class LoginActivity extends FragmentActivity {

    private EditText mEmail;
    private EditText mPassword;
    private CheckBox mRememberMe;
    private CallbackManager mFacebookCallbackManager;

    /**
     * Both login paths end here: UserManager has marked the user logged in and stored the plugin
     * key, or handed on the server's error.
     */
    private Callback loginCallback = new Callback() {
        @Override
        public void handleSuccess(Object... o) {
            finish();
        }

        @Override
        public void handleFail(Object... o) {
            if (o.length == 1 && o[0] instanceof DefaultErrorMessage) {
                AlertBox.createAlertBoxWithOneButton((DefaultErrorMessage) o[0], LoginActivity.this).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // UserManager saves the credentials and the plugin key through this context.
        UserManager.getShared(this).setPreferencesContext(this);

        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);
        mRememberMe = (CheckBox) findViewById(R.id.login_remember_me);

        // UserManager saves these under pref_weblink; without remember me the password is saved empty.
        SharedPreferences prefs = getSharedPreferences("pref_weblink", Context.MODE_PRIVATE);
        mEmail.setText(prefs.getString("username", ""));
        mPassword.setText(prefs.getString("password", ""));
        mRememberMe.setChecked(mPassword.length() > 0);

        if (getIntent().getBooleanExtra("shouldShowErrorLogin", false)) {
            AlertBox.createAlertBoxWithOneButton(getString(R.string.session_expired_title), getString(R.string.session_expired_text), this).show();
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.getShared(LoginActivity.this).loginUser(mEmail.getText().toString(), mPassword.getText().toString(),
                        getVersionName(), loginCallback, mRememberMe.isChecked());
            }
        });

        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(BuildConfig.URL_FORGOT_PASSWORD);
            }
        });

        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(BuildConfig.URL_REGISTER_ACCOUNT);
            }
        });

        findViewById(R.id.login_demo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DemoModeActivity finishes back to what is below it, which must be MainActivity.
                startActivity(new Intent(LoginActivity.this, DemoModeActivity.class));
                finish();
            }
        });

        registerFacebookCallback();
        final View facebookButton = findViewById(R.id.login_facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
        // The button stays hidden unless the server has Facebook login turned on.
        new UserRequestManager(this).checkFacebookFeatureFlag(new Callback() {
            @Override
            public void handleSuccess(Object... o) {
                facebookButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void handleFail(Object... o) {
                facebookButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Going back to MainActivity while logged out would open this screen again, so the app goes to
     * the background instead.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /** The Facebook login's screen hands its result back here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Facebook token goes through UserManager's own login handler, so the plugin key and the
     * logged-in state follow as for a password login. Facebook logins keep no credentials. A
     * cancelled Facebook login leaves the screen as it is.
     */
    private void registerFacebookCallback() {
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                UserManager userManager = UserManager.getShared(LoginActivity.this);
                userManager.mParentLoginCallBack = loginCallback;
                userManager.mShouldSaveCredentials = false;
                new UserRequestManager(LoginActivity.this).validateFacebookToken(loginResult.getAccessToken().getToken(), userManager.LoginHandler);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                AlertBox.createAlertBoxWithOneButton(getString(R.string.error), error.getMessage(), LoginActivity.this).show();
            }
        });
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + Locale.getDefault().getLanguage())));
    }

    private String getVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknownVersion";
        }
    }
}
