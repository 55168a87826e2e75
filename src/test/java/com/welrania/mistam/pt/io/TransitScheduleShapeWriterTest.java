/*
 * Builds a small schedule and a stop attribute file, then runs the shape writer's command-line
 * entry point on them. The resulting point and line shapefiles are read back as strings of their
 * fields and first coordinates. Stops are grouped into haltestellen by the value of a named
 * attribute, here visum:stop.no. Each record carries that value as its id, together with the stop
 * name.
 */
package com.welrania.mistam.pt.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.pt.analysis.passengerdemand.PassengerDemandTest;
import com.welrania.mistam.pt.transitSchedule.DepartureImpl;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleWriter;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStopImpl;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacilityImpl;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransitScheduleShapeWriterTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesServedHaltestellenAndDirectedSegments() throws IOException {
		// s2 and s4 are two platforms of haltestelle 20, so L4 from s2 to s4 draws no segment; s5 is
		// served by a route of one stop only, s6 by none: neither makes a haltestelle
		TransitScheduleImpl schedule = new TransitScheduleImpl();
		// Each row holds id, x, name and stop number; every stop gets y = 0, so all lie on one
		// east-west axis.
		String[][] stops = { { "s1", "0", "Alpha", "10" }, { "s2", "1000", "Beta", "20" }, { "s3", "2000", "Gamma", "30" },
				{ "s4", "1000", "Beta", "20" }, { "s5", "5000", "Solo", "50" }, { "s6", "6000", "None", "60" } };
		StringBuilder attributes = new StringBuilder("<objectAttributes>\n");
		List<TransitStopFacility> f = new ArrayList<>();
		for (String[] s : stops) {
			f.add(new TransitStopFacilityImpl(Id.create(s[0]), new CoordImpl(Double.parseDouble(s[1]), 0), false, null, s[2], null));
			schedule.addStopFacility(f.get(f.size() - 1));
			// One objectAttributes entry per stop supplies the number that groups stops into
			// haltestellen.
			attributes.append("<object id=\"" + s[0] + "\"><attribute name=\"visum:stop.no\" class=\"java.lang.String\">" + s[3]
					+ "</attribute></object>\n");
		}
		// L1 and L2 run the same corridor in opposite directions, giving segments 10-20, 20-30 and
		// 30-20, 20-10.
		addLine(schedule, "L1", f.get(0), f.get(1), f.get(2));
		addLine(schedule, "L2", f.get(2), f.get(3), f.get(0));
		addLine(schedule, "L3", f.get(4));
		addLine(schedule, "L4", f.get(1), f.get(3));
		Path scheduleFile = dir.resolve("schedule.xml.gz");
		new MatsimTransitScheduleWriter(schedule).writeFile(scheduleFile.toFile());
		// main gets only file paths, so the schedule and attributes go through files; the schedule
		// is gzipped.
		Path attributesFile = Files.writeString(dir.resolve("stopAttributes.xml"), attributes + "</objectAttributes>\n");
		Path hst = dir.resolve("haltestellen.shp");
		Path sgm = dir.resolve("segments.shp");

		// Arguments in order: schedule, attribute file, attribute name, haltestellen output,
		// segment output.
		TransitScheduleShapeWriter.main(new String[] { scheduleFile.toString(), attributesFile.toString(), "visum:stop.no",
				hst.toString(), sgm.toString() });

		// Shape type 1 is the point, 3 the polyline; eastbound 10-20 starts at y = -15 and
		// westbound 20-10 at y = +15, the right side of each direction.
		assertEquals(List.of("{idHst=10, nameHst=Alpha} @[0.0, 0.0]", "{idHst=20, nameHst=Beta} @[1000.0, 0.0]",
				"{idHst=30, nameHst=Gamma} @[2000.0, 0.0]"), records(hst, 1));
		// each direction shifted 15 units to its right
		assertEquals(List.of("{idSegment=10-20, idHst0=10, nameHst0=Alpha, idHst1=20, nameHst1=Beta} @[0.0, -15.0]",
				"{idSegment=20-10, idHst0=20, nameHst0=Beta, idHst1=10, nameHst1=Alpha} @[1000.0, 15.0]",
				"{idSegment=20-30, idHst0=20, nameHst0=Beta, idHst1=30, nameHst1=Gamma} @[1000.0, -15.0]",
				"{idSegment=30-20, idHst0=30, nameHst0=Gamma, idHst1=20, nameHst1=Beta} @[2000.0, 15.0]"), records(sgm, 3));
	}

	private static void addLine(TransitScheduleImpl schedule, String id, TransitStopFacility... facilities) {
		List<TransitRouteStop> stops = new ArrayList<>();
		for (int i = 0; i < facilities.length; i++) {
			// Stop i arrives at i × 120 and leaves 20 s later; a route of one stop, as for L3,
			// connects nothing.
			stops.add(new TransitRouteStopImpl(facilities[i], i * 120, i * 120 + 20, 1));
		}
		TransitRouteImpl route = new TransitRouteImpl(Id.create(id + "r"), null, stops, "bus", null);
		route.addDeparture(new DepartureImpl(Id.create("d1"), 6 * 3600, null));
		TransitLineImpl line = new TransitLineImpl(Id.create(id), id);
		line.addRoute(route);
		schedule.addTransitLine(line);
	}

	/** "{field=value, ...} @[x, y]" per record: the .dbf fields and the first coordinate of the .shp record. */
	private static List<String> records(Path shp, int shapeType) throws IOException {
		// Rows and points are paired by index, so this relies on the .dbf and .shp listing records
		// in the same order.
		List<Map<String, String>> rows = PassengerDemandTest.readDbf(shp);
		List<double[]> points = PassengerDemandTest.firstPoints(shp, shapeType);
		List<String> records = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			records.add(rows.get(i) + " @" + Arrays.toString(points.get(i)));
		}
		return records;
	}
}
