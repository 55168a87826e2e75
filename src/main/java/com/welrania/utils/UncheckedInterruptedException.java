package com.welrania.utils;

/**
 * Thrown where a thread notices its interruption but cannot throw InterruptedException.
 */
public class UncheckedInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedInterruptedException() {
		super();
	}
}
