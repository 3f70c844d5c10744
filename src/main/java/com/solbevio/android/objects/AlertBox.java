/*
 * Builds AlertDialogs for an Activity and keeps the last stored one in a static field shared by
 * all callers; each factory method returns that field. Every dialog goes through storeAlertDialog,
 * so while an earlier dialog is still showing, the field keeps it and callers get that showing
 * dialog back instead of the new one. When the activity is finishing, the builder methods return a
 * placeholder whose show() only logs, so callers can call show() without checking first. Nothing
 * here calls show(); callers must.
 */
package com.solbevio.android.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

import com.solbevio.android.common.AdsLogger;

public class AlertBox {

	/**
	 * Shared by every caller and activity; holds the last dialog stored while no earlier one was
	 * showing.
	 */
	private static AlertDialog mAlertDialog = null;

	/**
	 * Example: if dialog A is showing and B is built, the field keeps A and the caller receives A;
	 * once A is dismissed, the next build replaces it.
	 */
	private static void storeAlertDialog(final AlertDialog dialog){
		// a dialog that is still showing is kept; the new one only replaces it once it is gone
		if ( mAlertDialog == null || !mAlertDialog.isShowing()){
			mAlertDialog = dialog;
		}
	}

	/**
	 * Unwraps the message's title and description; storing the returned dialog a second time
	 * leaves the field unchanged.
	 */
	public static AlertDialog createAlertBoxWithOneButton(DefaultErrorMessage errorMessage, Activity activity){

		storeAlertDialog( createAlertBoxWithOneButton(errorMessage.getTitle(), errorMessage.getDescription(), activity));
		return mAlertDialog;
	}

	public static AlertDialog createAlertBoxWithOneButton(String title, String message, Activity activity){
		// No-op listener: the button only closes the dialog, which AlertDialog does on its own
		// after a button click.
		OnClickListener okButtonListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// The label is the platform "yes" string resource; if the activity is finishing, the inner
		// call's placeholder is stored here, because the inner method returns it without storing
		// it.
		storeAlertDialog( createAlertBoxWithOneButtonAndAction(title,message,activity.getString(android.R.string.yes), okButtonListener,activity));
		return mAlertDialog;
	}

	public static AlertDialog createAlertBoxWithOneButtonAndAction(String title, String message, String buttonText, OnClickListener clickListener, Activity activity){
		// No dialog is built for a finishing activity; the placeholder is returned without being
		// stored.
		if (activity.isFinishing()) {
			return new EmptyAlertDialog(activity);
		}

		storeAlertDialog(new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(buttonText, clickListener)
					.create());
		return mAlertDialog;
	}

	public static AlertDialog createAlertBoxWithOneButtonAndAction(String title, String message, String buttonText, final OnClickListener clickListener, final boolean isCancelSameAsClick, Activity activity){
		if (activity.isFinishing()) {
			return new EmptyAlertDialog(activity);
		}

		storeAlertDialog(new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText, clickListener)
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (isCancelSameAsClick){
							clickListener.onClick(dialog, 0);
						} else {
							dialog.dismiss();
						}
					}
				})
				.create());
		return mAlertDialog;
	}

	public static AlertDialog createAlertBoxWithTwoButtonsAndActions(String title, String message, String leftButtonText, OnClickListener leftClickListener, String rightButtonText, OnClickListener rightClickListener, Activity activity){
		if (activity.isFinishing()) {
			return new EmptyAlertDialog(activity);
		}

		storeAlertDialog(new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(leftButtonText, leftClickListener)
				.setNegativeButton(rightButtonText, rightClickListener)
				.create());
		return mAlertDialog;
	}

	public static AlertDialog createAlertBoxWithTwoButtonsAndActionsNoTitle(String message, String leftButtonText, OnClickListener leftClickListener, String rightButtonText, OnClickListener rightClickListener, Activity activity){
		if (activity.isFinishing()) {
			return new EmptyAlertDialog(activity);
		}

		storeAlertDialog(new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(leftButtonText, leftClickListener)
				.setNegativeButton(rightButtonText, rightClickListener)
				.create());
		return mAlertDialog;
	}

	/**
	 * Placeholder for finishing activities: a real AlertDialog with no content whose show() logs
	 * an error instead of displaying.
	 */
	private static class EmptyAlertDialog extends AlertDialog {
		private EmptyAlertDialog(Context context) {
			super(context);
		}

		@Override
		public void show() {
			AdsLogger.e("Activity is finished so nothing to show");
		}
	}

}
