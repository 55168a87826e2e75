package com.welrania.utils.data.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvWriterTest {

	@Test
	void quotesOnlyValuesThatNeedIt(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("t.csv");
		try (CsvWriter writer = new CsvWriter(file.toString())) {
			writer.writeRecord(new String[] { "plain", "a,b", "say \"hi\"", "two\nlines", null, "" });
			writer.writeRecord(new String[] { "x" });
		}
		assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",,\nx\n", Files.readString(file));
	}

}
