/*
 * Reads a transit schedule XML file into a new TransitSchedule. readFile hands the file to
 * TransitScheduleXmlReader, which creates a TransitScheduleXmlV2Reader once it sees the v2 doctype
 * and forwards every start and end tag to it. The v2 handler builds stops, minimal transfer times,
 * lines, routes, route stops, network routes and departures as their tags arrive. Per-route state
 * lives in fields that the transitRoute start tag resets. A route object is built only at the
 * routeProfile end tag, so its stops must come before that tag and its network route and
 * departures after it.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.attributes.Converter;
import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatsimTransitScheduleReader {

	private static final Logger log = LogManager.getLogger(MatsimTransitScheduleReader.class);

	/**
	 * Passes tags to the v2 handler, chosen from the doctype. As in the network reader, an unknown
	 * doctype leaves the delegate null.
	 */
	private static class TransitScheduleXmlReader extends FastAbstractXmlParser {

		private XmlTagHandler delegate = null;
		private final TransitSchedule schedule;

		public TransitScheduleXmlReader(TransitSchedule schedule) { this.schedule = schedule; }

		public void startTag(String name, org.xml.sax.Attributes atts, Stack<String> context) {
			delegate.startTag(name, atts, context);
		}

		public void endTag(String name, String content, Stack<String> context) {
			delegate.endTag(name, content, context);
		}

		@Override
		protected void setDoctype(String doctype) {
			super.setDoctype(doctype);
			// The null check keeps the first handler once it exists, so a later doctype
			// declaration cannot replace the handler and the state it has built up.
			if (delegate == null && "transitSchedule_v2.dtd".equals(doctype)) {
				delegate = new TransitScheduleXmlV2Reader(schedule);
			}
		}

	}

	/**
	 * Reads both the "HH:MM:SS" offsets of MatsimTransitScheduleWriter and the plain seconds of
	 * TransitScheduleWriterV2. Every owner of an attributes element opens before it, so the owner's
	 * start tag sets where the following attribute elements go.
	 */
	private static class TransitScheduleXmlV2Reader implements XmlTagHandler {

		private final TransitSchedule schedule;
		private final Converter attrConverter = new Converter();
		/**
		 * Shared by every owner of attributes: the schedule, stop, line, route and departure start
		 * tags each repoint it, so an attribute lands on the owner opened most recently.
		 */
		private Attributes currentAttributes = null;
		private String currentAttributeName = null;
		/**
		 * Non-null only between an attribute start tag and its end tag; the end tag reads it to
		 * tell whether a value should be stored.
		 */
		private String currentAttributeClass = null;

		private TransitLine currentLine = null;
		private TransitRoute currentRoute = null;
		private Id currentRouteId = null;
		/** A route's attributes come before its mode and stops; they are kept here until it is built. */
		private Attributes currentRouteAttributes = null;
		private String currentDescription = null;
		private String currentMode = null;
		/**
		 * Reused for every route and cleared at each transitRoute start tag.
		 */
		private final List<TransitRouteStop> currentStops = new ArrayList<>();
		/** Occurrence of each facility within the current route, counted from 1. */
		private final Map<Id, Integer> stopOccurrences = new HashMap<>();
		private final List<Id> currentLinks = new ArrayList<>();

		TransitScheduleXmlV2Reader(TransitSchedule schedule) { this.schedule = schedule; }

		@Override
		public void startTag(String name, org.xml.sax.Attributes atts, Stack<String> context) {
			switch (name) {
			case "transitSchedule":
				currentAttributes = schedule.getAttributes();
				break;
			case "stopFacility":
				startStopFacility(atts);
				break;
			case "relation":
				// Each relation element adds one minimal transfer time between two stop ids; the
				// ids are not looked up among the stops that have been read.
				schedule.addMinimalTransferTime(new MinimalTransferTimeImpl(IdCache.get(atts.getValue("fromStop")),
						IdCache.get(atts.getValue("toStop")), Double.parseDouble(atts.getValue("transferTime"))));
				break;
			case "transitLine":
				// The line is added to the schedule at once, and each of its routes is attached
				// later at that route's routeProfile end tag.
				currentLine = new TransitLineImpl(IdCache.get(atts.getValue("id")), atts.getValue("name"));
				schedule.addTransitLine(currentLine);
				currentAttributes = currentLine.getAttributes();
				break;
			case "transitRoute":
				currentRouteId = IdCache.get(atts.getValue("id"));
				currentRouteAttributes = new Attributes();
				currentAttributes = currentRouteAttributes;
				// Clears what the previous route left behind, so description and mode stay null
				// when this route lacks them, and stop occurrences start again from 1.
				currentDescription = null;
				currentMode = null;
				currentStops.clear();
				stopOccurrences.clear();
				break;
			case "stop":
				startRouteStop(atts);
				break;
			case "route":
				currentLinks.clear();
				break;
			case "link":
				// Link ids are collected in file order until the route end tag turns them into a
				// network route.
				currentLinks.add(IdCache.get(atts.getValue("refId")));
				break;
			case "departure":
				String vehicleId = atts.getValue("vehicleRefId");
				Departure departure = new DepartureImpl(IdCache.get(atts.getValue("id")),
						Time.parseTime(atts.getValue("departureTime")), vehicleId == null ? null : IdCache.get(vehicleId));
				// Adds the departure to whichever route the most recent routeProfile built, so
				// this route's routeProfile must come before its departures.
				currentRoute.addDeparture(departure);
				currentAttributes = departure.getAttributes();
				break;
			case "attribute":
				currentAttributeClass = atts.getValue("class");
				currentAttributeName = atts.getValue("name");
				break;
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			switch (name) {
			case "description":
				currentDescription = content;
				break;
			case "transportMode":
				currentMode = StringCache.get(content);
				break;
			case "routeProfile":
				// Mode, description and stops are all known now, so the route can be built.
				currentRoute = new TransitRouteImpl(currentRouteId, null, currentStops, currentMode, currentDescription);
				// Copies only the attributes read so far, so route attributes have to come before
				// routeProfile.
				AttributesUtils.forEach(currentRouteAttributes, currentRoute.getAttributes()::putAttribute);
				currentLine.addRoute(currentRoute);
				break;
			case "route":
				// First link is the start, last the end, the rest lie between; a single link is both.
				int n = currentLinks.size();
				currentRoute.setRoute(new NetworkRouteImpl(currentLinks.get(0),
						n < 2 ? new ArrayList<Id>(0) : currentLinks.subList(1, n - 1), currentLinks.get(n - 1), null));
				break;
			case "attribute":
				// An attribute element without a class is dropped instead of being converted.
				if (currentAttributeClass != null) {
					currentAttributes.putAttribute(currentAttributeName, attrConverter.convert(currentAttributeClass, content));
					currentAttributeClass = null;
					currentAttributeName = null;
				}
				break;
			}
		}

		private void startStopFacility(org.xml.sax.Attributes atts) {
			double x = Double.parseDouble(atts.getValue("x"));
			double y = Double.parseDouble(atts.getValue("y"));
			// z is optional; without it the stop gets a two-dimensional coordinate.
			String z = atts.getValue("z");
			String linkId = atts.getValue("linkRefId");
			String stopAreaId = atts.getValue("stopAreaId");
			// A missing isBlocking parses as false, and a missing linkRefId or stopAreaId becomes
			// null.
			TransitStopFacility stop = new TransitStopFacilityImpl(IdCache.get(atts.getValue("id")),
					z == null ? new CoordImpl(x, y) : new CoordImpl(x, y, Double.parseDouble(z)),
					Boolean.parseBoolean(atts.getValue("isBlocking")), linkId == null ? null : IdCache.get(linkId),
					atts.getValue("name"), stopAreaId == null ? null : IdCache.get(stopAreaId));
			schedule.addStopFacility(stop);
			// Attribute elements that follow a stopFacility go to this stop.
			currentAttributes = stop.getAttributes();
		}

		private void startRouteStop(org.xml.sax.Attributes atts) {
			// The facility must have been read earlier in the file; otherwise facility is null and
			// getId throws.
			TransitStopFacility facility = schedule.getStopFacility(IdCache.get(atts.getValue("refId")));
			TransitRouteStopImpl stop = new TransitRouteStopImpl(facility, parseOffset(atts.getValue("arrivalOffset")),
					parseOffset(atts.getValue("departureOffset")), stopOccurrences.merge(facility.getId(), 1, Integer::sum));
			// A missing awaitDeparture counts as false.
			stop.setAwaitDepartureTime(Boolean.parseBoolean(atts.getValue("awaitDeparture")));
			currentStops.add(stop);
		}

		private static double parseOffset(String offset) {
			// A missing offset becomes the undefined time instead of zero, so it cannot be taken
			// for a real offset at midnight.
			return offset == null ? Time.getUndefinedTime() : Time.parseTime(offset);
		}

	}

	/**
	 * Every call builds a new schedule and a new handler, so no state carries over from one file
	 * to the next.
	 */
	public final TransitSchedule readFile(String filename) throws UncheckedIOException {
		TransitSchedule schedule = new TransitScheduleImpl();
		log.info("Start reading transit schedule");
		new TransitScheduleXmlReader(schedule).parse(filename);
		log.info("Stop reading transit schedule");
		return schedule;
	}

}
