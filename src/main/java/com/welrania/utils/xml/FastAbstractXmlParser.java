package com.welrania.utils.xml;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * An AbstractXmlParser whose tag handlers can skip the subtree of the element being started, and
 * that can report the read position of a file.
 */
public abstract class FastAbstractXmlParser extends AbstractXmlParser {

	/**
	 * Reads the file, uncompressing it according to its suffix. With a reporter, the file is read as
	 * UTF-8 and the reporter watches the position.
	 */
	public void parse(String filename, FilePositionReporter reporter) {
		if (reporter == null) {
			parse(filename);
			return;
		}
		try (Reader reader = IOUtils.getBufferedReader(filename, reporter)) {
			parse(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A tag handler a FastAbstractXmlParser delegates to. */
	public static abstract class FastXmlTagHandler implements XmlTagHandler {

		private final FastAbstractXmlParser parser;

		public FastXmlTagHandler(FastAbstractXmlParser parser) {
			this.parser = parser;
		}

		/**
		 * Called from startTag: the parser passes over everything inside the element being started,
		 * and its endTag is not called either.
		 */
		protected void skipElement() {
			parser.skipCurrentElement = true;
		}

	}

}
