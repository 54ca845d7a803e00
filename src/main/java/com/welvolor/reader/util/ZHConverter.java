package com.welvolor.reader.util;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.List;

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

	/**
	 * The text in this converter's script, char for char (a char without a one-char form stays), so
	 * offsets into it stay valid. A char that is a form of its own in traditional script (后 beside 後) stays.
	 */
	public String convert(String text) {
		StringBuilder converted = new StringBuilder(text);
		for (int i = 0; i < converted.length(); i++) {
			char c = converted.charAt(i);
			List<String> forms = target == 1 ? ZhConverterUtil.toSimple(c) : ZhConverterUtil.toTraditional(c);
			if (forms != null && !forms.isEmpty() && forms.get(0).length() == 1
					&& (target == 1 || !forms.contains(String.valueOf(c)))) {
				converted.setCharAt(i, forms.get(0).charAt(0));
			}
		}
		return converted.toString();
	}
}
