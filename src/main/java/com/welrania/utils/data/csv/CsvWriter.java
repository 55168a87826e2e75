package com.welrania.utils.data.csv;

import java.io.BufferedWriter;
import java.io.IOException;

import com.welrania.utils.data.IOUtils;

/**
 * Writes comma-separated records to a file opened through {@link IOUtils} (so compressed by
 * suffix). A value containing a comma, a quote or a line break is quoted, with inner quotes
 * doubled; a null value is written as an empty field.
 */
public class CsvWriter implements AutoCloseable {

	private final BufferedWriter writer;

	public CsvWriter(String filename) throws IOException {
		this.writer = IOUtils.getBufferedWriter(filename);
	}

	public void writeRecord(String[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				this.writer.write(',');
			String v = values[i];
			if (v == null)
				continue;
			if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
				this.writer.write('"' + v.replace("\"", "\"\"") + '"');
			else
				this.writer.write(v);
		}
		this.writer.write('\n');
	}

	@Override
	public void close() throws IOException {
		this.writer.close();
	}
}
