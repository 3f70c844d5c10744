/*
 * A collapsible panel fragment: a title bar with a toggle button sits above a frame that holds a
 * list sized to its full content height. Whatever adapter is set when onActivityCreated runs is
 * handed to the list. Checking the toggle runs collapse, which shrinks the frame to nothing and
 * hides it. Unchecking clears the subtitle, reapplies the title and animates the frame back open.
 * The title bar's first laid-out height is saved and multiplied by the title's line count, so the
 * bar grows for wrapped titles.
 */
package com.solbevio.android.expandable;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.solbevio.android.R;
import com.solbevio.android.configure.ConfigureAdapter;

public class ExpandableConfigurationsFragment extends Fragment{



	private TextView titleLabel;
	
	private TextView subTitleLabel;
	
	private String titleString;

	private RelativeLayout titleBar;
	
	/**
	 * Height of the title bar after its first layout. It stays 0 until the runnable posted in
	 * onCreateView runs, so title changes made before then size the bar from 0.
	 */
	private int titleBarOriginalHeight = 0;
	
	private FrameLayout contentFrame;

	private FullHeightListView listView;
	
	private ToggleButton togButton;


	
	private ConfigureAdapter configurationsAdapter;
	
	/**
	 * Records a hideContentFrame call made before the view exists, so onCreateView can apply it
	 * once the frame is built.
	 */
	private boolean ishidingContentAtCreation = false;


	public ExpandableConfigurationsFragment() {
		super();
	}
	

	
	/**
	 * Before onCreateView the label is null, so only the string is stored, and onCreateView
	 * applies it later.
	 */
	public void setTitleString(String titleString) {
		this.titleString = titleString;
		if (titleLabel != null) {
			setTitle(titleString);
		}
	}



	public ToggleButton getTogButton() {
		return togButton;
	}

	

	public void setConfigurationsAdapter(ConfigureAdapter configurationsAdapter) {
		this.configurationsAdapter = configurationsAdapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is created in onCreateView, which runs before this callback, so it is not null
		// here.
		listView.setAdapter(configurationsAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.expandable, container,false);
		listView = new FullHeightListView(getActivity());
		// In expanded mode the list measures its full content height and writes it into its layout
		// params; the toggle later reads that value as the expand target.
		listView.setExpanded(true);
		titleBar = (RelativeLayout) view.findViewById(R.id.titleBar);
		// The height is read in a posted runnable because the bar has no height until it has been
		// laid out.
		titleBar.post(new Runnable() {
			
			@Override
			public void run() {
				titleBarOriginalHeight = titleBar.getHeight();
				
			}
		});
		togButton = (ToggleButton)view.findViewById(R.id.toggleButton1);
		titleLabel = (TextView)view.findViewById(R.id.adsExpandableViewTitle);
		setTitle(titleString);
		subTitleLabel = (TextView)view.findViewById(R.id.adsExpandableViewSubtitle);
		
		
		contentFrame = (FrameLayout)view.findViewById(R.id.contentFrame);
		contentFrame.addView(listView);
		
		// In this class a checked toggle means the content is collapsed, so a hidden start must
		// also check the button.
		if (ishidingContentAtCreation) {
			contentFrame.setVisibility(View.GONE);
			togButton.setChecked(true);
		}
		
		togButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton togButton = (ToggleButton)v;
				if (togButton.isChecked()) {
					collapse();
				} else {
					subTitleLabel.setText("");
					setTitle(titleString);
					// The target is the list's layout-param height, which FullHeightListView
					// records on each expanded measure.
					expand(contentFrame,listView.getLayoutParams().height);
				}
			}
		});

		return view;
	}
	
/**
 * Grows v from 0 toward targtetHeight, then switches to WRAP_CONTENT on the final frame so later
 * content changes can resize it. The duration is the height in density-independent pixels, used as
 * milliseconds: 600 px at density 2.0 gives 300 ms. A negative result is clamped to 0.
 */
private static void expand(final View v,final int targtetHeight) {
		
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		Log.i("ExpandableConfigurationsFragment", "targetHeiight = " + targtetHeight);
		// The height is zeroed before the view is made visible, so it does not appear at full size
		// for a frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		int durationMillis = (int) (targtetHeight / v.getContext()
				.getResources().getDisplayMetrics().density);

		a.setDuration(durationMillis >= 0 ? durationMillis : 0);
		v.startAnimation(a);
	}

	/**
	 * Shrinks the frame linearly from its current measured height over 800 ms. For example, 400 px
	 * at the halfway point gives 400 - 200 = 200. On the final frame the frame is set to GONE
	 * instead of being given height 0.
	 */
	public void collapse() {

		final int initialHeight =  contentFrame.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					contentFrame.setVisibility(View.GONE);
				} else {
					contentFrame.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					contentFrame.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(800);

		contentFrame.startAnimation(a);

	}
	/**
	 * Hides the frame at once if the view exists. Otherwise it only sets the flag, which
	 * onCreateView acts on.
	 */
	public void hideContentFrame() {
		if (contentFrame != null) {
			contentFrame.setVisibility(View.GONE);
			togButton.setChecked(true);
		} else {
			ishidingContentAtCreation = true;
		}
	}

	/**
	 * Null or empty titles reset the bar through clearTitle. Otherwise the line count is read
	 * after layout, and only wrapped titles resize the bar: an original height of 120 with 2 lines
	 * gives 240. This needs the views from onCreateView.
	 */
	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			clearTitle();
		} else {
			titleLabel.setText(title);
			titleLabel.post(new Runnable() {
				
				@Override
				public void run() {
					int currentLines = titleLabel.getLineCount();
					int targetHeight = titleBarOriginalHeight * currentLines;
					
					if (currentLines > 1) {
						if (titleBar.getHeight() != targetHeight) {
							// The cast assumes the bar's parent is a LinearLayout; any other
							// parent throws ClassCastException.
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
							params.height = targetHeight;
							titleBar.setLayoutParams(params);
						}
						
					}
					
				}
			});
			
		}
	}
	/**
	 * Restores the bar to its saved height. The subtitle is left unchanged.
	 */
	public void clearTitle() {
		titleLabel.setText("");
		if (titleBar.getHeight() != titleBarOriginalHeight) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
			params.height = titleBarOriginalHeight;
			titleBar.setLayoutParams(params);
		}
		
	}
}
