package com.welvolor.reader.util;

import android.content.Context;

/**
 * A Chinese script converter, one instance per target script: 0 traditional, 1 simplified
 * (HaodooTextView asks for both and picks one by the view_lang_pref setting).
 */
public class ZHConverter {

	private static final ZHConverter[] converters = new ZHConverter[2];

	private final int target;

	private ZHConverter(int target) {
		this.target = target;
	}

	public static synchronized ZHConverter getInstance(Context context, int target) {
		if (converters[target] == null) {
			converters[target] = new ZHConverter(target);
		}
		return converters[target];
	}
}
