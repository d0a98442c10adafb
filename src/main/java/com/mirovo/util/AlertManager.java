package com.mirovo.util;

import android.app.AlertDialog;
import android.content.Context;

import com.mirovo.ui.R;

public class AlertManager {
	/**
	 * Shows the message in a dialog with an OK button. status is kept for the callers' form.
	 */
	public void showAlertDialog(Context context, String message, Boolean status) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(context.getString(R.string.Ok), null).show();
	}
}
