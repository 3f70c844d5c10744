/*
 * Lists starter Features sorted by the number in their ids and lets each Feature render itself
 * with two callbacks: the caller's callback and an internal one that swaps in an updated Feature.
 * The constructor sorts the caller's own list in place. That same list backs both the ArrayAdapter
 * and mItems, so a replacement made by the internal callback changes the rows the adapter reads.
 */
package com.solbevio.android.configureStarter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solbevio.android.configure.ConfigureAdapter;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.Feature;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigureStarterAdapter extends ArrayAdapter<Feature> {
    private final LayoutInflater mInflater;
    private Callback mCallback;
    private List<Feature> mItems;
    private Context mContext;
    private Callback updateListCallback = new Callback() {
        @Override
        public void handleSuccess(Object... args) {
            // Expects exactly two Features: the one now shown and its replacement. The swap
            // happens only when four things hold: the shown one is still in the list, its selected
            // option differs, the ids match, and the replacement's selected option, read as an
            // integer, is below the shown feature's option count. For example, with 3 options,
            // index 2 is accepted and index 3 is logged.
            if(args.length == 2 && args[0] instanceof Feature && args[1] instanceof Feature) {
                // first argument is the feature to whom we put the new feature to (second argument)
                int featureIndex = mItems.indexOf(args[0]);
                String newIndex = ((Feature) args[1]).getSelectedOption();
                if(    featureIndex != -1
                        && !((Feature) args[0]).getSelectedOption().equals(newIndex) &&
                       ((Feature) args[0]).getId().equals(((Feature) args[1]).getId())) // this shouldn't happen, but let's just be sure
                {
                    // Selected options are numeric strings, so a non-numeric value makes parseInt
                    // throw.
                    if(Integer.parseInt(newIndex) < mItems.get(featureIndex).getOptions().size()) {
                        mItems.set(featureIndex, (Feature) args[1]);
                    }
                    else{
                        Log.e("ConfigureStarterAdapter", "For the feature"+ ((Feature) args[0]).getId() +
                                " the index " + newIndex + " is to big for the array with size " + mItems.get(featureIndex).getOptions().size());
                    }

                }
            }
            else if(args.length == 2){
                Log.e("ConfigureStarterAdapter", "The response contain : " + args[0].getClass() + " and " + args[1].getClass());
            }
            else{
                Log.e("ConfigureStarterAdapter", "The response doesn't contain the appropriate arguments !");
            }
        }

        @Override
        public void handleFail(Object... args) {}
    };

    public ConfigureStarterAdapter(Context context, List<Feature> items, Callback callback) {
        super(context, android.R.layout.simple_list_item_1, items);
        mInflater = LayoutInflater.from(context);
        mCallback = callback;
        mContext = context;
        // Each id must contain a '-' followed by an integer, or the sort throws.
        Collections.sort(items, new CustomComparator());
        mItems = items;
    }

    @Override
    public int getViewTypeCount() {
        return ConfigureAdapter.RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(convertView, mInflater, mContext, mCallback, updateListCallback);
    }

    // Orders features by the number after the first '-' in their id
    private class CustomComparator implements Comparator<Feature> {

        @Override
        public int compare(Feature o1, Feature o2) {
            String[] string1 = o1.getId().split("-");
            String[] string2 = o2.getId().split("-");
            // Compares as numbers, so feat-3 sorts before feat-10, unlike plain string order.
            return Integer.valueOf(Integer.parseInt(string1[1])).compareTo(Integer.parseInt(string2[1]));
        }
    }
}
