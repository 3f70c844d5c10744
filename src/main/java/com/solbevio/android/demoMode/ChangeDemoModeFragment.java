/*
 * Shows a picker with four demo device tiles and a cancel button. A tap on a tile picks a demo
 * device in the shared DemoModeManager singleton and then reports success through the host's
 * Callback. When the default locale language is "ru", each tile maps to a different enum value and
 * shows a different icon. Cancel reports failure. The host must call setCallback before any tap,
 * because the callback is kept only in a field and is not restored when the fragment is recreated.
 */
package com.solbevio.android.demoMode;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.objects.Callback;

import java.util.Locale;

public class ChangeDemoModeFragment extends Fragment {

    /**
     * Supplied by the host through setCallback. handleSuccess fires after a device is chosen,
     * handleFail after cancel. While it is null, taps still change DemoModeManager but nobody is
     * told.
     */
    private Callback callback;
    /**
     * Kept only in memory. onCreateView replaces it with the argument value whenever the arguments
     * bundle holds ARG_IS_DEMO_MODE.
     */
    private boolean isInDemoModeActivity = false;
    private static final String ARG_IS_DEMO_MODE = "isInDemoModeActivity";


    public ChangeDemoModeFragment(){
        callback = null;
    }

    public void setInDemoModeActivity(boolean inDemoModeActivity) {
        isInDemoModeActivity = inDemoModeActivity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Puts the flag in the arguments bundle, which the system restores with the fragment, unlike a
     * value passed to setInDemoModeActivity.
     */
    public static ChangeDemoModeFragment newInstance(boolean isInDemoMode){
        ChangeDemoModeFragment fragment = new ChangeDemoModeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_DEMO_MODE, isInDemoMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_demo_mode, container,
                false);
        FirebaseLogger.log("ChangeDemoModeFragment",getActivity());
        // The argument wins over the setter, so newInstance(true) followed by
        // setInDemoModeActivity(false) still shows cancel. Without arguments, or without the key,
        // getBoolean falls back to the current field value.
        if (getArguments() != null) isInDemoModeActivity = getArguments().getBoolean(ARG_IS_DEMO_MODE, isInDemoModeActivity);

        //if not in demo activity, make the cancel button invisible
        if (!isInDemoModeActivity)
        {
            // INVISIBLE keeps the button's space in the layout, so the tiles do not shift between
            // the two modes.
            view.findViewById(R.id.demo_cancel_button).setVisibility(View.INVISIBLE);
        }

        //set right icons for russian version
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
        {
            ((TextView) view.findViewById(R.id.alcaClicked)).setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.start_can) , null, null);
            ((TextView) view.findViewById(R.id.flcanClicked)).setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.start_ib) , null, null);
            ((TextView) view.findViewById(R.id.olMdbAllClicked)).setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.start_bm1) , null, null);
            ((TextView) view.findViewById(R.id.adsBladeAlClicked)).setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.ads_blade_al) , null, null);
        }
        // Listeners are attached after the icons are chosen. Both steps test the same "ru"
        // language check, so the icons and the enum values chosen on tap stay paired.
        setAllClickListener(view);
        return view;
    }



    /**
     * Each tile maps to one pair of enum values picked at tap time: flcanClicked gives
     * DemoStart_IB under "ru", otherwise DemoFLCAN. alcaClicked gives DemoStart_CAN or DemoAlCA.
     * olMdbAllClicked gives DemoStart_BM1 or DemoOLMDB. adsBladeAlClicked gives DemoStart_Blade or
     * DemoBLADE.
     */
    private void setAllClickListener(View view)
    {
        view.findViewById(R.id.flcanClicked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoStart_IB);
                }
                else {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoFLCAN);
                }
                // setCurrentDevice has already switched demo mode on, so the host sees both the
                // device and the flag set when its success callback runs.
                nextStep();
            }
        });

        view.findViewById(R.id.alcaClicked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoStart_CAN);
                }
                else {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoAlCA);
                }
                nextStep();
            }
        });

        view.findViewById(R.id.olMdbAllClicked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoStart_BM1);
                }
                else {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoOLMDB);
                }
                nextStep();
            }
        });

        view.findViewById(R.id.adsBladeAlClicked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoStart_Blade);
                }
                else {
                    DemoModeManager.getShared().setCurrentDevice(DemoModeManager.DEMO_DEVICE.DemoBLADE);
                }

                nextStep();
            }
        });

        view.findViewById(R.id.demo_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike nextStep, a missing callback here is ignored silently, without a log
                // line.
                if(callback != null) {
                    callback.handleFail();
                }
            }
        });
    }

    /**
     * Shared by all four tiles. It only forwards to the callback and passes no device, so the host
     * reads the choice back from DemoModeManager.
     */
    private void nextStep()
    {
        if(callback != null) {
            callback.handleSuccess();
        }
        else {
            Log.e("ChangeDemoModeFragment", "no callback set !");
        }
    }

}
