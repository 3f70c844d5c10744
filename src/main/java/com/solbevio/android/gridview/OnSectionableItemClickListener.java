package com.solbevio.android.gridview;

import com.solbevio.android.expandable.ExpandableGridFragment;

/**
 * Told when an item of an ExpandableGridFragment's list is picked. position counts the items of all
 * sections in display order, so it indexes a flat list built in the same order.
 */
public interface OnSectionableItemClickListener {

    void OnClick(SectionableItem item, int position, ExpandableGridFragment expandableGridFragment);
}
