/*
 * Handles the callbacks of AbstractXmlParser. startTag records the id of each object element and
 * the name and class of each attribute element. endTag then converts the attribute's text content
 * with that class and stores the value under the remembered object id. The state passes between
 * the callbacks only through the current fields.
 */
package com.welrania.utils.data.objectAttributes;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.xml.AbstractXmlParser;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Reads an object attributes file,
 * {@code <objectAttributes><object id=".."><attribute name=".." class="java.lang.String">value</attribute>},
 * into an ObjectAttributes. Values of a class the Converter doesn't know are left out.
 */
public class ObjectAttributesXmlReader extends AbstractXmlParser {

	private final ObjectAttributes attributes;
	private final Converter converter = new Converter();
	/**
	 * These fields are set in startTag and never reset. An attribute therefore belongs to the last
	 * object id seen.
	 */
	private String currentObjectId = null;
	private String currentName = null;
	private String currentClass = null;

	public ObjectAttributesXmlReader(ObjectAttributes attributes) {
		this.attributes = attributes;
	}

	@Override
	public void startTag(String name, Attributes atts, Stack<String> context) {
		if ("object".equals(name)) {
			// SAX getValue returns null when the id is missing.
			currentObjectId = atts.getValue("id");
		} else if ("attribute".equals(name)) {
			currentName = atts.getValue("name");
			currentClass = atts.getValue("class");
		}
	}

	@Override
	public void endTag(String name, String content, Stack<String> context) {
		if ("attribute".equals(name)) {
			Object value = converter.convert(currentClass, content);
			// A null result stores nothing, so any value the object already has for that name
			// stays.
			if (value != null) {
				attributes.putAttribute(currentObjectId, currentName, value);
			}
		}
	}

}
