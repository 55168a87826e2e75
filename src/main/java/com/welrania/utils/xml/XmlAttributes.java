package com.welrania.utils.xml;

/**
 * The attributes of a start tag for AbstractXmlWriter, in the order they are added. An attribute
 * with a null value is left out.
 */
public class XmlAttributes {

	/** The attributes as written, each with a leading space. */
	final StringBuilder text = new StringBuilder();

	public XmlAttributes add(String name, String value) {
		if (value != null) {
			text.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
		}
		return this;
	}

	public XmlAttributes add(String name, double value) {
		return add(name, Double.toString(value));
	}

	public XmlAttributes add(String name, int value) {
		return add(name, Integer.toString(value));
	}

	public XmlAttributes add(String name, boolean value) {
		return add(name, Boolean.toString(value));
	}

	/**
	 * Escapes the markup characters. In attribute values quotes, tabs and line breaks are escaped
	 * too, since a parser would turn the latter into spaces.
	 */
	static String escape(String s, boolean attribute) {
		StringBuilder escaped = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String replacement = null;
			switch (c) {
			case '&':
				replacement = "&amp;";
				break;
			case '<':
				replacement = "&lt;";
				break;
			case '>':
				replacement = "&gt;";
				break;
			case '\r':
				replacement = "&#13;";
				break;
			case '"':
				replacement = attribute ? "&quot;" : null;
				break;
			case '\n':
				replacement = attribute ? "&#10;" : null;
				break;
			case '\t':
				replacement = attribute ? "&#9;" : null;
				break;
			}
			if (replacement != null && escaped == null) {
				escaped = new StringBuilder(s.length() + 16).append(s, 0, i);
			}
			if (escaped != null) {
				if (replacement == null) {
					escaped.append(c);
				} else {
					escaped.append(replacement);
				}
			}
		}
		return escaped == null ? s : escaped.toString();
	}

}
