/*
 * Shows one row of two text views from the device_info_cell layout. newInstance stores a name, an
 * info string and an id in the arguments bundle, and onCreate reads them back. onCreateView fills
 * the two texts and can give the row's root view the stored id.
 */
package com.solbevio.android.deviceInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;

public class CellDeviceInfoFragment extends Fragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_INFO = "info";
    private static final String ARG_ID = "id";

    private String mName = null;
    private String mInfo = null;
    private int mId = 0;

    public CellDeviceInfoFragment() {
    }

    public static CellDeviceInfoFragment newInstance(String name, String info, int id) {
        CellDeviceInfoFragment fragment = new CellDeviceInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, name);
        bundle.putString(ARG_INFO, info);
        bundle.putInt(ARG_ID, id);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle written by newInstance. A fragment made with the bare constructor and
        // no arguments has nothing to read here.
        mName = getArguments().getString(ARG_NAME);
        mInfo = getArguments().getString(ARG_INFO);
        mId = getArguments().getInt(ARG_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_info_cell, container,
                false);

        // Both strings must be non-null. If either one is missing, neither text view is set and
        // both keep the layout's own text.
        if (mName != null && mInfo != null) {
            ((TextView) view.findViewById(R.id.firstTextView)).setText(mName);
            ((TextView) view.findViewById(R.id.secondTextView)).setText(mInfo);
        }
        // An id of 0 means "leave the layout's id alone". Any other value replaces the root view's
        // id, so newInstance(a, b, 7) gives the row view id 7.
        if (mId != 0) {
            view.setId(mId);
        }
        return view;
    }

}
