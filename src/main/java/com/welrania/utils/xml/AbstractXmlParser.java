package com.welrania.utils.xml;

import com.ctc.wstx.stax.WstxInputFactory;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Streams an XML document (StAX, woodstox) to startTag and endTag. Element and attribute names are
 * local names, so namespaces don't matter. DTDs and schemas are never fetched. I/O and XML errors
 * come out as UncheckedIOException; exceptions thrown by the tag methods pass through as they are.
 */
public abstract class AbstractXmlParser implements XmlTagHandler {

	private static final XMLInputFactory FACTORY = createFactory();

	/** Set by FastAbstractXmlParser.FastXmlTagHandler.skipElement() during a startTag. */
	boolean skipCurrentElement = false;

	private static XMLInputFactory createFactory() {
		WstxInputFactory factory = new WstxInputFactory();
		factory.configureForSpeed();
		// Not lazy: a malformed text then fails in next() as an XMLStreamException, not later as a
		// WstxLazyException.
		factory.setProperty(XMLInputFactory2.P_LAZY_PARSING, Boolean.FALSE);
		// No DTD and no external entity is read, so a DOCTYPE never leads to a download.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Called before the root's startTag with the file name of the DOCTYPE's system id (e.g.
	 * "network_v2.dtd"), or, without a DOCTYPE, with the last file name in the root's
	 * xsi:schemaLocation (e.g. "households_v1.0.xsd"). Not called when the file has neither.
	 */
	protected void setDoctype(String doctype) {
	}

	/** Reads the file, uncompressing it according to its suffix. */
	public void parse(String filename) {
		try (InputStream stream = IOUtils.getBufferedInputStream(filename)) {
			parse(stream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stream is left open. The encoding comes from the XML declaration. */
	public void parse(InputStream stream) {
		try {
			parse((XMLStreamReader2) FACTORY.createXMLStreamReader(stream));
		} catch (XMLStreamException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The reader is left open. */
	public void parse(Reader reader) {
		try {
			parse((XMLStreamReader2) FACTORY.createXMLStreamReader(reader));
		} catch (XMLStreamException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void parse(XMLStreamReader2 reader) throws XMLStreamException {
		Stack<String> context = new Stack<>();
		// The own text of each open element, by depth; leading whitespace is not collected.
		List<StringBuilder> texts = new ArrayList<>();
		LocalNameAttributes atts = new LocalNameAttributes();
		boolean doctypeKnown = false;
		try {
			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.DTD:
					String systemId = reader.getDTDInfo().getDTDSystemId();
					if (systemId != null) {
						setDoctype(fileName(systemId));
						doctypeKnown = true;
					}
					break;
				case XMLStreamConstants.START_ELEMENT:
					atts.clear();
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						String uri = reader.getAttributeNamespace(i);
						String prefix = reader.getAttributePrefix(i);
						String localName = reader.getAttributeLocalName(i);
						atts.addAttribute(uri == null ? "" : uri, localName,
								prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName, "CDATA",
								reader.getAttributeValue(i));
					}
					if (!doctypeKnown) {
						String schemaLocation = atts.getValue("schemaLocation");
						if (schemaLocation != null) {
							String[] parts = schemaLocation.trim().split("\\s+");
							setDoctype(fileName(parts[parts.length - 1]));
						}
						doctypeKnown = true;
					}
					String name = reader.getLocalName();
					skipCurrentElement = false;
					startTag(name, atts, context);
					if (skipCurrentElement) {
						reader.skipElement();
					} else {
						context.push(name);
						if (texts.size() < context.size()) {
							texts.add(new StringBuilder());
						}
					}
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA:
				case XMLStreamConstants.SPACE:
					if (!context.isEmpty()) {
						StringBuilder own = texts.get(context.size() - 1);
						char[] chars = reader.getTextCharacters();
						int start = reader.getTextStart();
						int end = start + reader.getTextLength();
						while (own.length() == 0 && start < end && chars[start] <= ' ') {
							start++;
						}
						own.append(chars, start, end - start);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					String ended = context.pop();
					StringBuilder text = texts.get(context.size());
					String content = text.toString().trim();
					text.setLength(0);
					endTag(ended, content, context);
					break;
				default:
					break;
				}
			}
		} finally {
			reader.close();
		}
	}

	private static String fileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Also finds a prefixed attribute by its local name: "schemaLocation" finds xsi:schemaLocation. */
	private static class LocalNameAttributes extends AttributesImpl {

		@Override
		public String getValue(String qName) {
			String value = super.getValue(qName);
			for (int i = 0; value == null && i < getLength(); i++) {
				if (getLocalName(i).equals(qName)) {
					value = getValue(i);
				}
			}
			return value;
		}

	}

}
