/*
 * Parses a network XML document and reports each node, link and attribute to a
 * NetworkElementHandler as plain strings and numbers. readFile and readStream route these calls to
 * NetworkCreator, which builds a NetworkImpl, while the stream methods send them to caller code.
 * NetworkXmlReader picks a version-specific tag handler from the doctype. The v2 handler also
 * tracks the enclosing node or link so that nested attribute elements attach to it.
 */
package com.welrania.mistam.network;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.InputStream;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

public class MatsimNetworkReader {

	private static final Logger log = LogManager.getLogger(MatsimNetworkReader.class);

	public static interface NetworkElementHandler {

		void handleNode(String nodeId, double x, double y, double z);

		void handleLink(String linkId, String fromNodeId, String toNodeId, double length, double capacity,
				double freespeed, double nOfLanes, String modes);

		void handleNodeAttribute(String nodeId, String name, Object value);

		void handleLinkAttribute(String linkId, String name, Object value);

	}

	/**
	 * Links look up their end nodes in the network being built, so node elements must be read
	 * before the links that reference them.
	 */
	private static class NetworkCreator implements NetworkElementHandler {

		private final NetworkImpl network;

		public NetworkCreator(NetworkImpl network) { this.network = network; }

		@Override
		public void handleNode(String nodeId, double x, double y, double z) {
			NodeImpl node = new NodeImpl(IdCache.get(nodeId), x, y, z);
			network.addNode(node);
		}

		@Override
		public void handleLink(String linkId, String fromNodeId, String toNodeId,
				double length, double capacity, double freespeed, double nOfLanes, String modes) {
			Node fromNode = network.getNode(Id.create(fromNodeId));
			Node toNode = network.getNode(Id.create(toNodeId));
			// LinkImpl receives its arguments in its own order: modes, freespeed, capacity,
			// length, then lanes. This differs from the handler's length, capacity, freespeed
			// order.
			LinkImpl link = new LinkImpl(IdCache.get(linkId), fromNode, toNode,
					StringCache.get(modes), freespeed, capacity, length, nOfLanes);
			network.addLink(link);
		}

		@Override
		public void handleNodeAttribute(String nodeId, String name, Object value) {
			// Attributes go into network-wide containers keyed by the raw string id, not onto the
			// node object.
			network.getNodeAttributes().putAttribute(nodeId, name, value);
		}

		@Override
		public void handleLinkAttribute(String linkId, String name, Object value) {
			network.getLinkAttributes().putAttribute(linkId, name, value);
		}

	}

	private static class NetworkXmlReader extends FastAbstractXmlParser {

		private XmlTagHandler delegate = null;
		private final NetworkElementHandler handler;

		public NetworkXmlReader(NetworkElementHandler handler) { this.handler = handler; }

		public void startTag(String name, Attributes atts, Stack<String> context) {
			delegate.startTag(name, atts, context);
		}

		public void endTag(String name, String content, Stack<String> context) {
			delegate.endTag(name, content, context);
		}

		/**
		 * Only network_v1.dtd and network_v2.dtd install a delegate, and the first one chosen is
		 * kept. Unlike the households reader, an unknown doctype is not logged.
		 */
		@Override
		protected void setDoctype(String doctype) {
			super.setDoctype(doctype);
			if (delegate == null) {
				if ("network_v1.dtd".equals(doctype)) {
					delegate = new NetworkXmlV1Reader(handler);
				} else if ("network_v2.dtd".equals(doctype)) {
					delegate = new NetworkXmlV2Reader(handler);
				}
			}
		}

	}

	/**
	 * Handles only node and link start tags. Nested attribute elements and all end tags are
	 * ignored, so v1 files yield no attributes.
	 */
	private static class NetworkXmlV1Reader implements XmlTagHandler {

		private final NetworkElementHandler handler;

		public NetworkXmlV1Reader(NetworkElementHandler handler) { this.handler = handler; }

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if (LINK.equals(name)) {
				startLink(atts);
			} else if (NODE.equals(name)) {
				startNode(atts);
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
		}

		private void startNode(Attributes atts) {
			String zVal = atts.getValue("z");
			// A missing z becomes NaN, which keeps it apart from an explicit height of 0. The x
			// and y attributes must be present and numeric.
			double z = zVal == null ? Double.NaN : Double.parseDouble(zVal);
			handler.handleNode(atts.getValue("id"), Double.parseDouble(atts.getValue("x")),
					Double.parseDouble(atts.getValue("y")), z);
		}

