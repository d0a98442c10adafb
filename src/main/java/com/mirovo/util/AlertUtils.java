/*
 * Shows a message as a long-duration toast on the given context.
 */
package com.mirovo.util;

import android.content.Context;
import android.widget.Toast;

public class AlertUtils {
	public void Toast_call(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
