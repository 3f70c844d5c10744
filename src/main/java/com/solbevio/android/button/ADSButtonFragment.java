/*
 * Wraps one styled Button in a fragment: the host sets the colour, title and click callback, and
 * onCreateView inflates the layout and applies them. Colour is read only while the view is being
 * created, so setButtonType must be called before the view exists. The title is stored and also
 * pushed to a live button. Clicks go through this fragment to the callback, which receives the
 * fragment rather than the raw view.
 */
package com.solbevio.android.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;

public class ADSButtonFragment extends Fragment implements View.OnClickListener {

    public enum ADSButtonColor {
        ADS_BLUE_BUTTON,
        ADS_ORANGE_BUTTON
    }

    private String titleString = null;
    private ADSButtonColor buttonType = ADSButtonColor.ADS_BLUE_BUTTON;
    /**
     * Null until onCreateView runs, so getButton returns null before then.
     */
    private Button button = null;
    private ADSButtonOnClickCallback callback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.button, container, false);
        button = v.findViewById(R.id.button);

        switch (buttonType) {
            case ADS_BLUE_BUTTON: {
                button.setBackgroundResource(R.drawable.ads_button_blue);
            }
            break;
            case ADS_ORANGE_BUTTON: {
                button.setBackgroundResource(R.drawable.ads_button_orange);
            }
            break;
            default: {
                button.setBackgroundResource(R.drawable.ads_button_blue);
            }
        }

        button.setOnClickListener(this);

        if (titleString != null) {
            button.setText(titleString);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // With no callback set, a click is dropped.
        if (callback != null) {
            callback.onClick(this);
        }
    }

    public Button getButton() {
        return button;
    }

    public void setCallback(ADSButtonOnClickCallback callback) {
        this.callback = callback;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;

        if (button != null) {
            button.setText(titleString);
        }
    }

    /**
     * An existing view keeps its colour; only the next onCreateView reads this value.
     */
    public void setButtonType(ADSButtonColor buttonType) {
        this.buttonType = buttonType;
    }

}
