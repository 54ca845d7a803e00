package com.welvolor.reader.util;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.FileInputStream;
import java.io.IOException;

public class ConvertUtil {

	/** Punctuation as written across the line; VERTICAL holds the form for a column at the same place. */
	private static final String HORIZONTAL = "‥—–＿﹏（）｛｝〔〕【】《》〈〉「」『』［］，、。：；！？〖〗…";
	private static final String VERTICAL = "︰︱︲︳︴︵︶︷︸︹︺︻︼︽︾︿﹀﹁﹂﹃﹄﹇﹈︐︑︒︓︔︕︖︗︘︙";

	/**
	 * Puts the vertical presentation forms in place of punctuation, one character for one, so
	 * offsets into the text stay valid.
	 */
	public static String replaceStringToVertical(String text) {
		return replace(text, HORIZONTAL, VERTICAL);
	}

	/** The reverse of replaceStringToVertical, for the horizontal view. */
	public static String replaceStringToHorizontal(String text) {
		return replace(text, VERTICAL, HORIZONTAL);
	}

	private static String replace(String text, String from, String to) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int idx = from.indexOf(chars[i]);
			if (idx >= 0) {
				chars[i] = to.charAt(idx);
			}
		}
		return new String(chars);
	}

	/**
	 * Returns the charset name the detector finds in the file, or null when it can't tell.
	 */
	public static String guessCharset(String path) throws IOException {
		UniversalDetector detector = new UniversalDetector(null);
		FileInputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, n);
			}
		} finally {
			in.close();
		}
		detector.dataEnd();
		return detector.getDetectedCharset();
	}
}
