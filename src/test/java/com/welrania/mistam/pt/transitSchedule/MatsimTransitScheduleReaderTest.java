/*
 * Round-trips a schedule through both schedule writers and the reader, comparing a text dump of
 * the built schedule with a dump of what was read. The dump sorts stops by id and attributes by
 * key, but keeps the order of lines, routes, route stops and departures. Its full mode adds the
 * parts only one writer writes. A second test reads hand-written XML in which optional parts are
 * left out or set to edge values.
 */
package com.welrania.mistam.pt.transitSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.pt.io.TransitScheduleWriterV2;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatsimTransitScheduleReaderTest {

	@TempDir
	Path dir;

	private static Id id(String s) {
		return IdCache.get(s);
	}

	/** A schedule with everything the writers write: one stop served twice, a single-link route, offsets with a fraction. */
	private static TransitSchedule buildSchedule() {
		TransitSchedule s = new TransitScheduleImpl();
		s.getAttributes().putAttribute("name", "test");
		s.getAttributes().putAttribute("year", 2030);
		// Stop A fills every optional field: z of 5, a link, an area and a name with & and < >
		// that has to come back unchanged through the XML.
		TransitStopFacility a = new TransitStopFacilityImpl(id("A"), new CoordImpl(0, 0, 5), false, id("l1"), "A & <B>", id("area"));
		a.getAttributes().putAttribute("visum:stop.no", "17");
		TransitStopFacility b = new TransitStopFacilityImpl(id("B"), new CoordImpl(1000.5, -20), true, null, null, null);
		s.addStopFacility(a);
		s.addStopFacility(b);
		// 120.5 is compared as is in full mode, so the transfer time keeps its fraction through
		// that writer and the reader, unlike the offsets.
		s.addMinimalTransferTime(new MinimalTransferTimeImpl(id("A"), id("B"), 120.5));
		TransitLine line = new TransitLineImpl(id("L1"), "Line one");
		line.getAttributes().putAttribute("operator", "X");
		List<TransitRouteStop> stops = new ArrayList<>();
		stops.add(new TransitRouteStopImpl(a, Double.NaN, 0, 1));
		// B has both offsets, the departure one fractional, and awaits departure; the third stop
		// visits A again with 2 as last argument, giving it the route stop id A^2.
		TransitRouteStopImpl atB = new TransitRouteStopImpl(b, 90, 120.5, 1);
		atB.setAwaitDepartureTime(true);
		stops.add(atB);
		stops.add(new TransitRouteStopImpl(a, 300, Double.NaN, 2));
		// R1's network route starts and ends on l1 with l2 and l3 between; R2 below has no links
		// between.
		TransitRoute r1 = new TransitRouteImpl(id("R1"), new NetworkRouteImpl(id("l1"), List.of(id("l2"), id("l3")), id("l1"), null), stops, "bus", "round");
		r1.getAttributes().putAttribute("length", 1.5);
		// d2 at 28830 is added before d1 at 28800; the dump keeps getDepartures order, so equality
		// also checks that this order survives reading.
		Departure late = new DepartureImpl(id("d2"), 8 * 3600 + 30, id("veh1"));
		late.getAttributes().putAttribute("note", "late");
		r1.addDeparture(late);
		r1.addDeparture(new DepartureImpl(id("d1"), 8 * 3600, null));
		line.addRoute(r1);
		// R2 reuses R1's first two route stop objects and has no description.
		line.addRoute(new TransitRouteImpl(id("R2"), new NetworkRouteImpl(id("l1"), List.of(), id("l1"), null), stops.subList(0, 2), "tram", null));
		s.addTransitLine(line);
		return s;
	}

	@Test
	void readsWhatBothWritersWrite() throws Exception {
		TransitSchedule s = buildSchedule();
		File f1 = dir.resolve("s1.xml.gz").toFile();
		new MatsimTransitScheduleWriter(s).writeFile(f1);
		String f2 = dir.resolve("s2.xml").toString();
		new TransitScheduleWriterV2(s).write(f2);

		String full = dump(s, true);
		// Confirms the built side holds A's z, name and attribute and the A^2 stop with NaN
		// departure before comparing with what was read.
		assertTrue(full.contains("[A, 0.0, 0.0, 5.0, l1, A & <B>, area, false] {visum:stop.no=17 String}"), full);
		assertTrue(full.contains("[A^2, A, 300.0, NaN, false]"), full);
		assertEquals(full, dump(new MatsimTransitScheduleReader().readFile(f1.getPath()), true));
		assertEquals(dump(s, false), dump(new MatsimTransitScheduleReader().readFile(f2), false));
	}

	/**
	 * With full, what MatsimTransitScheduleWriter writes: z, line names and transfer times, offsets
	 * in whole seconds ("HH:MM:SS"). Without, what TransitScheduleWriterV2 writes.
	 */
	private static String dump(TransitSchedule s, boolean full) {
		// Stops go through a TreeMap keyed by id, so their order in the schedule does not matter.
		StringBuilder b = new StringBuilder(dump(s.getAttributes()));
		Map<String, TransitStopFacility> stops = new TreeMap<>();
		s.getStopFacilities().forEach(f -> stops.put(f.getId().toString(), f));
		for (TransitStopFacility f : stops.values())
			b.append("\nstop ").append(Arrays.asList(f.getId(), f.getCoord().getX(), f.getCoord().getY(), full && f.getCoord().hasZ() ? f.getCoord().getZ() : "-",
					f.getLinkId(), f.getName(), f.getStopAreaId(), f.getIsBlockingLane())).append(dump(f.getAttributes()));
		if (full)
			s.getMinimalTransferTimes().forEach(m -> b.append("\ntransfer ").append(List.of(m.getFromStop(), m.getToStop(), m.getTransferTime())));
		for (TransitLine l : s.getTransitLines()) {
			b.append("\nline ").append(l.getId()).append(' ').append(full ? l.getName() : "").append(dump(l.getAttributes()));
			for (TransitRoute r : l.getRoutes()) {
				NetworkRoute n = r.getRoute();
				b.append("\n route ").append(Arrays.asList(r.getId(), r.getTransportMode(), r.getDescription(), n.getStartLinkId(), n.getLinkIds(), n.getEndLinkId()))
						.append(dump(r.getAttributes()));
				for (TransitRouteStop rs : r.getStops())
					b.append("\n  ").append(List.of(rs.getRouteStopId(), rs.getStopFacility().getId(), full ? Math.floor(rs.getArrivalOffset()) : rs.getArrivalOffset(),
							full ? Math.floor(rs.getDepartureOffset()) : rs.getDepartureOffset(), rs.isAwaitDeparture()));
				for (Departure d : r.getDepartures())
					b.append("\n  ").append(Arrays.asList(d.getId(), d.getDepartureTime(), d.getVehicleId())).append(dump(d.getAttributes()));
			}
		}
		return b.toString();
	}

	private static String dump(Attributes attributes) {
		Map<String, String> m = new TreeMap<>();
		// Each value is paired with its class's simple name, so a value read back as another type,
		// such as Long for Integer, fails the comparison.
		AttributesUtils.forEach(attributes, (k, v) -> m.put(k, v + " " + v.getClass().getSimpleName()));
		return " " + m;
	}

	@Test
	void readsOptionalPartsAsAbsent() throws Exception {
		Path f = dir.resolve("s.xml");
		// Stop A has no link, name or area, the route has no link route or description, and its
		// first stop has no offsets.
		Files.writeString(f, """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE transitSchedule SYSTEM "http://www.matsim.org/files/dtd/transitSchedule_v2.dtd">
				<transitSchedule>
					<transitStops>
						<stopFacility id="A" x="1" y="2" isBlocking="false"/>
					</transitStops>
					<transitLine id="L">
						<transitRoute id="R">
							<attributes><attribute name="n" class="java.lang.Long">7</attribute></attributes>
							<transportMode>bus</transportMode>
							<routeProfile>
								<stop refId="A" awaitDeparture="true"/>
								<stop refId="A" arrivalOffset="01:00:30.5" awaitDeparture="false"/>
							</routeProfile>
							<departures><departure id="d" departureTime="25:00:00"/></departures>
						</transitRoute>
					</transitLine>
				</transitSchedule>
				""");
		TransitRoute r = new MatsimTransitScheduleReader().readFile(f.toString()).getTransitLine(id("L")).getRoute(id("R"));
		// Without a route element the network route is null.
		assertNull(r.getRoute());
		assertNull(r.getDescription());
		assertEquals(7L, r.getAttributes().getAttribute("n"));
		TransitRouteStop first = r.getStops().get(0), second = r.getStops().get(1);
		assertTrue(Double.isNaN(first.getArrivalOffset()) && Double.isNaN(first.getDepartureOffset()));
		assertTrue(first.isAwaitDeparture());
		// The second visit of A in the profile gets ^2 appended to its route stop id.
		assertEquals("A^2", second.getRouteStopId().toString());
		// 01:00:30.5 is 3600 + 30 + 0.5 = 3630.5 s, so the reader keeps the fraction.
		assertEquals(3630.5, second.getArrivalOffset());
		// 25:00:00 gives 90000 s: hours past 24 are not wrapped.
		assertEquals(90000.0, r.getDepartures().get(0).getDepartureTime());
		assertNull(r.getDepartures().get(0).getVehicleId());
	}
}
