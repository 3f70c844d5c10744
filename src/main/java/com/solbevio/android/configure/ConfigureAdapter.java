/*
 * Array adapter for a list of Feature rows, where each Feature builds its own view and reports its
 * own row type. It passes only the supplied click callback to Feature.getView, with no update
 * callback.
 */
package com.solbevio.android.configure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.Feature;

import java.util.List;

public class ConfigureAdapter extends ArrayAdapter<Feature> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final Callback mCallback;
    private List<Feature> mItems;

    public ConfigureAdapter(Context context, List<Feature> items, Callback callback) {
        super(context, 0, items);
        mCallback = callback;
        mItems = items;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView recycling expects a value from 0 to getViewTypeCount() minus one, so a
        // Feature's view type must match a RowType ordinal.
        return mItems.get(position).getViewType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(convertView, mInflater, mContext, mCallback, null);
    }

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }
}
