package com.solbevio.android.gridview;

import com.solbevio.android.expandable.ExpandableGridFragment;

/**
 * Told when an ExpandableGridFragment is opened again through its title bar. section is the
 * fragment's identifier string.
 */
public interface OnSectionTogglePressListener {

    void OnSectionToggle(String section, ExpandableGridFragment fragment);
}
