package com.welvolor.reader.util;

/**
 * Thrown for a book file whose format no reader handles.
 */
public class FormatNotSupportException extends RuntimeException {

	public FormatNotSupportException(String fileName) {
		super("Format not supported: " + fileName);
	}
}
