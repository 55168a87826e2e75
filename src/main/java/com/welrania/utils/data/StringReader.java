/*
 * Reads one string per call as an int byte length followed by that many UTF-8 bytes, the layout
 * StringWriter writes.
 */
package com.welrania.utils.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the strings written by {@link StringWriter}.
 */
public class StringReader {

	private final DataInputStream stream;

	public StringReader(DataInputStream stream) {
		this.stream = stream;
	}

	public String read() throws IOException {
		int length = this.stream.readInt();
		// Only StringWriter's -1 marker is negative, so null written comes back as null.
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		this.stream.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
