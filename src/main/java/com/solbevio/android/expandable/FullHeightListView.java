/*
 * A ListView that, when expanded, measures every row and then records the resulting height in its
 * own layout params, so it can sit inside an outer container without scrolling itself.
 */
package com.solbevio.android.expandable;

import android.content.Context;
import android.widget.ListView;

public class FullHeightListView extends ListView {

	private boolean expanded = false;

	public FullHeightListView(Context context) {
		super(context);
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// MEASURED_SIZE_MASK is the largest size a measure spec can carry, so the AT_MOST
			// bound lets every row be measured.
			super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
			getLayoutParams().height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * @param expanded
	 *            the expanded to set
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

}
