package com.solbevio.android.gridview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solbevio.android.expandable.ExpandableGridFragment;

import java.util.ArrayList;

/**
 * Shows the sections of an ExpandableGridFragment as one list, one row per item. The first row of a
 * section also shows the section's header when a header view id and headers are given. Positions
 * count the items of all sections in display order.
 */
public class ADSGridviewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mRowLayoutId;
    private int mRowHolderHeaderId;
    private int mRowHolderItemHolderId;
    private int mShouldStretchRow;
    private String[] mHeaders;
    private OnSectionableItemClickListener mListener;
    private ExpandableGridFragment mFragment;

    // Flat list of all items, and for each one its section and whether it opens that section.
    private ArrayList<SectionableItem> mItems = new ArrayList<SectionableItem>();
    private ArrayList<Integer> mSections = new ArrayList<Integer>();
    private ArrayList<Boolean> mFirstInSection = new ArrayList<Boolean>();

    /**
     * @param rowHolderHeaderId 0 when the rows have no header view.
     * @param shouldStretchRow 0 stretches the item holder over the row's width, 1 leaves the row
     *            layout as it is.
     * @param headers one per section, or null for no headers.
     * @param enableAutoClick when true and there is only one item in all, it is clicked at once.
     */
    public ADSGridviewAdapter(LayoutInflater inflater, int rowLayoutId, int rowHolderHeaderId,
            int rowHolderItemHolderId, int shouldStretchRow, String[] headers, SectionableItem[][] items,
            boolean enableAutoClick, OnSectionableItemClickListener listener, ExpandableGridFragment fragment) {
        mInflater = inflater;
        mRowLayoutId = rowLayoutId;
        mRowHolderHeaderId = rowHolderHeaderId;
        mRowHolderItemHolderId = rowHolderItemHolderId;
        mShouldStretchRow = shouldStretchRow;
        mHeaders = headers;
        mListener = listener;
        mFragment = fragment;

        for (int section = 0; section < items.length; section++) {
            for (int i = 0; i < items[section].length; i++) {
                mItems.add(items[section][i]);
                mSections.add(section);
                mFirstInSection.add(i == 0);
            }
        }

        if (enableAutoClick && mItems.size() == 1) {
            mListener.OnClick(mItems.get(0), 0, mFragment);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SectionableItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row every time: rows of one list may use different image views, so a reused row
        // could keep another item's image.
        View row = mInflater.inflate(mRowLayoutId, parent, false);
        final SectionableItem item = mItems.get(position);

        if (mRowHolderHeaderId != 0) {
            TextView header = (TextView) row.findViewById(mRowHolderHeaderId);
            if (mHeaders != null && mFirstInSection.get(position)) {
                header.setText(mHeaders[mSections.get(position)]);
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
            }
        }

        View holder = row.findViewById(mRowHolderItemHolderId);
        if (mShouldStretchRow == 0) {
            holder.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        ((TextView) holder.findViewById(item.getTitleViewId())).setText(item.getTitle());

        if (item.getImageViewId() != 0) {
            if (item.getImage() != null) {
                ((ImageView) holder.findViewById(item.getImageViewId())).setImageBitmap(item.getImage());
            } else if (!TextUtils.isEmpty(item.getImageUrl())) {
                ((SmartImageView) holder.findViewById(item.getImageViewId())).setImageUrl(item.getImageUrl());
            }
        }

        if (item.getDescriptionViewId() != 0) {
            ((TextView) holder.findViewById(item.getDescriptionViewId())).setText(item.getDescription());
        }

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnClick(item, position, mFragment);
            }
        });

        return row;
    }
}
