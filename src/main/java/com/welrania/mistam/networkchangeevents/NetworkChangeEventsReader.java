package com.welrania.mistam.networkchangeevents;

import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.Change;
import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.ChangeType;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.InputStream;
import java.util.Stack;
import java.util.function.Consumer;

import org.xml.sax.Attributes;

/**
 * Reads in NetworkChangeEvents
 * 
 *
 */
public class NetworkChangeEventsReader {

	/**
	 * Reads in a network change event file and returns a NetworkChangeEvents
	 * object
	 * 
	 * @param filename
	 *            the name of the file
	 * @return the NetworkChangeEvents object holding the network change events
	 */
	public final NetworkChangeEvents readFile(String filename) {
		NetworkChangeEvents changeEvents = new NetworkChangeEvents();
		// Events are collected in file order and then sorted by start time. The streaming methods
		// leave out this sort.
		streamFile(filename, e -> changeEvents.addChangeEvent(e));
		changeEvents.sortByTime();
		return changeEvents;
	}

	/**
	 * Reads in a network change event file and returns a NetworkChangeEvents
	 * object
	 * 
	 * @param stream
	 *            the input stream to read from
	 * @return the NetworkChangeEvents object holding the network change events,
	 *         sorted by start time
	 */
	public final NetworkChangeEvents read(InputStream stream) {
		NetworkChangeEvents changeEvents = new NetworkChangeEvents();
		stream(stream, e -> changeEvents.addChangeEvent(e));
		changeEvents.sortByTime();
		return changeEvents;
	}

	/**
	 * Reads in a network change event file and forwards the change events to a
	 * consumer. Events are streamed currently not sorted by start time!
	 * 
	 * @param filename
	 *            the name of the file to read from
	 * @param consumer
	 *            the consumer to call with each NetworkChangeEvent read
	 */
	public final void streamFile(String filename, Consumer<NetworkChangeEvent> consumer) {
		new NetworkChangeEventsXmlReaderV1(consumer).parse(filename);
	}

	/**
	 * Reads in a network change event file and forwards the change events to a
	 * consumer. Events are streamed currently not sorted by start time!
	 * 
	 * @param stream
	 *            the input stream to read from
	 * @param consumer
	 *            the consumer to call with each NetworkChangeEvent read
	 */
	public final void stream(InputStream stream, Consumer<NetworkChangeEvent> consumer) {
		new NetworkChangeEventsXmlReaderV1(consumer).parse(stream);
	}

	/**
	 * Parser for the V1 file format. The constants below are its element and attribute names.
	 */
	private static class NetworkChangeEventsXmlReaderV1 extends FastAbstractXmlParser {

		private final Consumer<NetworkChangeEvent> consumer;

		private static final String NETWORK_CHANGE_EVENT = "networkChangeEvent";
		private static final String START_TIME = "startTime";
		private static final String LINK = "link";
		private static final String REF_ID = "refId";
		private static final String FREESPEED = "freespeed";
		private static final String FLOW_CAPACITY = "flowCapacity";
		private static final String LANES = "lanes";
		private static final String TYPE = "type";
		private static final String ABSOLUTE = "absolute";
		private static final String SCALE_FACTOR = "scaleFactor";
		private static final String OFFSET = "offset";
		private static final String VALUE = "value";

		/**
		 * Set by a networkChangeEvent start tag and reset to null at its end tag. Link, freespeed,
		 * flowCapacity and lanes elements must therefore sit inside a networkChangeEvent element.
		 */
		NetworkChangeEvent currentEvent = null;
		
		public NetworkChangeEventsXmlReaderV1(Consumer<NetworkChangeEvent> consumer) {
			super();
			this.consumer = consumer;
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {

			// The link id is taken from the refId attribute. Each link element adds one more link
			// to the current event.
			if (LINK.equals(name)) {
				Id linkId = Id.create(atts.getValue(REF_ID));
				currentEvent.addLink(linkId);
			} else if (NETWORK_CHANGE_EVENT.equals(name)) {
				double startTime = Time.parseTime(atts.getValue(START_TIME));
				currentEvent = new NetworkChangeEvent(startTime);
			} else if (FREESPEED.equals(name)) {
				// A second freespeed element in the same event replaces the first. The same holds
				// for flowCapacity and lanes.
				ChangeType type = parseType(atts.getValue(TYPE));
				// Double.parseDouble throws on a malformed value and on a missing value attribute.
				double value = Double.parseDouble(atts.getValue(VALUE));
				currentEvent.setFreespeedChange(new Change(type, value));
			} else if (FLOW_CAPACITY.equals(name)) {
				ChangeType type = parseType(atts.getValue(TYPE));
				double value = Double.parseDouble(atts.getValue(VALUE));
				currentEvent.setFlowCapacityChange(new Change(type, value));
			} else if (LANES.equals(name)) {
				ChangeType type = parseType(atts.getValue(TYPE));
				double value = Double.parseDouble(atts.getValue(VALUE));
				currentEvent.setLanesChange(new Change(type, value));
			}

		}

		/**
		 * The file value "scaleFactor" maps to FACTOR. Any other value, including a missing type
		 * attribute, gives ABSOLUTE.
		 */
		private ChangeType parseType(String value) {
			if (ABSOLUTE.equals(value)) {
				return ChangeType.ABSOLUTE;
			} else if (SCALE_FACTOR.equals(value)) {
				return ChangeType.FACTOR;
			} else if (OFFSET.equals(value)) {
				return ChangeType.OFFSET;
			}
			return ChangeType.ABSOLUTE;
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if (NETWORK_CHANGE_EVENT.equals(name)) {
				// The event is handed on only at its closing tag, so all its links and changes are
				// already set.
				consumer.accept(currentEvent);
				currentEvent = null;
			}
		}

	}

}
