/*
 * A collapsible section fragment that shows sectioned items in a list under a title bar. Callers
 * set items, headers, row layout ids, listeners and a callback before it is attached. onCreateView
 * reads the argument flags and builds the title bar and a full-height list. onActivityCreated then
 * wraps the stored data in an ADSGridviewAdapter, or shows an error dialog when no items were set.
 * Tapping the title bar flips the toggle: checked hides the content frame at once, while unchecked
 * resets the titles, animates the frame open and notifies the toggle listener with the identifier
 * string.
 */
package com.solbevio.android.expandable;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.solbevio.android.common.FirebaseLogger;
import com.solbevio.android.gridview.ADSGridviewAdapter;
import com.solbevio.android.gridview.OnSectionTogglePressListener;
import com.solbevio.android.gridview.OnSectionableItemClickListener;
import com.solbevio.android.gridview.SectionableItem;
import com.solbevio.android.mainpackage.MainActivity;
import com.solbevio.android.objects.AlertBox;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.DefaultErrorMessage;

public class ExpandableGridFragment extends Fragment{


	private TextView titleLabel;
	private TextView subTitleLabel;
	private String titleString;

	private RelativeLayout titleBar;

	private int titleBarOriginalHeight = 0;

	private FrameLayout contentFrame;

	private FullHeightListView gridView;

	private ToggleButton togButton;

	/**
	 * Passed unchanged to the adapter. If it is still null when onActivityCreated runs, an error
	 * dialog is shown instead.
	 */
	private SectionableItem[][] items;

	/**
	 * This id and the two below are passed unchanged to the adapter.
	 */
	private int rowLayoutId;

	private int rowHolderHeaderId;

	private int rowHolderItemHolderId;

	private String[] headers;
	
	private OnSectionableItemClickListener listener;

	private LayoutInflater mInflater;
	
	private OnSectionTogglePressListener toggleListener = null;
	
	private String identifierString = null;
	
	private boolean mEnableAutoClick = true;
	
	/**
	 * When true, the adapter receives 0 for its stretch argument; otherwise it receives 1.
	 */
	private boolean mShouldStrechRow = false;
	
	/**
	 * When false, taps on the title bar do nothing. The "enableCollapse" argument overrides this
	 * setter because it is read later, in onCreateView.
	 */
	private boolean mEnableCollapse = true;

	private String TAG = this.getClass().getName();

	/**
	 * Called once after the adapter is installed, then cleared so it never fires twice.
	 */
	private Callback mCallback = null;
	
	public void setEnableCollapse(boolean mEnableCollapse) {
		this.mEnableCollapse = mEnableCollapse;
	}

	public void setCallback(Callback mCallback) {
		this.mCallback = mCallback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Argument values override anything the setters stored earlier; a missing key keeps the
		// current field value.
		if (getArguments() != null) {
			if (getArguments().containsKey("enableCollapse")) {
				mEnableCollapse = getArguments().getBoolean("enableCollapse");
			}
			if (getArguments().containsKey("enableAutoClick")) {
				mEnableAutoClick = getArguments().getBoolean("enableAutoClick");
			}
			if (getArguments().containsKey("shouldStretch")) {
				mShouldStrechRow = getArguments().getBoolean("shouldStretch");
			}
		}
		Log.i(TAG, "onCreateView");
		mInflater = inflater;
		View returnview = inflater.inflate(R.layout.expandable, container,
				false);
		titleBar = (RelativeLayout) returnview.findViewById(R.id.titleBar);
		contentFrame = (FrameLayout) returnview.findViewById(R.id.contentFrame);
		togButton = (ToggleButton) titleBar.findViewById(R.id.toggleButton1);
		titleLabel = (TextView) titleBar
				.findViewById(R.id.adsExpandableViewTitle);
		subTitleLabel = (TextView) titleBar
				.findViewById(R.id.adsExpandableViewSubtitle);
		setTitle(titleString);
		// An unchecked toggle means expanded, so the fragment starts open.
		togButton.setChecked(false);
		titleBar.setOnClickListener(titleBarListener);
		titleBar.post(new Runnable() {

			@Override
			public void run() {
				titleBarOriginalHeight = titleBar.getHeight();

			}
		});
		gridView = new FullHeightListView(getActivity());
		gridView.setDividerHeight(0);
		gridView.setExpanded(true);
		contentFrame.addView(gridView);

		return returnview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int shouldStretchRow = 1;
		if (mShouldStrechRow) {
			shouldStretchRow = 0;
		}
		
		// With no items, the fragment logs the event, shows an error and drops the list. The null
		// list makes later expand taps skip the animation.
		if (items == null) { //server unknown error
			FirebaseLogger.log(getActivity(), "WMOANDY-318");
			showError(new DefaultErrorMessage(getString(R.string.error), getString(R.string.unknown_server_error)));
			gridView = null;
			return;
		}
		
		ADSGridviewAdapter gridAdapter = new ADSGridviewAdapter(mInflater,
				rowLayoutId, rowHolderHeaderId, rowHolderItemHolderId,shouldStretchRow, headers, items,
				 mEnableAutoClick,listener,this);
		gridView.setAdapter(gridAdapter);
		if (mCallback != null) {
			mCallback.handleSuccess();
			mCallback = null;
		}
	}

