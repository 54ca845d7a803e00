package com.welvolor.reader.util;

import android.os.Environment;

public class SDCardUtil {

	/**
	 * True when the external storage is mounted.
	 */
	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
