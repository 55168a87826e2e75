package com.welrania.utils.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes strings of any length, and null, to a binary stream: the int length of the UTF-8 bytes
 * (-1 for null), then the bytes. {@link StringReader} reads them back.
 */
public class StringWriter {

	private final DataOutputStream stream;

	public StringWriter(DataOutputStream stream) {
		this.stream = stream;
	}

	public void write(String s) throws IOException {
		if (s == null) {
			this.stream.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		this.stream.writeInt(bytes.length);
		this.stream.write(bytes);
	}
}
