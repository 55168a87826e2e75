/*
 * Streams an events file through one distributor into the four vehicle trackers and two lambda
 * handlers, which query the trackers while the events arrive. The test then checks the trackers'
 * lookups by time after the stream ends. At each arrival the lambdas record the schedule route
 * stop the trackers point to, and at each arrival and departure the current stop facility. A
 * second test checks which entry TimeObjects.lowerEntry picks when several entries share one time.
 */
package com.welrania.mistam.pt.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VehicleTrackersTest {

	private static Id id(String s) {
		return IdCache.get(s);
	}

	private static String resource(String name) throws Exception {
		// The leading slash makes the resource path absolute, so the files come from the pt
		// package and not from this test's package.
		return Path.of(VehicleTrackersTest.class.getResource("/com/welrania/mistam/pt/" + name).toURI()).toString();
	}

	/**
	 * bus1 runs d1 on R1 (sA, sB), then d2 on R2 (sB, sA, sB) under another driver. At each arrival
	 * the trackers name the route stop of the schedule the vehicle is at.
	 */
	@Test
	void trackersFollowVehiclesOfAScheduleReadFromFile() throws Exception {
		TransitSchedule schedule = new MatsimTransitScheduleReader().readFile(resource("schedule.xml"));
		VehicleAssignmentTracker assignments = new VehicleAssignmentTracker();
		VehicleCurrentAssignmentTracker current = new VehicleCurrentAssignmentTracker();
		VehicleAtStopTracker atStop = new VehicleAtStopTracker();
		VehicleAtCurrentStopTracker atCurrentStop = new VehicleAtCurrentStopTracker();
		List<TransitRouteStop> visited = new ArrayList<>();
		List<Id> currentStops = new ArrayList<>();
		EventsDistributorImpl events = new EventsDistributorImpl();
		events.addEventHandler(assignments);
		events.addEventHandler(current);
		events.addEventHandler(atStop);
		events.addEventHandler(atCurrentStop);
		// A lambda needs a functional interface as its target type, and the cast supplies it by
		// choosing which handler interface the lambda implements.
		events.addEventHandler((VehicleArrivesAtFacilityEventHandler) (VehicleArrivesAtFacilityEvent e) -> {
			VehicleCurrentAssignmentTracker.VehicleData d = current.getVehicleAssigment(e.getVehicleId());
			TransitRoute route = schedule.getTransitLine(d.getLineId()).getRoute(d.getRouteId());
			VehicleAtStopTracker.StopInfo info = atStop.getLastStop(e.getTime(), e.getVehicleId());
			// Route stops are matched by route stop id rather than by facility. R2 visits sB
			// twice, and each visit has to map to its own route stop.
			route.getStops().stream().filter(s -> s.getRouteStopId().equals(info.routeStopId)).forEach(visited::add);
			currentStops.add(atCurrentStop.getCurrentStopFacilityIdForVehicle(e.getVehicleId()));
		});
		events.addEventHandler((VehicleDepartsAtFacilityEventHandler) (VehicleDepartsAtFacilityEvent e) -> currentStops
				.add(atCurrentStop.getCurrentStopFacilityIdForVehicle(e.getVehicleId())));
		new MatsimEventsReader().streamEventsFromFile(resource("events.xml"), events);

		TransitRoute r1 = schedule.getTransitLine(id("L1")).getRoute(id("R1"));
		TransitRoute r2 = schedule.getTransitLine(id("L1")).getRoute(id("R2"));
		List<TransitRouteStop> expected = new ArrayList<>(r1.getStops());
		expected.addAll(r2.getStops());
		assertEquals(expected, visited);
		// The current stop is the facility between arrival and departure and null after departure.
		// The five arrivals add stop ids and the four departures add nulls, nine entries in all.
		assertEquals(Arrays.asList(id("sA"), null, id("sB"), null, id("sB"), null, id("sA"), null, id("sB")), currentStops);

		Id bus = id("bus1");
		// No assignment exists before the first one starts at 61150. The first one ends at 62000
		// and still covers 61999, while 62000 already gives d2, so each assignment covers the time
		// from its start up to but not including its end.
		assertNull(assignments.getVehicleAssigment(bus, 61149));
		VehicleAssignmentTracker.VehicleData first = assignments.getVehicleAssigment(bus, 61999);
		assertEquals(List.of(id("drv1"), id("L1"), id("R1"), id("d1")), List.of(first.getDriverId(), first.getLineId(), first.getRouteId(), first.getDepartureId()));
		assertEquals(61150.0, first.getStartTime());
		assertEquals(62000.0, first.getEndTime());
		assertEquals(id("d2"), assignments.getVehicleAssigment(bus, 62000).getDepartureId());
		// The last assignment has no end in the events, so its end time is NaN.
		assertEquals(Double.NaN, assignments.getVehicleAssigment(bus, 70000).getEndTime());
		// A driver lookup after drv1's assignment has ended still returns that assignment. drv2
		// has none at 61999, before its assignment starts at 62000.
		assertEquals(first, assignments.getDriverAssigment(id("drv1"), 70000));
		assertNull(assignments.getDriverAssigment(id("drv2"), 61999));
		assertEquals(first, assignments.getDepartureData(id("L1"), id("R1"), id("d1"), bus));
		assertNull(assignments.getDepartureData(id("L1"), id("R1"), id("d2"), bus));
		// The current tracker holds only the latest assignment, so after the stream it names drv2.
		assertEquals(id("drv2"), current.getVehicleAssigment(bus).getDriverId());

		// At a stop between arrival and departure, driving in between; the last stop stays known.
		assertEquals(id("sA"), atStop.getStopFacilityId(61250 - 1, bus));
		// At 61250 the bus has left sA, so it is at no facility. getLastStop still returns sA's
		// route stop at 61499. Before the first arrival, both lookups are null.
		assertNull(atStop.getStopFacilityId(61250, bus));
		assertEquals("sA^1", atStop.getLastStop(61499, bus).routeStopId.toString());
		assertNull(atStop.getLastStop(61199, bus));
		assertNull(atStop.getStopFacilityId(61199, bus));
		assertEquals(id("sB"), atCurrentStop.getCurrentStopFacilityIdForVehicle(bus));
		// A vehicle that never appears in the events has no current stop.
		assertNull(atCurrentStop.getCurrentStopFacilityIdForVehicle(id("car1")));
	}

	@Test
	void lowerEntryIsBeforeAllEntriesOfTheTime() {
		// Three entries share time 20, and lowerEntry(20) returns the entry strictly before all of
		// them, which is at time 10, not another entry at 20.
		TimeObjects<String> times = new TimeObjects<>();
		for (String element : new String[] { "10", "20", "20", "20", "30" })
			times.put(Double.parseDouble(element), element);
		assertEquals(10, times.lowerEntry(20).time);
	}
}
