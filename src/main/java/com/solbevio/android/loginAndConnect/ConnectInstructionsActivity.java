package com.solbevio.android.loginAndConnect;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.solbevio.android.R;

/**
 * Tells the user to connect the cable. MainActivity starts it while the preference
 * shouldShowConnectInstructionsSharedPreference is true; ticking "don't show again" writes false
 * there. Closing goes back to MainActivity.
 */
public class ConnectInstructionsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_instructions_activity);

        final CheckBox dontShowAgain = (CheckBox) findViewById(R.id.connect_instructions_dont_show);
        findViewById(R.id.connect_instructions_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dontShowAgain.isChecked()) {
                    getSharedPreferences("WebLinkMobilePrefs", Context.MODE_PRIVATE).edit()
                            .putBoolean("shouldShowConnectInstructionsSharedPreference", false).commit();
                }
                finish();
            }
        });
    }
}
