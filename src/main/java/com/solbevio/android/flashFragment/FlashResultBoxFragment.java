/*
 * Shows one styled result box with a title, a description and an icon, built from the arguments
 * set by newInstance. onCreate reads the arguments, and onCreateView fills the views and applies
 * the icon, background and text colours chosen by currentBoxType. A non-zero image id replaces the
 * type's icon.
 */
package com.solbevio.android.flashFragment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;

// Fragment that handles result page of the flash by klon proccess
public class FlashResultBoxFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TITLE = "title";
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_IMAGE_ID = "imageId";
    private static final String ARG_DESCRIPTION = "description";

    private TextView titleTextView = null;
    /**
     * 0 means no explicit image, so the box type's icon is kept.
     */
    private int imageIconId = 0;
    private TextView descriptionTextView = null;
    private ImageView imageIcon = null;
    private String titleString = null;
    private String descriptionString = null;

    /**
     * Used when setCurrentBoxType is never called, as for the klon completion box.
     */
    private ResultBoxType currentBoxType = ResultBoxType.ResultBoxTypeSuccess;


    /**
     * Each value selects an icon, a background drawable and a text colour in onCreateView.
     */
    public enum ResultBoxType {
        ResultBoxTypeSuccess,
        ResultBoxTypeWarning,
        ResultBoxTypeError;
    }


    /**
     * Must be called before the view is created. The value lives in a plain field, not in the
     * arguments, so a re-created fragment falls back to the default.
     */
    public void setCurrentBoxType(ResultBoxType currentBoxType) {
        this.currentBoxType = currentBoxType;
    }


    // Required empty public constructor
    public FlashResultBoxFragment() {

    }

    // @param title  Title of the result box.
    // @param imageIconId image will be displayed at the middle of the box
    // @param description Box's description .
    // @return A new instance of fragment FlashResultBoxFragment.
    public static FlashResultBoxFragment newInstance(String title, int imageIconId, String description) {
        // Everything goes into arguments so the fragment can be rebuilt with its empty
        // constructor.
        FlashResultBoxFragment fragment = new FlashResultBoxFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_IMAGE_ID, imageIconId);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments set by newInstance. A fragment built any other way has no arguments
        // to read.
        imageIconId = getArguments().getInt(ARG_IMAGE_ID);
        titleString = getArguments().getString(ARG_TITLE);
        descriptionString = getArguments().getString(ARG_DESCRIPTION);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.flash_result_box, container, false);

        titleTextView = rootView.findViewById(R.id.flashResultTitle);
        descriptionTextView = rootView.findViewById(R.id.flashResultDescription);
        imageIcon = rootView.findViewById(R.id.flashResultIcon);

        // A null or empty string leaves whatever text the layout defines.
        if (null != titleString && titleString.length() > 0)
            titleTextView.setText(titleString);

        if (null != descriptionString && descriptionString.length() > 0)
            descriptionTextView.setText(descriptionString);

        // Styles the box by type. Title and description share the same colour in each case.
        switch (currentBoxType) {
            case ResultBoxTypeSuccess:
                imageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.flash_success));
                rootView.setBackgroundResource(R.drawable.flashresult_green);
                titleTextView.setTextColor(Color.parseColor("#195003"));
                descriptionTextView.setTextColor(Color.parseColor("#195003"));
                break;

            case ResultBoxTypeError:
                imageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.flash_error));
                rootView.setBackgroundResource(R.drawable.flashresult_red);
                titleTextView.setTextColor(Color.parseColor("#4d1606"));
                descriptionTextView.setTextColor(Color.parseColor("#4d1606"));
                break;

            case ResultBoxTypeWarning:
                imageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alert_klon_exclamation));
                rootView.setBackgroundResource(R.drawable.alert_klon);
                titleTextView.setTextColor(Color.parseColor("#4d1606"));
                descriptionTextView.setTextColor(Color.parseColor("#4d1606"));
                break;
        }

        // Applied after the switch, so a non-zero id overrides the type's icon; with 0, a warning
        // box keeps its exclamation icon.
        if (0 != imageIconId)
            imageIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), imageIconId));

        return rootView;
    }
}
