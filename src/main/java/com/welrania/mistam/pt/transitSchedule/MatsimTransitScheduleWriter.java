/*
 * Serializes a TransitSchedule to UTF-8 transit-schedule XML. writeStream and writeFile both reach
 * write. write installs the target in the inherited writer field and then walks the schedule
 * top-down: schedule attributes, stops, minimal transfer times, then lines with their routes,
 * where each route gives its stops, network route and departures. Optional values that are null or
 * undefined are left out rather than written empty, and IOExceptions are rethrown as
 * UncheckedIOException.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.attributes.Converter;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MatsimTransitScheduleWriter extends AbstractXmlWriter {

	private final TransitSchedule schedule;
	
	private final Converter converter = new Converter();

	public MatsimTransitScheduleWriter(TransitSchedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * write ends with a flush and nothing here closes the stream, so closing it is left to the
	 * caller.
	 */
	public void writeStream(OutputStream stream) {
		write(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)));
	}

	/**
	 * try-with-resources closes the file after write returns or throws.
	 */
	public void writeFile(File file) {
		try (BufferedWriter writer = IOUtils.getBufferedWriter(file, StandardCharsets.UTF_8)) {
			write(writer);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(BufferedWriter writer) {
		try {
			// This must come before every write* call below, because they all output through this
			// inherited field.
			this.writer = writer;
			writeXmlHead();
			writeDoctype("transitSchedule", "https://www.matsim.org/files/dtd/transitSchedule_v2.dtd");
		
			writeStartTag("transitSchedule", null);
			writeAttributes(schedule.getAttributes());
			writeTransitStops();
			writeMinimalTransferTimes();
			writeTransitLines();
			writeEndTag("transitSchedule");

			// Without this flush, output could stay in the BufferedWriter, since writeStream never
			// closes it.
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * An empty bag writes nothing, not even an empty attributes element.
	 */
	private void writeAttributes(Attributes attributes) throws IOException {
		if (!attributes.isEmpty()) {
			writeStartTag("attributes", null);
			AttributesUtils.forEachIO(attributes, this::writeAttribute);
			writeEndTag("attributes");
		}
	}
	
	/**
	 * The Converter supplies both the class name and the serialized text of the value.
	 */
	private void writeAttribute(String name, Object value) throws IOException {
		String attributeClass = converter.className(value);
		String serializedValue = converter.serialize(value);
		writeStartTag("attribute", new XmlAttributes().add("name", name).add("class", attributeClass));
		writeContent(serializedValue, false);
		writeEndTag("attribute");
	}

	private void writeTransitStops() throws IOException {
		writeStartTag("transitStops", null);
		// The order follows getStopFacilities; for TransitScheduleImpl that is HashMap order, not
		// insertion order.
		for (TransitStopFacility stop : schedule.getStopFacilities()) {
			Attributes attributes = stop.getAttributes();
			XmlAttributes xmlAttributes = new XmlAttributes();
			xmlAttributes.add("id", stop.getId().toString());
			xmlAttributes.add("x", stop.getCoord().getX());
			xmlAttributes.add("y", stop.getCoord().getY());
			// x and y are always written; z, link, name and stop area are written only when
			// present.
			if (stop.getCoord().hasZ())
				xmlAttributes.add("z", stop.getCoord().getZ());
			if (stop.getLinkId() != null)
				xmlAttributes.add("linkRefId", stop.getLinkId().toString());
			if (stop.getName() != null)
				xmlAttributes.add("name", stop.getName());
			if (stop.getStopAreaId() != null)
				xmlAttributes.add("stopAreaId", stop.getStopAreaId().toString());
			xmlAttributes.add("isBlocking", stop.getIsBlockingLane());
			// A stop without attributes is one start tag with true and no end tag; otherwise the
			// attributes element is nested and the stop is closed explicitly.
			if (attributes.isEmpty()) {
				writeStartTag("stopFacility", xmlAttributes, true);
			} else {
				writeStartTag("stopFacility", xmlAttributes);
				writeAttributes(attributes);
				writeEndTag("stopFacility");
			}
		}
		writeEndTag("transitStops");
	}

	/**
	 * The wrapper is written even when there are no transfer times, and transferTime goes out as
	 * the raw double rather than through Time.writeTime.
	 */
	private void writeMinimalTransferTimes() throws IOException {
		writeStartTag("minimalTransferTimes", null);
		for (MinimalTransferTime transfer : schedule.getMinimalTransferTimes()) {
			XmlAttributes xmlAttributes = new XmlAttributes();
			xmlAttributes.add("fromStop", transfer.getFromStop().toString());
			xmlAttributes.add("toStop", transfer.getToStop().toString());
			xmlAttributes.add("transferTime", transfer.getTransferTime());
			writeStartTag("relation", xmlAttributes, true);
		}
		writeEndTag("minimalTransferTimes");
	}

	/**
	 * Lines have no wrapper element; each transitLine sits directly under the root.
	 */
	private void writeTransitLines() throws IOException {
		for (TransitLine line : schedule.getTransitLines()) {
			writeTransitLine(line);
		}
	}

	/**
	 * Attributes come before routes, and the name is omitted when null.
	 */
	private void writeTransitLine(TransitLine line) throws IOException {
		XmlAttributes xmlAttributes = new XmlAttributes();
		xmlAttributes.add("id", line.getId().toString());
		if (line.getName() != null)
			xmlAttributes.add("name", line.getName());
		writeStartTag("transitLine", xmlAttributes);
		writeAttributes(line.getAttributes());
		for (TransitRoute route : line.getRoutes()) {
			writeTransitRoute(route);
		}
		writeEndTag("transitLine");
	}

	/**
	 * The children appear in this order: attributes, description, transportMode, routeProfile,
	 * route, departures.
	 */
	private void writeTransitRoute(TransitRoute route) throws IOException {
		XmlAttributes xmlAttributes = new XmlAttributes();
		xmlAttributes.add("id", route.getId().toString());
		writeStartTag("transitRoute", xmlAttributes);
		writeAttributes(route.getAttributes());
		if (route.getDescription() != null) { // optional
			writeStartTag("description", null);
			writeContent(route.getDescription(), false);
			writeEndTag("description");
		}
		if (route.getTransportMode() != null) { // optional
			writeStartTag("transportMode", null);
			writeContent(route.getTransportMode(), false);
			writeEndTag("transportMode");
		}
		writeTransitRouteStops(route.getStops());
		writeTransitRouteNetworkRoute(route.getRoute());
		writeTransitRouteDepartures(route.getDepartures());

		writeEndTag("transitRoute");
	}

	private void writeTransitRouteStops(List<TransitRouteStop> stops) throws IOException {
		writeStartTag("routeProfile", null);
		for (TransitRouteStop stop : stops) {

			XmlAttributes xmlAttributes = new XmlAttributes();
			xmlAttributes.add("refId", stop.getStopFacility().getId().toString());
			// stop.getDepartureOffset() and stop.getArrivalOffset() return
			// Double.NaN if they are undefined
			if (Double.isFinite(stop.getDepartureOffset()))
				xmlAttributes.add("departureOffset", Time.writeTime(stop.getDepartureOffset()));
			// isFinite also rejects infinities, so for example an arrival of NaN with a departure
			// of 0 writes only departureOffset.
			if (Double.isFinite(stop.getArrivalOffset()))
				xmlAttributes.add("arrivalOffset", Time.writeTime(stop.getArrivalOffset()));
			// awaitDeparture is always written, including when it is false.
			xmlAttributes.add("awaitDeparture", stop.isAwaitDeparture());
			writeStartTag("stop", xmlAttributes, true);
		}
		writeEndTag("routeProfile");
	}

	private void writeTransitRouteNetworkRoute(NetworkRoute route) throws IOException {
		// When there is no network route, no route element is written.
		if (route == null)
			return;
		writeStartTag("route", null);
		// The links form one flat sequence: start A, links [B, C], end D gives links A, B, C, D,
		// and start and end appear even when they are the same link.
		writeStartTag("link", new XmlAttributes().add("refId", route.getStartLinkId().toString()), true);
		for (Id linkId : route.getLinkIds()) {
			writeStartTag("link", new XmlAttributes().add("refId", linkId.toString()), true);
		}
		writeStartTag("link", new XmlAttributes().add("refId", route.getEndLinkId().toString()), true);
		writeEndTag("route");
	}

	private void writeTransitRouteDepartures(List<Departure> departures) throws IOException {
		writeStartTag("departures", null);
		// For TransitRouteImpl this order is by departure time.
		for (Departure departure : departures) {
			XmlAttributes xmlAttributes = new XmlAttributes();
			xmlAttributes.add("id", departure.getId().toString());
			xmlAttributes.add("departureTime", Time.writeTime(departure.getDepartureTime()));
			if (departure.getVehicleId() != null) { // vehicleId of departure is optional
				xmlAttributes.add("vehicleRefId", departure.getVehicleId().toString());
			}
			// Departures follow the same rule as stops: one start tag when the attributes are
			// empty, nested attributes otherwise.
			if (departure.getAttributes().isEmpty()) {
				writeStartTag("departure", xmlAttributes, true);
			} else {
				writeStartTag("departure", xmlAttributes);
				writeAttributes(departure.getAttributes());
				writeEndTag("departure");
			}
		}
		writeEndTag("departures");
	}
}
