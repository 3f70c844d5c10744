package com.solbevio.android.configureStarter;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.GroupFeature;

/**
 * A FragmentStatePagerAdapter removes off-screen pages and rebuilds them through getItem. Every
 * call must set the group and callback again.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    final private static String ARG_POSITION = "position"; /**Key for the bundle containing the position of the page*/
    final private String[] mTitles; /**The array containing the title of all the pages*/
    final private GroupFeature[] mFeaturesList; /**The array list of features assigned to this fragment */
    final private Callback mConfigureCallback; /**Callback for the fragment of the adapter to save the change to a feature */

    /**
     * Function to create a view pager adapter with a list of pages with features in each page
     * @param fm The fragment manager used to handle all the sub view on screen
     * @param featuresList The Array list of group features for each pages
     * @param configureCallback The callback used by each pages to save a configuration
     * @param titles The titles of all the pages
     */
    public ViewPagerAdapter(FragmentManager fm, GroupFeature[] featuresList, Callback configureCallback, String[] titles) {
        super(fm);
        mTitles = titles;
        mFeaturesList = featuresList;
        mConfigureCallback = configureCallback;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        // The page count comes from the titles. featuresList must have at least as many entries,
        // since getItem indexes it with the same position.
        return mTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        Log.i("PagerAdapter", "getItem called the group page number "+String.valueOf(position));
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        // The group and callback are set through setters rather than the Bundle, so only the
        // position survives in the arguments.
        fragment.setFeaturesList(mFeaturesList[position]);
        fragment.setCallback(mConfigureCallback);
        return fragment;
    }
}
