/*
 * Shows a non-cancelable alert with an optional title and one button that only dismisses it; any
 * exception while building or showing it, such as a dead context, is logged and swallowed.
 */
package net.zalsarix.app.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class HDialog {

	private static final String TAG = "HDialog";

	@SuppressWarnings("deprecation")
	public static void alert(Context context, String title, String message, String buttonText)
	{
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setMessage(message);
			if(title != null) {
				alertDialog.setTitle(title);
			}
			alertDialog.setPositiveButton(buttonText, null);
			alertDialog.setCancelable(false);
			alertDialog.create().show();
		} catch(Exception e) {
			Log.e(TAG, "Bad alert or context is dead!");
		}
	}

}
