package com.welvolor.util.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user. They are toasts, so they outlive a screen that finishes right
 * after showing one (ShelfSelectActivity does).
 */
public class Utils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * A refusal or a problem the user must notice: shown long.
	 */
	public static void alert(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void warning(Context context, String msg) {
		alert(context, msg);
	}

	public static void info(Context context, String msg) {
		info(context, msg, false);
	}

	/**
	 * @param isLong shows the message for the long duration
	 */
	public static void info(Context context, String msg, boolean isLong) {
		Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
