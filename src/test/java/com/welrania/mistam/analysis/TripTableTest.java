/*
 * Builds a straight four-node network with 1000 m links in both directions, a single-person
 * population with coordinates and a transit schedule from a resource. It streams a resource events
 * file through a TripTable registered on an EventsDistributorImpl, then reads back the gzipped CSV
 * the table writes and compares it row by row.
 */
package com.welrania.mistam.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.network.MatsimNetworkReader;
import com.welrania.mistam.network.Network;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TripTableTest {

	@TempDir
	Path dir;

	/**
	 * p1 goes walk - car - walk to work (the car enters l2 and l3, 2000 m) and walk - pt - walk home
	 * (bus1 from sA to sB enters l2r and l1r); the drivers of bus1 are no trips.
	 */
	@Test
	void writesOneRowPerTripWithDistancesAndStops() throws Exception {
		Path net = dir.resolve("network.xml");
		StringBuilder links = new StringBuilder();
		// Each entry is "id from to"; the r links run back from n4 to n1, which the return bus
		// trip uses.
		for (String l : new String[] { "l1 n1 n2", "l2 n2 n3", "l3 n3 n4", "l3r n4 n3", "l2r n3 n2", "l1r n2 n1" }) {
			String[] p = l.split(" ");
			links.append("<link id=\"" + p[0] + "\" from=\"" + p[1] + "\" to=\"" + p[2]
					+ "\" length=\"1000\" capacity=\"1000\" freespeed=\"10\" permlanes=\"1\" modes=\"car,bus\"/>\n");
		}
		Files.writeString(net, """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/network_v2.dtd">
				<network><nodes>
					<node id="n1" x="0" y="0"/><node id="n2" x="1000" y="0"/>
					<node id="n3" x="2000" y="0"/><node id="n4" x="3000" y="0"/>
				</nodes><links>
				""" + links + "</links></network>\n");
		Network network = new MatsimNetworkReader().readFile(net.toString());
		// Seven coordinates for p1; the expected rows take the activity ends from these, home at
		// (0,0) and work at (3000,0).
		Map<Id, Coord[]> population = Map.of(IdCache.get("p1"), new Coord[] { new CoordImpl(0, 0), new CoordImpl(10, 0),
				new CoordImpl(2990, 0), new CoordImpl(3000, 0), new CoordImpl(2900, 0), new CoordImpl(100, 0), new CoordImpl(0, 0) });
		String schedule = Path.of(getClass().getResource("/com/welrania/mistam/pt/schedule.xml").toURI()).toString();
		TripTable tripTable = new TripTable(network, population, new MatsimTransitScheduleReader().readFile(schedule));
		EventsDistributorImpl events = new EventsDistributorImpl();
		events.addEventHandler(tripTable);
		String eventsFile = Path.of(getClass().getResource("/com/welrania/mistam/pt/events.xml").toURI()).toString();
		new MatsimEventsReader().streamEventsFromFile(eventsFile, events);

		// The table is read back through GZIPInputStream below, so the written file must be gzip
		// data.
		File csv = dir.resolve("triptable.csv.gz").toFile();
		tripTable.writeToCsvFile(csv);
		List<String> rows;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(csv.toPath()))))) {
			rows = r.lines().collect(Collectors.toList());
		}
		// Worked numbers: BEELINE_DISTANCE 3000.0 is the straight line from (0,0) to (3000,0).
		// VEH_DISTANCE 2000.0 is two entered links of 1000 m each, l2 and l3 by car, l2r and l1r
		// by bus. 17:00:00 to 17:06:40 gives 400 s, shown as 00:06:40. The car row has empty stop
		// columns and PT_TRANSFERS -1; the single bus leg gives 0.
		assertEquals(List.of(
				"PID,TIP,FROM_ACT,FROM_X,FROM_Y,TO_ACT,TO_X,TO_Y,DEP_TIME,ARR_TIME,TRAVEL_TIME,MODE,ALL_MODES,BEELINE_DISTANCE,VEH_DISTANCE,"
						+ "PT_BOARD_STOPID,PT_BOARD_STOPNAME,PT_BOARD_X,PT_BOARD_Y,PT_ALIGHT_STOPID,PT_ALIGHT_STOPNAME,PT_ALIGHT_X,PT_ALIGHT_Y,PT_TRANSFERS",
				"p1,0,home,0.0,0.0,work,3000.0,0.0,08:00:00,08:05:00,00:05:00,car,walk - car - walk,3000.0,2000.0,,,,,,,,,-1",
				"p1,1,work,3000.0,0.0,home,0.0,0.0,17:00:00,17:06:40,00:06:40,pt,walk - pt - walk,3000.0,2000.0,"
						+ "sA,Stop A,2900.0,0.0,sB,Stop B,100.0,0.0,0"),
				rows);
	}
}
