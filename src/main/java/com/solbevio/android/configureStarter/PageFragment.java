package com.solbevio.android.configureStarter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.GroupFeature;

/**
 * One page of the pager, listing the features of a single group.
 */
public class PageFragment extends Fragment {

    private GroupFeature mFeaturesList; /**< The list of features assigned to this fragment */
    private Callback mConfigureCallback = null; /**< Callback for the fragment of the adapter to save the change to a feature */

    /**
     * Must be called before the view is created, because onCreateView reads this field. The group
     * is held only in this field, not in the arguments.
     */
    public void setFeaturesList(GroupFeature groupFeature) {
        mFeaturesList = groupFeature;
    }

    public void setCallback(Callback callback) {
        mConfigureCallback = callback;
    }

    /**
     * Basic constructor
     */
    public PageFragment() {
        // Required empty public constructor
    }

    /**
     * To create the view
     * @param inflater The view to use to inflate the page
     * @param container
     * @param savedInstanceState
     * @return The root view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate the layout
        View view = inflater.inflate(R.layout.configure_starter_page_listview, container, false);

        //Initialize the list
        ListView listview = (ListView) view.findViewById(R.id.listviewConfigStarter);

       // Make sure to have data
       if (mFeaturesList != null && !(mFeaturesList.isEmpty())) {

            // Initiate a new adapter to put the values into the list
            ConfigureStarterAdapter adapter = new ConfigureStarterAdapter(getActivity(), mFeaturesList.getfeaturesArraylist(), mConfigureCallback);
            // Each row reports a user's change through mConfigureCallback as a feature id and an
            // option string.
            listview.setAdapter(adapter);

            // Refresh the list
            adapter.notifyDataSetChanged();
        }
        // No Data then inform the user!
        else {
            // A null or empty group shows a single row with the "no options" text instead of an
            // empty list.
            String noOptions = getString(R.string.no_options_available);
            String[] noItems = {noOptions};
            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, noItems);
            listview.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        }

        return view;
    }
    
}