	/**
	 * Posts to the main looper, so the progress dialog is hidden and the alert is shown on the UI
	 * thread.
	 */
	private void showError(final DefaultErrorMessage errormessage) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				hideHud();
				final AlertDialog ab = AlertBox.createAlertBoxWithOneButton(errormessage, getActivity());
				ab.show();	
			}
		});
	}

	/**
	 * Casts the host to MainActivity; any other host activity throws ClassCastException.
	 */
	private void hideHud() {
		ProgressDialog mHud = ((MainActivity)getActivity()).mHud;
		if (mHud != null) {
			mHud.hide();
		}
		
	}
	private void viewExpanded() {
		if (toggleListener != null) {
			toggleListener.OnSectionToggle(identifierString,this);
		}
	}
	
	/**
	 * Visibility is set on every frame because collapse left the frame GONE. The height grows
	 * linearly over a fixed 400 ms, so a 500 px target is 250 px halfway through, and it becomes
	 * WRAP_CONTENT on the last frame.
	 */
	private void expand(final View v, final int targetHeight) {

		
		Log.i(TAG, "target Height = " + targetHeight);
		v.getLayoutParams().height = 0;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.setVisibility(View.VISIBLE);
				v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(400);
		v.startAnimation(a);
	}

	/**
	 * Hides the view immediately, with no animation.
	 */
	public static void collapse(View view) {
		view.setVisibility(View.GONE);

	}

	public void setItems(SectionableItem[][] items) {
		this.items = items;
	}

	public ToggleButton getTogButton() {
		return togButton;
	}

	public FrameLayout getContentFrame() {
		return contentFrame;
	}

	public void setListener(OnSectionableItemClickListener listener) {
		this.listener = listener;
	}

	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	public String getIdentifierString() {
		return identifierString;
	}

	public void setIdentifierString(String identifierString) {
		this.identifierString = identifierString;
	}

	public void setTitleString(String titleString) {
		this.titleString = titleString;
	}

	/**
	 * Null or empty titles reset the bar. Otherwise, after layout, a wrapped title sets the bar to
	 * the saved height times its line count: 100 with 3 lines gives 300.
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
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar
									.getLayoutParams();
							params.height = targetHeight;
							titleBar.setLayoutParams(params);
						}

					}

				}
			});

		}
	}

	public void clearTitle() {
		titleLabel.setText("");
		if (titleBar.getHeight() != titleBarOriginalHeight) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar
					.getLayoutParams();
			params.height = titleBarOriginalHeight;
			titleBar.setLayoutParams(params);
		}

	}

	/**
	 * Uses the subtitle's line count with the same base height, so it replaces whatever height
	 * setTitle chose.
	 */
	public void setSubTitle(String title) {

		if (TextUtils.isEmpty(title)) {
			clearSubTitle();
		} else {
			subTitleLabel.setText(title);
			subTitleLabel.post(new Runnable() {

				@Override
				public void run() {
					int currentLines = subTitleLabel.getLineCount();
					int targetHeight = titleBarOriginalHeight * currentLines;

					if (currentLines > 1) {
						if (titleBar.getHeight() != targetHeight) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar
									.getLayoutParams();
							params.height = targetHeight;
							titleBar.setLayoutParams(params);
						}

					}

				}
			});

		}
	}

	/**
	 * Resets the bar to its saved height even when the title itself wraps.
	 */
	public void clearSubTitle() {
		subTitleLabel.setText("");
		if (titleBar.getHeight() != titleBarOriginalHeight) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar
					.getLayoutParams();
			params.height = titleBarOriginalHeight;
			titleBar.setLayoutParams(params);
		}

	}

	public void setRowLayoutId(int rowLayoutId) {
		this.rowLayoutId = rowLayoutId;
	}

	public void setRowHolderHeaderId(int rowHolderHeaderId) {
		this.rowHolderHeaderId = rowHolderHeaderId;
	}

	public void setRowHolderItemHolderId(int rowHolderItemHolderId) {
		this.rowHolderItemHolderId = rowHolderItemHolderId;
	}

	/**
	 * The tap lands on the bar, not the button, so the toggle state is flipped here by hand. Taps
	 * are ignored when collapse is disabled or the button is not visible.
	 */
	private View.OnClickListener titleBarListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (!mEnableCollapse) {
				return;
			}
			Log.i(TAG, "onclick listener fire.");
			ToggleButton togButton = ExpandableGridFragment.this.togButton;
			if (togButton.getVisibility() != View.VISIBLE) {
				return;
			}
			togButton.setChecked(!togButton.isChecked());

			if (togButton.isChecked()) {

				collapse(contentFrame);

			} else {
				clearSubTitle();
				setTitle(titleString);
				if (gridView != null) {
					expand(contentFrame,gridView.getLayoutParams().height);
				}
				// The toggle listener is told even when the list is null and no animation ran.
				viewExpanded();

			}

		}
	};

	public void setToggleListener(OnSectionTogglePressListener toggleListener) {
		this.toggleListener = toggleListener;
	}
}
