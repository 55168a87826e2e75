/*
 * Writes a TransitSchedule as XML under the transitSchedule v2 doctype. Stop facilities go first
 * inside transitStops. Then each line follows with its routes, and each route holds a description,
 * transport mode, stop profile, optional network route and departures. Each public write method
 * puts a new BufferedWriter in the inherited writer field and delegates to the private write();
 * try-with-resources closes it even when writing fails. writeAttributes is shared by the schedule,
 * facilities, lines, routes and departures, and emits nothing for an empty set.
 */
package com.welrania.mistam.pt.io;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writer for transit schedules.
 * 
 * @see TransitSchedule
 *
 */

public class TransitScheduleWriterV2 extends AbstractXmlWriter {

	/**
	 * Stored by reference and read only when write is called, so changes made to the schedule
	 * before then are included.
	 */
	private TransitSchedule schedule;

	/**
	 * @param schedule
	 *            The schedule to be written.
	 */
	public TransitScheduleWriterV2(TransitSchedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * 
	 * @param filename
	 *            The file to write to.
	 */
	public void write(String filename) throws IOException {
		try (BufferedWriter writer = IOUtils.getBufferedWriter(filename)) {
			// The open writer must be in the inherited field before write() runs; the try block
			// closes it when write() returns or throws.
			this.writer = writer;
			write();
		}
	}

	/**
	 * @see #write(String)
	 * 
	 * @param stream
	 *            The stream to write to; it is closed afterwards.
	 */
	public void write(OutputStream stream) throws IOException {
		// Closing the BufferedWriter also closes the stream.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, IOUtils.CHARSET_UTF8))) {
			this.writer = writer;
			write();
		}
	}