		private void startLink(Attributes atts) {
			// length, capacity and freespeed are parsed as float and widened to double, so they
			// keep only float precision. permlanes is parsed as double.
			handler.handleLink(atts.getValue("id"), atts.getValue("from"), atts.getValue("to"),
					Float.parseFloat(atts.getValue("length")), Float.parseFloat(atts.getValue("capacity")),
					Float.parseFloat(atts.getValue("freespeed")), Double.parseDouble(atts.getValue("permlanes")),
					atts.getValue("modes"));
		}

	}

	/**
	 * currentNodeId and currentLinkId record the open node or link between its start and end tags,
	 * so that an attribute element can be routed to it.
	 */
	private static class NetworkXmlV2Reader implements XmlTagHandler {

		private final NetworkElementHandler handler;
		private String currentNodeId = null;
		private String currentLinkId = null;
		private String currentAttributeName = null;
		private String currentAttributeClass = null;
		private final Converter attrConverter = new Converter();

		NetworkXmlV2Reader(NetworkElementHandler handler) { this.handler = handler; }

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if (LINK.equals(name)) {
				startLink(atts);
			} else if (NODE.equals(name)) {
				startNode(atts);
			} else if (ATTRIBUTE.equals(name)) {
				// A missing class attribute leaves the class null, and the end tag then skips that
				// attribute entirely.
				currentAttributeClass = atts.getValue("class");
				currentAttributeName = atts.getValue("name");
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if (LINK.equals(name)) {
				currentLinkId = null;
			} else if (NODE.equals(name)) {
				currentNodeId = null;
			} else if (ATTRIBUTE.equals(name) && currentAttributeClass != null) {
				// The converted value is passed on even when it is null. A node takes precedence
				// over a link if both ids are set, and an attribute outside any node or link is
				// dropped. In every case the name and class are then cleared so they do not carry
				// into the next attribute.
				Object attr = attrConverter.convert(currentAttributeClass, content);
				if (currentNodeId != null) {
					handler.handleNodeAttribute(currentNodeId, currentAttributeName, attr);
				} else if (currentLinkId != null) {
					handler.handleLinkAttribute(currentLinkId, currentAttributeName, attr);
				}
				currentAttributeClass = null;
				currentAttributeName = null;
			}
		}

		private void startNode(Attributes atts) {
			currentNodeId = atts.getValue("id");
			String zVal = atts.getValue("z");
			double z = zVal == null ? Double.NaN : Double.parseDouble(zVal);
			handler.handleNode(currentNodeId, Double.parseDouble(atts.getValue("x")),
					Double.parseDouble(atts.getValue("y")), z);
		}

		private void startLink(Attributes atts) {
			currentLinkId = atts.getValue("id");
			handler.handleLink(currentLinkId, atts.getValue("from"), atts.getValue("to"),
					Float.parseFloat(atts.getValue("length")), Float.parseFloat(atts.getValue("capacity")),
					Float.parseFloat(atts.getValue("freespeed")), Double.parseDouble(atts.getValue("permlanes")),
					atts.getValue("modes"));
		}

	}

	private static final String NODE = "node";
	private static final String LINK = "link";
	private static final String ATTRIBUTE = "attribute";

	/**
	 * Builds a fresh NetworkImpl through NetworkCreator and returns it once the whole file is
	 * parsed.
	 */
	public final Network readFile(String filename) throws UncheckedIOException {
		NetworkImpl network = new NetworkImpl();
		log.info("Start reading network");
		new NetworkXmlReader(new NetworkCreator(network)).parse(filename);
		log.info("Stop reading network");
		return network;
	}

	public final Network readStream(InputStream stream) throws UncheckedIOException {
		NetworkImpl network = new NetworkImpl();
		log.info("Start reading network");
		new NetworkXmlReader(new NetworkCreator(network)).parse(stream);
		log.info("Stop reading network");
		return network;
	}

	/**
	 * Sends elements to the caller's handler as they are parsed, without building a network.
	 */
	public final void streamFile(String filename, NetworkElementHandler handler) throws UncheckedIOException {
		log.info("Start reading network");
		new NetworkXmlReader(handler).parse(filename);
		log.info("Stop reading network");
	}

	public final void streamFromStream(InputStream stream, NetworkElementHandler handler)
			throws UncheckedIOException {
		log.info("Start reading network");
		new NetworkXmlReader(handler).parse(stream);
		log.info("Stop reading network");
	}

}
