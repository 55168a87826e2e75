package com.welrania.utils.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilsTest {

	@Test
	void compressesBySuffixIgnoringCase(@TempDir Path dir) throws Exception {
		String text = "line 1 ä\n" + "x".repeat(5000) + "\nlast\n";
		Object[][] cases = {
				{ "a.txt", "line".getBytes(StandardCharsets.US_ASCII) },
				{ "a.xml.gz", new byte[] { 0x1f, (byte) 0x8b } },
				{ "a.XML.GZ", new byte[] { 0x1f, (byte) 0x8b } },
				{ "a.bz2", "BZh".getBytes(StandardCharsets.US_ASCII) },
				{ "a.Bz2", "BZh".getBytes(StandardCharsets.US_ASCII) },
				{ "a.zst", new byte[] { 0x28, (byte) 0xb5, 0x2f, (byte) 0xfd } },
				{ "a.ZST", new byte[] { 0x28, (byte) 0xb5, 0x2f, (byte) 0xfd } } };
		for (Object[] c : cases) {
			String file = dir.resolve((String) c[0]).toString();
			try (BufferedWriter writer = IOUtils.getBufferedWriter(file)) {
				writer.write(text);
			}
			byte[] magic = (byte[]) c[1];
			byte[] head = Arrays.copyOf(Files.readAllBytes(Path.of(file)), magic.length);
			assertArrayEquals(magic, head, file);
			try (BufferedReader reader = IOUtils.getBufferedReader(file, null)) {
				assertEquals(text, reader.lines().collect(Collectors.joining("\n", "", "\n")), file);
			}
			try (InputStream in = IOUtils.getBufferedInputStream(file)) {
				assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8), file);
			}
		}
	}

}
