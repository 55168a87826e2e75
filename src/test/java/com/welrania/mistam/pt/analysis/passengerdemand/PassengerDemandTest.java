package com.welrania.mistam.pt.analysis.passengerdemand;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.pt.analysis.VehicleCurrentAssignmentTracker;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacilityImpl;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DemandCollector fed from an events file, written by DemandTxtWriter and DemandShpWriter. Line L1
 * runs s1-s2-s3 from 06:00: p1 and p2 board at s1, p1 leaves at s2, p2 at s3. Line L2 runs
 * s3-s4-s1 from 07:00: p3 boards at s3 at 07:00:00 sharp, at s4 p3 leaves and p5 boards, p5 leaves
 * at s1. L9 is not selected and vX has no driver: their passengers never count. s2 and s4 form
 * haltestelle 20.
 */
public class PassengerDemandTest {

	private static final String EVENTS = """
			<events version="1.0">
			<event time="21590" type="TransitDriverStarts" driverId="d1" vehicleId="vA" transitLineId="L1" transitRouteId="r1" departureId="x"/>
			<event time="21590" type="TransitDriverStarts" driverId="d9" vehicleId="vC" transitLineId="L9" transitRouteId="r9" departureId="x"/>
			%s
			<event time="25190" type="TransitDriverStarts" driverId="d2" vehicleId="vB" transitLineId="L2" transitRouteId="r2" departureId="x"/>
			%s
			</events>
			""".formatted(
			trip("vA", 21600, "s1", "+p1 +p2", "s2", "-p1", "s3", "-p2") + trip("vC", 21600, "s1", "+p4", "s2", "-p4")
					+ trip("vX", 21600, "s1", "+p6", "s2", "-p6"),
			trip("vB", 25180, "s3", "+p3", "s4", "-p3 +p5", "s1", "-p5"));

	@TempDir
	Path dir;
	private TransitScheduleImpl schedule;
	private DemandData data;
	private VehicleCurrentAssignmentTracker tracker;
	private DemandCollector collector;