	/**
	 * Elements are emitted in this order: head, doctype, schedule attributes, all stop facilities,
	 * then lines; the single open transitSchedule tag is closed at the end.
	 */
	private void write() throws IOException {
		writeXmlHead();
		writeDoctype("transitSchedule", "https://www.matsim.org/files/dtd/transitSchedule_v2.dtd");
		writeStartTag("transitSchedule", null);
		writeAttributes(schedule.getAttributes());

		// #begin write stop facilities
		writeStartTag("transitStops", null);
		for (TransitStopFacility f : schedule.getStopFacilities()) {
			XmlAttributes xmlAtts = new XmlAttributes();
			xmlAtts.add("id", f.getId().toString());
			xmlAtts.add("x", f.getCoord().getX());
			xmlAtts.add("y", f.getCoord().getY());
			// Link id, name and stop area id are optional and are left out when null; x, y, id and
			// isBlocking are always written.
			if (f.getLinkId() != null) {
				xmlAtts.add("linkRefId", f.getLinkId().toString());
			}
			if (f.getName() != null) {
				xmlAtts.add("name", f.getName());
			}
			if (f.getStopAreaId() != null) {
				xmlAtts.add("stopAreaId", f.getStopAreaId().toString());
			}
			xmlAtts.add("isBlocking", Boolean.toString(f.getIsBlockingLane()));
			// A facility without attributes becomes a self-closing tag; otherwise the tag stays
			// open for the nested attributes block and is closed explicitly.
			if (f.getAttributes().isEmpty())
				writeStartTag("stopFacility", xmlAtts, true);
			else {
				writeStartTag("stopFacility", xmlAtts);
				writeAttributes(f.getAttributes());
				writeEndTag("stopFacility");
			}
		}

		writeEndTag("transitStops");
		// #end write stop facilities

		// #begin write transit routes

		for (TransitLine line : schedule.getTransitLines()) {

			XmlAttributes xmlAtts = new XmlAttributes();
			xmlAtts.add("id", line.getId().toString());
			writeStartTag("transitLine", xmlAtts);
			writeAttributes(line.getAttributes());

			for (TransitRoute route : line.getRoutes()) {
				// XmlAttributes.add returns the instance, which allows building the attribute list
				// inline.
				writeStartTag("transitRoute", new XmlAttributes().add("id", route.getId().toString()));
				writeAttributes(route.getAttributes());

				if (route.getDescription() != null) {
					writeStartTag("description", null);
					writeContent(route.getDescription(), false);
					writeEndTag("description");
				}

				writeStartTag("transportMode", null);
				writeContent(route.getTransportMode(), false);
				writeEndTag("transportMode");

				writeStartTag("routeProfile", null);
				for (TransitRouteStop rStop : route.getStops()) {
					XmlAttributes stopXmlAtts = new XmlAttributes();
					stopXmlAtts.add("refId", rStop.getStopFacility().getId().toString());
					// Undefined arrival or departure offsets are left out entirely instead of
					// being written as a value.
					if (!Time.isUndefinedtime(rStop.getArrivalOffset())) {
						stopXmlAtts.add("arrivalOffset", rStop.getArrivalOffset());

					}
					if (!Time.isUndefinedtime(rStop.getDepartureOffset())) {
						stopXmlAtts.add("departureOffset", rStop.getDepartureOffset());
					}
					stopXmlAtts.add("awaitDeparture", Boolean.toString(rStop.isAwaitDeparture()));
					writeStartTag("stop", stopXmlAtts, true);
				}
				writeEndTag("routeProfile");

				if (route.getRoute() != null) {
					writeStartTag("route", null);
					NetworkRoute netRoute = route.getRoute();

					// start link, then the inner links, then the end link unless the route is a single link
					writeStartTag("link", new XmlAttributes().add("refId", netRoute.getStartLinkId().toString()), true);
					for (Id linkId : netRoute.getLinkIds()) {
						writeStartTag("link", new XmlAttributes().add("refId", linkId.toString()), true);
					}
					// The end link is skipped only when getStartLinkId() and getEndLinkId() return
					// the same object and there are no inner links, e.g. start L1, end L1 gives
					// one link, while start L1, inner L2, end L3 gives L1, L2, L3.
					if (netRoute.getStartLinkId() != netRoute.getEndLinkId() || !netRoute.getLinkIds().isEmpty()) {
						writeStartTag("link", new XmlAttributes().add("refId", netRoute.getEndLinkId().toString()), true);
					}
					writeEndTag("route");
				}

				writeStartTag("departures", null);
				for (Departure d : route.getDepartures()) {
					XmlAttributes depAtts = new XmlAttributes();
					depAtts.add("id", d.getId().toString());
					depAtts.add("departureTime", Time.writeTime(d.getDepartureTime()));
					if (d.getVehicleId() != null) {
						depAtts.add("vehicleRefId", d.getVehicleId().toString());
					}
					// Same pattern as stop facilities: self-closing when the departure carries no
					// attributes, otherwise open, nested attributes, then closed.
					if (d.getAttributes().isEmpty()) {
						writeStartTag("departure", depAtts, true);
					} else {
						writeStartTag("departure", depAtts, false);
						writeAttributes(d.getAttributes());
						writeEndTag("departure");
					}
				}
				writeEndTag("departures");

				writeEndTag("transitRoute");
			}
			writeEndTag("transitLine");
		}

		writeEndTag("transitSchedule");
	}

	/**
	 * Writes the attributes as an attributes block; writes nothing if there are none.
	 */
	private void writeAttributes(Attributes attributes) throws IOException {
		// Returning early avoids writing an empty attributes element.
		if (attributes.isEmpty()) {
			return;
		}
		writeStartTag("attributes", null);
		// Each value is written with its canonical class name and its toString text, e.g. an
		// Integer 5 gives class "java.lang.Integer" and content "5".
		AttributesUtils.forEachIO(attributes, (name, value) -> {
			writeStartTag("attribute",
					new XmlAttributes().add("name", name).add("class", value.getClass().getCanonicalName()));
			writeContent(value.toString(), false);
			writeEndTag("attribute");
		});
		writeEndTag("attributes");
	}
}
