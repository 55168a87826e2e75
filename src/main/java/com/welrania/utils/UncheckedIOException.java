package com.welrania.utils;

/**
 * Unchecked wrapper for I/O, XML and similar failures of the readers and writers.
 */
public class UncheckedIOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedIOException(String message) {
		super(message);
	}

	public UncheckedIOException(Throwable cause) {
		super(cause);
	}
}
