package com.welrania.utils.xml;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes indented XML to the writer a subclass sets. Every element starts on a new line; an end tag
 * follows text content or an empty start tag on the same line.
 */
public abstract class AbstractXmlWriter {

	private static final String NEWLINE = "\n";

	protected BufferedWriter writer;

	/** The number of open elements. */
	private int depth = 0;
	/** Whether the current line still holds an open start tag or content, so an end tag can follow. */
	private boolean lineOpen = false;

	protected void writeXmlHead() throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEWLINE);
	}

	protected void writeDoctype(String rootElement, String systemId) throws IOException {
		writer.write("<!DOCTYPE " + rootElement + " SYSTEM \"" + systemId + "\">" + NEWLINE);
	}

	protected void writeStartTag(String name, XmlAttributes atts) throws IOException {
		writeStartTag(name, atts, false);
	}

	/**
	 * @param closeElement true writes an empty element, {@code <name ... />}, with no end tag to
	 *   follow
	 */
	protected void writeStartTag(String name, XmlAttributes atts, boolean closeElement) throws IOException {
		if (lineOpen) {
			writer.write(NEWLINE);
		}
		indent();
		writer.write("<" + name);
		if (atts != null) {
			writer.write(atts.text.toString());
		}
		if (closeElement) {
			writer.write(" />" + NEWLINE);
			lineOpen = false;
		} else {
			writer.write(">");
			depth++;
			lineOpen = true;
		}
	}

	/**
	 * Writes escaped text content; null writes nothing.
	 *
	 * @param newLine false writes the content right after the start tag, true on a line of its own
	 *   (the readers trim content, so both read back the same)
	 */
	protected void writeContent(String content, boolean newLine) throws IOException {
		if (newLine) {
			writer.write(NEWLINE);
			indent();
		}
		if (content != null) {
			writer.write(XmlAttributes.escape(content, false));
		}
		if (newLine) {
			writer.write(NEWLINE);
		}
		lineOpen = !newLine;
	}

	protected void writeEndTag(String name) throws IOException {
		depth--;
		if (!lineOpen) {
			indent();
		}
		writer.write("</" + name + ">" + NEWLINE);
		lineOpen = false;
	}

	private void indent() throws IOException {
		for (int i = 0; i < depth; i++) {
			writer.write('\t');
		}
	}

}
