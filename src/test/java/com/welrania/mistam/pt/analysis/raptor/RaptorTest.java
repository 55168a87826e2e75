/*
 * Checks the Raptor router end to end on small schedules, comparing route parts or legs as compact
 * strings. Before each test, the XML text below is written to a temp file and read into a fresh
 * schedule. A router is then built over that schedule with a chosen minimal transfer time. The
 * timings rest on walking at 1.56 s per metre, since 50 m take 78 s and 10 m take 15.6 s. Line A
 * leaves A1 at 28800 and 29400, and line B leaves X at 29000, 29600 and 30200. Tests that change
 * the schedule must do so before building the router.
 */
package com.welrania.mistam.pt.analysis.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.mistam.population.Leg;
import com.welrania.mistam.pt.transitSchedule.DepartureImpl;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStopImpl;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacilityImpl;
import com.welrania.mistam.routes.PtRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RaptorTest {

	/** Line A runs A1 - X - A3 eastwards, line B X - B2 - B3 northwards; they meet at X. */
	private static final String SCHEDULE = """
			<?xml version="1.0" encoding="utf-8"?>
			<!DOCTYPE transitSchedule SYSTEM "transitSchedule_v2.dtd">
			<transitSchedule>
				<transitStops>
					<stopFacility id="A1" x="0" y="0"/>
					<stopFacility id="X" x="1000" y="0"/>
					<stopFacility id="A3" x="2000" y="0"/>
					<stopFacility id="B2" x="1000" y="1000"/>
					<stopFacility id="B3" x="1000" y="2000"/>
				</transitStops>
				<transitLine id="LA">
					<transitRoute id="RA">
						<transportMode>bus</transportMode>
						<routeProfile>
							<stop refId="A1" departureOffset="00:00:00"/>
							<stop refId="X" arrivalOffset="00:02:00" departureOffset="00:02:30"/>
							<stop refId="A3" arrivalOffset="00:05:00"/>
						</routeProfile>
						<departures>
							<departure id="a2" departureTime="08:10:00"/>
							<departure id="a1" departureTime="08:00:00"/>
						</departures>
					</transitRoute>
				</transitLine>
				<transitLine id="LB">
					<transitRoute id="RB">
						<transportMode>bus</transportMode>
						<routeProfile>
							<stop refId="X" departureOffset="00:00:00"/>
							<stop refId="B2" arrivalOffset="00:01:40" departureOffset="00:01:50"/>
							<stop refId="B3" arrivalOffset="00:03:20"/>
						</routeProfile>
						<departures>
							<departure id="b1" departureTime="08:03:20"/>
							<departure id="b2" departureTime="08:13:20"/>
							<departure id="b3" departureTime="08:23:20"/>
						</departures>
					</transitRoute>
				</transitLine>
			</transitSchedule>
			""";

	/**
	 * Access from here to A1 and egress from B3 to the target are each 50 m of beeline; straight
	 * from here to the target is sqrt(1000² + 2000²) = sqrt(5e6) m.
	 */
	private final Coord from = new CoordImpl(0, 50);
	private final Coord to = new CoordImpl(1000, 2050);
	/**
	 * Each test gets its own instance under JUnit's default lifecycle, so the parameter setters
	 * called in some tests do not carry over to others.
	 */
	private final RaptorParameters params = new RaptorParameters();
	private TransitSchedule schedule;

	@BeforeEach
	void readSchedule(@TempDir Path dir) throws IOException {
		// Going through a file runs the reader as well; RA's departures are listed out of time
		// order in the text, yet the 28800 trip is still the one taken first.
		Path file = dir.resolve("schedule.xml");
		Files.writeString(file, SCHEDULE);
		schedule = new MatsimTransitScheduleReader().readFile(file.toString());
	}

	/**
	 * The router data is built from the schedule field as it is at call time, so stops or lines
	 * added later would not be seen.
	 */
	private Raptor raptor(double minimalTransferTime) {
		RaptorStaticConfig config = new RaptorStaticConfig();
		config.minimalTransferTime = minimalTransferTime;
		return new Raptor(new RaptorCore(new RaptorData(schedule, config)));
	}

	private TransitStopFacility stop(String id) {
		return schedule.getStopFacility(Id.create(id));
	}

	/** Each part as "mode from>to line dep-arr dist", "-" for what is not set. */
	private static List<String> parts(RaptorRoute route) {
		// Access parts have no from stop and egress parts no to stop; the third space-separated
		// token, line/route, is what the last test splits on.
		return route.parts.stream().map(p -> p.mode + " " + (p.fromStop == null ? "-" : p.fromStop.getId()) + ">"
				+ (p.toStop == null ? "-" : p.toStop.getId()) + " " + (p.line == null ? "-" : p.line.getId() + "/" + p.route.getId())
				+ " " + p.depTime + "-" + p.arrivalTime + " " + p.distance).collect(Collectors.toList());
	}

	private static List<String> ids(Collection<TransitStopFacility> stops) {
		// Sorting keeps the assertions independent of the order getNearbyStops returns.
		return stops.stream().map(s -> s.getId().toString()).sorted().collect(Collectors.toList());
	}

	@Test
	void twoLinesWithTransferAndLegs() {
		// Leaving at 28700, the 78 s walk reaches A1 at 28778 to wait for the 28800 trip, which
		// reaches X at 28920; the 60 s transfer ends at 28980, in time for line B at 29000, which
		// reaches B3 at 29200.
		RaptorRoute route = raptor(60).calcRoute(from, to, 28700, params);
		assertEquals(List.of(
				"transit_walk ->A1 - 28700.0-28778.0 50.0",
				"pt A1>X LA/RA 28800.0-28920.0 1000.0",
				"transit_walk X>X - 28920.0-28980.0 0.0",
				"pt X>B3 LB/RB 29000.0-29200.0 2000.0",
				"transit_walk B3>- - 29200.0-29278.0 50.0"), parts(route));

		List<String> legs = new ArrayList<>();
		for (Leg leg : Raptor.routeToLegs(route, params)) {
			String s = leg.getMode() + " " + leg.getDuration() + " " + leg.getRoute().getDistance();
			if (leg.getRoute() instanceof PtRoute pt) {
				s += " " + pt.getFromStop() + " " + pt.getLine() + " " + pt.getRoute() + " " + pt.getToStop() + " " + pt.getDuration();
			}
			legs.add(s);
		}
		// Pt legs last only the ride, 120 and 200 s, not the wait before it, and the transfer part
		// becomes a 60 s walk leg of 0 m.
		assertEquals(List.of("transit_walk 78.0 50.0", "pt 120.0 1000.0 A1 LA RA X 120.0", "transit_walk 60.0 0.0",
				"pt 200.0 2000.0 X LB RB B3 200.0", "transit_walk 78.0 50.0"), legs);
	}

	@Test
	void directWalkAfterLastDepartureOrForClosePoints() {
		Raptor raptor = raptor(60);
		// At 31000 line A's last trip, 29400, has left, so the result has no parts and routeToLegs
		// turns it into one beeline walk.
		RaptorRoute late = raptor.calcRoute(from, to, 31000, params);
		assertTrue(late.parts.isEmpty());
		List<Leg> legs = Raptor.routeToLegs(late, params);
		assertEquals(1, legs.size());
		assertEquals("transit_walk", legs.get(0).getMode());
		assertEquals(Math.sqrt(5e6), legs.get(0).getRoute().getDistance(), 1e-9);
		assertEquals(Math.sqrt(5e6) / params.getBeelineWalkSpeed(), legs.get(0).getDuration(), 1e-9);

		// Points 10 m apart get no parts even while transit runs; the walk takes 10 × 1.56 = 15.6
		// s.
		RaptorRoute close = raptor.calcRoute(from, new CoordImpl(10, 50), 28700, params);
		assertTrue(close.parts.isEmpty());
		legs = Raptor.routeToLegs(close, params);
		assertEquals(1, legs.size());
		assertEquals(10, legs.get(0).getRoute().getDistance(), 1e-9);
		assertEquals(15.6, legs.get(0).getDuration(), 1e-9);
	}

	@Test
	void givenStopsNearbyStopsAndExtensionRadius() {
		Raptor raptor = raptor(60);
		// Given stops replace the search around the coordinates: access and egress then take 0 m
		// and 0 s, so leaving at 28800 still catches the first trip at A1.
		assertEquals(List.of(
				"transit_walk ->A1 - 28800.0-28800.0 0.0",
				"pt A1>X LA/RA 28800.0-28920.0 1000.0",
				"transit_walk X>X - 28920.0-28980.0 0.0",
				"pt X>B3 LB/RB 29000.0-29200.0 2000.0",
				"transit_walk B3>- - 29200.0-29200.0 0.0"),
				parts(raptor.calcRoute(from, to, List.of(stop("A1")), List.of(stop("B3")), 28800, params)));
		// one second late at A1: the next trip of line A
		assertEquals(List.of(
				"transit_walk ->A1 - 28801.0-28801.0 0.0",
				"pt A1>X LA/RA 29400.0-29520.0 1000.0",
				"transit_walk X>- - 29520.0-29520.0 0.0"),
				parts(raptor.calcRoute(from, to, List.of(stop("A1")), List.of(stop("X")), 28801, params)));

		// A1, A3 and B2 lie exactly 1000 m from X, so they drop out at 999 and join at 1000: the
		// radius is inclusive; B3 at 2000 m stays out.
		assertEquals(List.of("X"), ids(raptor.getNearbyStops(1000, 0, 999)));
		assertEquals(List.of("A1", "A3", "B2", "X"), ids(raptor.getNearbyStops(1000, 0, 1000)));

		// nothing within the search radius of 1000: A1 at 1500 is found through the extension radius
		List<String> parts = parts(raptor.calcRoute(new CoordImpl(-1500, 0), to, 27000, params));
		// 1500 m at 1.56 s per metre take 2340 s, so A1 is reached at 29340 and the 29400 trip is
		// the first left.
		assertEquals("transit_walk ->A1 - 27000.0-29340.0 1500.0", parts.get(0));
		assertEquals("pt A1>X LA/RA 29400.0-29520.0 1000.0", parts.get(1));
	}

	@Test
	void transferTimeAndPenalty() {
		// arriving at X at 28920 + 100 misses line B at 29000 and takes the one at 29600
		List<String> parts = parts(raptor(100).calcRoute(from, to, 28700, params));
		assertEquals("transit_walk X>X - 28920.0-29020.0 0.0", parts.get(2));
		assertEquals("pt X>B3 LB/RB 29600.0-29800.0 2000.0", parts.get(3));

		// the transit journey costs about 1.9, walking straight about 11.6
		params.setTransferPenalty(9);
		// A penalty of 9 keeps all five transit parts; at 10 walking straight wins and the result
		// has no parts.
		assertEquals(5, raptor(60).calcRoute(from, to, 28700, params).parts.size());
		params.setTransferPenalty(10);
		assertTrue(raptor(60).calcRoute(from, to, 28700, params).parts.isEmpty());
	}

	@Test
	void walkingTransferToNearbyStop() {
		// line C leaves Y, 100 m east of X, at 29150 and reaches B3 before line B does
		schedule.addStopFacility(new TransitStopFacilityImpl(Id.create("Y"), new CoordImpl(1100, 0), false, null, "Y", null));
		addLine("C", "Y", "B3", 30, 29150);

		// 100 m at the walk speed take 156 s, plus the minimal transfer time of 60
		List<String> parts = parts(raptor(60).calcRoute(from, to, 28700, params));
		// 28920 + 156 + 60 = 29136, before C leaves at 29150; C arrives at 29180, 20 s before line
		// B's 29200.
		assertEquals("transit_walk X>Y - 28920.0-29136.0 100.0", parts.get(2));
		assertTrue(parts.get(3).startsWith("pt Y>B3 LC/RC 29150.0-29180.0 "), parts.get(3));
	}

	@Test
	void earlierButDearerArrivalCatchesTheConnection() {
		// A-X direct arrives 08:30, missing the 08:25 at X; A-Y-X arrives 08:20 with one more transfer
		schedule = new TransitScheduleImpl();
		for (String[] s : new String[][] {{"A", "0", "0"}, {"X", "20000", "0"}, {"Y", "5000", "5000"}, {"Z", "40000", "0"}}) {
			schedule.addStopFacility(new TransitStopFacilityImpl(Id.create(s[0]), new CoordImpl(s[1], s[2]), false, null, s[0], null));
		}
		addLine("1", "A", "X", 1800, 28800);
		addLine("2", "A", "Y", 300, 28800);
		addLine("3", "Y", "X", 900, 29100);
		addLine("4", "X", "Z", 600, 30300, 33000);
		params.setSearchRadius(500);
		params.setTransferPenalty(2.5);
		List<String> parts = parts(raptor(0).calcRoute(new CoordImpl(0, -60), new CoordImpl(40000, 60), 28680, params));
		assertEquals(List.of("R2", "R3", "R4"), parts.stream().filter(p -> p.startsWith("pt"))
				.map(p -> p.split(" ")[2].split("/")[1]).collect(Collectors.toList()));
		assertTrue(parts.get(parts.size() - 1).startsWith("transit_walk Z>- - 30900.0-30994.0 "), parts.toString());
	}

	/** Line "L" + name with one route "R" + name from one stop to another. */
	private void addLine(String name, String from, String to, double travelTime, double... departures) {
		// The first stop has no arrival offset and the last no departure offset; the second stop's
		// arrival offset is the travel time.
		TransitRoute route = new TransitRouteImpl(Id.create("R" + name), null, List.of(new TransitRouteStopImpl(stop(from), Double.NaN, 0, 1),
				new TransitRouteStopImpl(stop(to), travelTime, Double.NaN, 1)), "bus", null);
		for (double time : departures) {
			route.addDeparture(new DepartureImpl(Id.create(name + "_" + time), time, null));
		}
		TransitLine line = new TransitLineImpl(Id.create("L" + name), name);
		line.addRoute(route);
		schedule.addTransitLine(line);
	}
}