	/** Stops in order, each followed by its boardings (+) and alightings (-); 60 s per stop. */
	private static String trip(String vehicle, int time, String... stopsAndChanges) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stopsAndChanges.length; i += 2, time += 60) {
			String at = " vehicle=\"" + vehicle + "\" facility=\"" + stopsAndChanges[i] + "\"/>\n";
			sb.append("<event time=\"" + time + "\" type=\"VehicleArrivesAtFacility\"" + at);
			int t = time + 20;
			for (String c : stopsAndChanges[i + 1].split(" ")) {
				String type = c.startsWith("+") ? "PersonEntersVehicle" : "PersonLeavesVehicle";
				sb.append("<event time=\"" + t++ + "\" type=\"" + type + "\" person=\"" + c.substring(1) + "\" vehicle=\"" + vehicle + "\"/>\n");
			}
			sb.append("<event time=\"" + (time + 30) + "\" type=\"VehicleDepartsAtFacility\"" + at);
		}
		return sb.toString();
	}

	@BeforeEach
	void setUp() {
		schedule = new TransitScheduleImpl();
		double[][] xy = { { 0, 0 }, { 1000, 0 }, { 2000, 0 }, { 1000, 10 } };
		for (int i = 0; i < 4; i++) {
			schedule.addStopFacility(new TransitStopFacilityImpl(Id.create("s" + (i + 1)), new CoordImpl(xy[i][0], xy[i][1]),
					false, null, "Stop " + (i + 1), null));
		}
		data = new DemandData();
		tracker = new VehicleCurrentAssignmentTracker();
		collector = new DemandCollector(List.of("L1", "L2"), data, tracker);
	}

	private void readEvents() throws IOException {
		Path events = Files.writeString(dir.resolve("events.xml"), EVENTS);
		EventsDistributorImpl distributor = new EventsDistributorImpl();
		distributor.addEventHandler(tracker);
		distributor.addEventHandler(collector);
		new MatsimEventsReader().streamEventsFromFile(events.toString(), distributor);
	}

	/** idSegment -> "E A B" of the text table. */
	private Map<String, String> txt() throws IOException {
		Path out = dir.resolve("demand.txt");
		new DemandTxtWriter(data, schedule).writeTxt(out.toString());
		List<String> lines = Files.readAllLines(out, ISO_8859_1);
		assertEquals("Linie\tidSegment\tidHst0\tnameHst0\tidHst1\tnameHst1\tE\tA\tB", lines.get(0));
		Map<String, String> rows = new HashMap<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] c = line.split("\t");
			rows.put(c[0] + " " + c[1], c[6] + " " + c[7] + " " + c[8]);
		}
		return rows;
	}

	@Test
	void countsPerSegmentAfterReset() throws IOException {
		// an earlier iteration ended with p9 still aboard vA
		tracker.handleEvent(new TransitDriverStartsEvent(0, Id.create("d1"), Id.create("vA"), Id.create("L1"), Id.create("r1"), Id.create("x")));
		collector.handleEvent(new PersonEntersVehicleEvent(1, Id.create("p9"), Id.create("vA")));
		collector.reset();
		readEvents();
		// an alighting counts at the stop where it happens only: p1 left at s2, so s2-s3 has A = 1 (p2);
		// B counts who rode the segment: p1 and p2 from s1 to s2
		assertEquals(Map.of("L1 s1-s2", "2 1 2", "L1 s2-s3", "0 1 1", "L2 s3-s4", "1 1 1", "L2 s4-s1", "1 1 1"), txt());
	}

	@Test
	void personFilterKeepsOnlyListedPersons() throws IOException {
		collector.setPersonIdFilter(Set.of(Id.create("p2"), Id.create("p5")));
		readEvents();
		assertEquals(Map.of("L1 s1-s2", "1 0 1", "L1 s2-s3", "0 1 1", "L2 s3-s4", "0 0 0", "L2 s4-s1", "1 1 1"), txt());
	}

	@Test
	void routeSegmentShpHasOneBFieldPerTimeBin() throws IOException {
		readEvents();
		DemandShpWriter writer = writer();
		Path shp = dir.resolve("segments.shp");
		writer.writeRouteSegmentShp(shp.toString());
		List<Map<String, String>> rows = readDbf(shp);
		assertEquals(List.of("idSegment", "idHst0", "nameHst0", "idHst1", "nameHst1", "B06:00-07:", "B07:00-08:", "B"),
				List.copyOf(rows.get(0).keySet()));
		Map<String, Map<String, String>> byId = byKey(rows, "idSegment");
		assertEquals(Set.of("s1-s2", "s2-s3", "s3-s4", "s4-s1"), byId.keySet());
		// one passenger aboard between s3 and s4, before and after the change at s4
		assertEquals(List.of("s3", "Stop 3", "s4", "Stop 4", "0", "1", "1"), List.copyOf(byId.get("s3-s4").values()).subList(1, 8));
		// lines are shifted 15 units to the right of their direction
		List<double[]> points = firstPoints(shp, 3);
		assertArrayEquals(new double[] { 0, -15 }, points.get(rows.indexOf(byId.get("s1-s2"))), 1e-9);

		writer.aggregateData(aggregator());
		writer.writeRouteSegmentShp(shp.toString());
		rows = readDbf(shp);
		byId = byKey(rows, "idSegment");
		assertEquals(Set.of("10-20", "20-30", "30-20", "20-10"), byId.keySet());
		assertEquals("1", byId.get("30-20").get("B07:00-08:"));
		assertEquals(4, firstPoints(shp, 3).size());
	}

	@Test
	void stopFacilityShpHasEAndAFieldsPerTimeBin() throws IOException {
		readEvents();
		DemandShpWriter writer = writer();
		Path shp = dir.resolve("stops.shp");
		writer.writeStopFacilityShp(shp.toString());
		List<Map<String, String>> rows = readDbf(shp);
		assertEquals(List.of("nameHst", "idHst", "E06:00-07:", "A06:00-07:", "E07:00-08:", "A07:00-08:", "E", "A"),
				List.copyOf(rows.get(0).keySet()));
		Map<String, Map<String, String>> byId = byKey(rows, "idHst");
		assertEquals(Set.of("s1", "s2", "s3", "s4"), byId.keySet());
		// p3 boarded at 07:00:00 sharp: the bins are half-open, so it counts from 07:00 on
		assertEquals(List.of("Stop 3", "s3", "0", "1", "1", "0", "1", "1"), List.copyOf(byId.get("s3").values()));
		assertEquals(List.of("Stop 1", "s1", "2", "0", "0", "1", "2", "1"), List.copyOf(byId.get("s1").values()));
		assertArrayEquals(new double[] { 1000, 10 }, firstPoints(shp, 1).get(rows.indexOf(byId.get("s4"))), 1e-9);

		writer.aggregateData(aggregator());
		writer.writeStopFacilityShp(shp.toString());
		rows = readDbf(shp);
		byId = byKey(rows, "idHst");
		assertEquals(Set.of("10", "20", "30"), byId.keySet());
		// s2 and s4 summed: p1 left at s2, p3 left and p5 boarded at s4
		assertEquals(List.of("0", "1", "1", "1", "1", "2"), List.copyOf(byId.get("20").values()).subList(2, 8));
		assertEquals(3, firstPoints(shp, 1).size());

		// a stop missing from the schedule is left out, as in the segment shapefile; the text table
		// leaves out its segments
		writer.aggregateData(null);
		schedule.deleteStopFacility(Id.create("s4"));
		writer.writeStopFacilityShp(shp.toString());
		assertEquals(Set.of("s1", "s2", "s3"), byKey(readDbf(shp), "idHst").keySet());
		assertEquals(Set.of("L1 s1-s2", "L1 s2-s3"), txt().keySet());
	}

	private DemandShpWriter writer() {
		DemandShpWriter writer = new DemandShpWriter(data, schedule);
		writer.addTimeBin(6 * 3600, 7 * 3600);
		writer.addTimeBin(7 * 3600, 8 * 3600);
		writer.addTimeBin(Double.NaN, Double.NaN);
		return writer;
	}

	private HaltestellenAggregator aggregator() {
		ObjectAttributes attributes = new ObjectAttributes();
		String[] hst = { "10", "20", "30", "20" };
		for (int i = 0; i < 4; i++) {
			attributes.putAttribute("s" + (i + 1), "visum:stop.no", hst[i]);
		}
		return new HaltestellenAggregator(schedule, attributes, "visum:stop.no");
	}

	private static Map<String, Map<String, String>> byKey(List<Map<String, String>> rows, String key) {
		Map<String, Map<String, String>> byKey = new HashMap<>();
		rows.forEach(r -> byKey.put(r.get(key), r));
		return byKey;
	}

	/** The records of the .dbf beside the .shp, each field name to its trimmed value. */
	public static List<Map<String, String>> readDbf(Path shp) throws IOException {
		byte[] bytes = Files.readAllBytes(Path.of(shp.toString().replace(".shp", ".dbf")));
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		List<String> names = new ArrayList<>();
		List<Integer> widths = new ArrayList<>();
		for (int f = 32; b.get(f) != 0x0D; f += 32) {
			names.add(new String(bytes, f, 11, ISO_8859_1).trim());
			widths.add(b.get(f + 16) & 0xFF);
		}
		List<Map<String, String>> rows = new ArrayList<>();
		for (int r = 0, pos; r < b.getInt(4); r++) {
			pos = b.getShort(8) + r * b.getShort(10) + 1;
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < names.size(); pos += widths.get(i++)) {
				row.put(names.get(i), new String(bytes, pos, widths.get(i), ISO_8859_1).trim());
			}
			rows.add(row);
		}
		return rows;
	}

	/** The first coordinate of each record of a .shp of the given shape type (1 point, 3 line). */
	public static List<double[]> firstPoints(Path shp, int shapeType) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(shp));
		assertEquals(b.limit(), 2 * b.getInt(24));
		assertEquals(shapeType, b.order(ByteOrder.LITTLE_ENDIAN).getInt(32));
		List<double[]> points = new ArrayList<>();
		for (int pos = 100; pos < b.limit(); pos += 8 + 2 * b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4)) {
			b.order(ByteOrder.LITTLE_ENDIAN);
			int at = shapeType == 1 ? pos + 12 : pos + 52 + 4 * b.getInt(pos + 44);
			points.add(new double[] { b.getDouble(at), b.getDouble(at + 8) });
		}
		return points;
	}
}
