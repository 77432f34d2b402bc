/*
 * Builds ready-made alert dialogs: a one-button message box, from text or a string resource, and a
 * prompt that can open the device's location source settings. Each builder method either shows the
 * dialog at once or only creates it, according to its show flag, and returns it either way.
 */
package org.telvolor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;

import org.telvolor.android.R;

public class AlertDialogs {

	/**
	 * A listener that does nothing, so pressing a button only dismisses the dialog.
	 */
	public static final OnClickListener EMPTY_CLICK_LISTENER = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	public static Dialog msgbox(final Context context, final CharSequence msg,
			boolean show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		// The single OK button goes in the negative slot and just closes the dialog.
		builder.setNegativeButton(android.R.string.ok, EMPTY_CLICK_LISTENER);
		// When show is false the caller gets an unshown dialog and must show it itself.
		return show ? builder.show() : builder.create();
	}

	public static Dialog msgbox(Context context, int resid, boolean show) {
		return msgbox(context, context.getText(resid), show);
	}

	public static Dialog msgbox(Context context, CharSequence msg) {
		return msgbox(context, msg, true);
	}

	public static Dialog msgbox(final Context context, final int resid) {
		return msgbox(context, resid, true);
	}

	public static Dialog gpsRequired(final Context context, boolean show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.locate_gps_required_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.locate_gps_required_message);
		builder.setPositiveButton(android.R.string.ok,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If no activity handles the location settings action, the click is
						// swallowed and the dialog simply closes.
						try {
							context.startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						} catch (ActivityNotFoundException e) {
							// ignore
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, EMPTY_CLICK_LISTENER);
		return show ? builder.show() : builder.create();
	}

}
