package com.welrania.utils.xml;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.UncheckedIOException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

class AbstractXmlParserTest {

	private static class Parser extends AbstractXmlParser {
		RuntimeException toThrow = null;

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if (toThrow != null && name.equals("b"))
				throw toThrow;
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
		}
	}

	@Test
	void malformedOrMissingFileGivesUncheckedIOException(@TempDir Path dir) throws Exception {
		String[] malformed = { "<a><b></a>", "<a>x & y</a>", "<a>x &undeclared; y</a>", "<a><b>t</b>", "<a/><b/>",
				"", "<a x=\"1\" x=\"2\"/>", "<a><![CDATA[x]]</a>" };
		for (int i = 0; i < malformed.length; i++) {
			Path file = dir.resolve(i + ".xml");
			Files.writeString(file, malformed[i]);
			assertThrows(UncheckedIOException.class, () -> new Parser().parse(file.toString()), malformed[i]);
		}
		Path gz = dir.resolve("plain.xml.gz");
		Files.writeString(gz, "<a/>");
		assertThrows(UncheckedIOException.class, () -> new Parser().parse(gz.toString()));
		assertThrows(UncheckedIOException.class, () -> new Parser().parse(dir.resolve("missing.xml").toString()));

		Path good = dir.resolve("good.xml");
		Files.writeString(good, "<a><b/></a>");
		Parser parser = new Parser();
		parser.toThrow = new IllegalStateException("from a handler");
		assertSame(parser.toThrow, assertThrows(IllegalStateException.class, () -> parser.parse(good.toString())));
	}

}
