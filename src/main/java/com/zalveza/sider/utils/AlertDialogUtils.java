/*
 * Wraps AlertDialog.Builder in static helpers that each build a dialog on the given context and
 * show it at once, so callers never hold the dialog object. Three listener interfaces let callers
 * react to button taps without touching DialogInterface; the other helpers either take a platform
 * click listener or handle the tap themselves. Fixed button labels come from string resources, and
 * only the two-button dialog takes its labels as strings.
 */
package com.zalveza.sider.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zalveza.sider.R;

public class AlertDialogUtils {


	/**
	 * onOkClicked is fired by the cancel button of the retry dialog, not by any button labelled
	 * ok.
	 */
	public interface AlertRetryButtonListener {
		void onOkClicked();

		void onRetryClicked();
	}

	public interface AlertTwoButtonsListener {
		void onButton1Clicked();

		void onButton2Clicked();
	}

	public interface AlertOkButtonListener {
		void onOkClicked();
	}

	/**
	 * Not cancelable, so back and outside taps do nothing and the user must pick one button; retry
	 * takes the negative slot and cancel the positive slot.
	 */
	public static void showCancelAndRetryAlertDialog(Activity currentActivity, String title, String message,
			final AlertRetryButtonListener retryButtonListener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(currentActivity);
		ad.setCancelable(false);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNegativeButton(currentActivity.getString(R.string.retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retryButtonListener.onRetryClicked();
			}
		});
		ad.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retryButtonListener.onOkClicked();
			}
		});

		ad.show();
	}

	public static void showTwoButtonsAlertDialog(Activity currentActivity, String title, String message, String btn1,
			String btn2, final AlertTwoButtonsListener listener) {

		AlertDialog.Builder ad = new AlertDialog.Builder(currentActivity);
		// Cancelable, so the dialog can close without either listener method being called; btn1 is
		// the negative button and btn2 the positive.
		ad.setCancelable(true);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNegativeButton(btn1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onButton1Clicked();
			}
		});
		ad.setPositiveButton(btn2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onButton2Clicked();
			}
		});

		ad.show();

	}

	public static void showSimpleAlertDialog(Context currentActivity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The close button only dismisses; no caller callback runs.
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static void showAlertDialogWithListener(Context currentActivity, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The caller's listener runs on the close tap, and AlertDialog still dismisses itself
		// after a builder button click.
		builder.setPositiveButton(R.string.close, listener);
		builder.show();
	}

	public static void showCustomAlertDialog(Context currentActivity, String title, String message, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		// No buttons are added, so the dialog closes only by back or an outside tap, which the
		// builder allows by default.
		builder.setView(view);
		builder.show();
	}

	public static void showListAlertDialog(Context currentActivity, DialogInterface.OnClickListener listener, String title, String[] list){
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(title);
		// The listener's which argument is the index of the tapped entry in list, and tapping an
		// entry also dismisses the dialog.
		builder.setItems(list, listener);
		builder.show();
	}


}
