package com.welrania.utils.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Receives the elements of an XML document as they are read. The context holds the names of the
 * enclosing elements, outermost first; the element being started or ended is not on it.
 */
public interface XmlTagHandler {

	void startTag(String name, Attributes atts, Stack<String> context);

	/**
	 * @param content the element's own text, without the text of its children, trimmed
	 */
	void endTag(String name, String content, Stack<String> context);

}
