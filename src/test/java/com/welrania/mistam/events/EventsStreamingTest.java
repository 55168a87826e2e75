/*
 * Tests the event readers: MatsimEventsReader and FastMatsimEventsReader over xml, txt and ndjson
 * files, several compressions, malformed or truncated input, and format detection by suffix. It
 * also tests how ThreadedEventsDistributor orders delivery and hands back a handler's exception,
 * and how TimeEventFilter accepts events. Recorder turns each handled event into a "time type
 * person link extra" string, so a run compares as a list of strings against expected(format).
 */
package com.welrania.mistam.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;

class EventsStreamingTest {

	@TempDir
	Path dir;

	/** One event of person p1: txt code, link, and the attribute that xml and ndjson add. */
	record Ev(String time, String type, int code, String link, String key, String value) {
	}

	/**
	 * Times are strings so the same text goes into every format; the code is the txt FLAG column.
	 */
	static final List<Ev> EVENTS = List.of(
			new Ev("21600", "actend", 8, "l1", "actType", "home"),
			new Ev("21600", "departure", 6, "l1", "legMode", "car"),
			new Ev("21660", "left link", 2, "l1", "vehicle", "v1"),
			new Ev("21660", "entered link", 5, "l2", "vehicle", "v1"),
			new Ev("21720.5", "arrival", 0, "l2", "legMode", "car"),
			new Ev("21720.5", "actstart", 7, "l2", "actType", "work"));

	/**
	 * The line ends right after "person":, so it is not valid JSON and counts as one unparseable
	 * event.
	 */
	static final String BROKEN_JSON = "{\"time\":21630,\"type\":\"left link\",\"person\":";

	/** The event list in one format; the ndjson file has one malformed line after the second event. */
	static String content(String format) {
		StringBuilder sb = new StringBuilder();
		if (format.equals("xml"))
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n");
		if (format.equals("txt"))
			sb.append("T_GBL\tVEH_ID\tLEG_NR\tLINK_ID\tFROM_NODE_ID\tFLAG\tDESCRIPTION\n");
		for (Ev e : EVENTS) {
			switch (format) {
			case "xml" -> sb.append(String.format("\t<event time=\"%s\" type=\"%s\" person=\"p1\" link=\"%s\" %s=\"%s\" />\n", e.time, e.type, e.link, e.key, e.value));
			case "ndjson" -> sb.append(String.format("{\"time\":%s,\"type\":\"%s\",\"person\":\"p1\",\"link\":\"%s\",\"%s\":\"%s\"}\n", e.time, e.type, e.link, e.key, e.value));
			// In txt the act type travels only in the description, such as "actend home"; other
			// events carry just their type name there.
			default -> sb.append(String.format("%s\tp1\t0\t%s\t0\t%d\t%s\n", e.time, e.link, e.code, e.key.equals("actType") ? e.type + " " + e.value : e.type));
			}
			if (format.equals("ndjson") && e.type.equals("departure"))
				sb.append(BROKEN_JSON).append('\n');
		}
		if (format.equals("xml"))
			sb.append("</events>\n");
		return sb.toString();
	}

	/** What Recorder gives for the event list; txt events carry no mode or vehicle. */
	static List<String> expected(String format) {
		List<String> list = new ArrayList<>();
		for (Ev e : EVENTS) {
			// For txt, act events still get their act type from the description, while every other
			// event has null as its extra.
			String extra = format.equals("txt") && !e.key.equals("actType") ? "null" : e.value;
			// Parsing and re-printing the time turns "21600" into "21600.0", as Recorder prints a
			// double.
			list.add(Double.parseDouble(e.time) + " " + e.type + " p1 " + e.link + " " + extra);
		}
		return list;
	}

	Path write(String name, String text) throws IOException {
		Path file = this.dir.resolve(name);
		try (Writer w = IOUtils.getBufferedWriter(file.toString())) {
			w.write(text);
		}
		return file;
	}

	static class Recorder implements ActivityEndEventHandler, ActivityStartEventHandler, AgentDepartureEventHandler,
			AgentArrivalEventHandler, LinkLeaveEventHandler, LinkEnterEventHandler, FirstEventHandler, FinalEventHandler {
		/**
		 * Synchronized because with ThreadedEventsDistributor a worker thread adds to it while the
		 * test thread reads it.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Released by FinalEvent, so a test can wait until the worker has handled the last event.
		 */
		final CountDownLatch finished = new CountDownLatch(1);

		void add(double time, String type, Id person, Id link, Object extra) {
			this.seen.add(time + " " + type + " " + person + " " + link + " " + extra);
		}

		public void handleEvent(ActivityEndEvent e) { add(e.getTime(), "actend", e.getPersonId(), e.getLinkId(), e.getActType()); }
		public void handleEvent(ActivityStartEvent e) { add(e.getTime(), "actstart", e.getPersonId(), e.getLinkId(), e.getActType()); }
		public void handleEvent(AgentDepartureEvent e) { add(e.getTime(), "departure", e.getPersonId(), e.getLinkId(), e.getTransportMode()); }
		public void handleEvent(AgentArrivalEvent e) { add(e.getTime(), "arrival", e.getPersonId(), e.getLinkId(), e.getTransportMode()); }
		public void handleEvent(LinkLeaveEvent e) { add(e.getTime(), "left link", e.getPersonId(), e.getLinkId(), e.getVehicleId()); }
		public void handleEvent(LinkEnterEvent e) { add(e.getTime(), "entered link", e.getPersonId(), e.getLinkId(), e.getVehicleId()); }
		public void handleEvent(FirstEvent e) { this.seen.add("first"); }
		public void handleEvent(FinalEvent e) { this.seen.add("final"); this.finished.countDown(); }
	}

	/** Streams the file with MatsimEventsReader or, if fast, FastMatsimEventsReader; returns {events, unparseable}. */
	static long[] stream(boolean fast, String file, EventsDistributor events, List<Long> progress, FilePositionReporter reporter) {
		// Both branches are the same apart from the reader class. Progress keeps only the counts,
		// each observer call adding one entry.
		if (fast) {
			FastMatsimEventsReader reader = new FastMatsimEventsReader();
			reader.setProgressObserver((count, total) -> progress.add(count));
			reader.streamEventsFromFile(file, events, reporter);
			return new long[] { reader.getNumberOfEvents(), reader.getNumberOfUnparseableEvents() };
		}
		MatsimEventsReader reader = new MatsimEventsReader();
		reader.setProgressObserver((count, total) -> progress.add(count));
		reader.streamEventsFromFile(file, events, reporter);
		return new long[] { reader.getNumberOfEvents(), reader.getNumberOfUnparseableEvents() };
	}

	@Test
	void streamsEachFormatWithBothReadersAndEachCompression() throws IOException {
		// run++ % 4 spreads the six runs over the compressions. xml plain gets none and xml fast
		// gets .gz. txt plain gets .bz2 and txt fast gets .zst. ndjson plain gets none and ndjson
		// fast gets .gz.
		String[] compressions = { "", ".gz", ".bz2", ".zst" };
		int run = 0;
		for (String format : new String[] { "xml", "txt", "ndjson" }) {
			for (boolean fast : new boolean[] { false, true }) {
				Path file = write("events" + run + "." + format + compressions[run++ % compressions.length], content(format));
				String what = file.getFileName() + (fast ? " fast" : " plain");
				Recorder recorder = new Recorder();
				EventsDistributorImpl events = new EventsDistributorImpl();
				events.addEventHandler(recorder);
				List<Long> progress = new ArrayList<>();
				List<String> positions = Collections.synchronizedList(new ArrayList<>());
				// Each report is recorded as "position/length/isOpen" for the assertion below.
				FilePositionReporter reporter = new FilePositionReporter(60_000);
				reporter.addObserver((position, length, isOpen) -> positions.add(position + "/" + length + "/" + isOpen));

				long[] counts = stream(fast, file.toString(), events, progress, reporter);

				assertEquals(expected(format), recorder.seen, what);
				// Each run gets exactly one progress call, with count 0.
				assertEquals(List.of(0L), progress, what);
				long size = Files.size(file);
				// The single position report shows the whole file on disk, compressed size
				// included, read and already closed.
				assertEquals(List.of(size + "/" + size + "/false"), positions, what);
				if (format.equals("ndjson"))
					assertEquals("7 1", counts[0] + " " + counts[1], what);
				if (format.equals("xml"))
					assertEquals("6 0", counts[0] + " " + counts[1], what);
			}
		}
	}

	@Test
	void threadedDistributorWithTimeFilterDeliversTheWindowBeforeFinalEventReturns() throws Exception {
		Path file = write("events.xml.gz", content("xml"));
		for (boolean fast : new boolean[] { false, true }) {
			Recorder recorder = new Recorder();
			// The filter sits on the threaded distributor, so events outside the window are
			// dropped before they reach the recorder.
			ThreadedEventsDistributor events = new ThreadedEventsDistributor(new EventsDistributorImpl());
			events.addEventHandler(recorder);
			// Of the six events only the two at 21660 fall in [21660, 21700]; 21600 is before it
			// and 21720.5 after.
			events.addFilter(new TimeEventFilter(21660, 21700));

			// The test thread sends FirstEvent and FinalEvent itself around the file, and both
			// pass the time filter.
			events.handleEvent(new FirstEvent(null, null));
			stream(fast, file.toString(), events, new ArrayList<>(), null);
			events.handleEvent(new FinalEvent());

			// FinalEvent returns once the worker has handled it, so every earlier event has been handled
			assertEquals(List.of("first", "21660.0 left link p1 l1 v1", "21660.0 entered link p1 l2 v1"),
					new ArrayList<>(recorder.seen).stream().limit(3).toList());
			// The four entries are first, the two windowed events and final.
			assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
			assertEquals(4, recorder.seen.size());
		}
	}

	@Test
	void threadedDistributorFinishesFinalEventHandlersAndThrowsAHandlerException() {
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		ThreadedEventsDistributor events = new ThreadedEventsDistributor(new EventsDistributorImpl());
		// Throws only for the event at time 1, so the event at time 2 shows whether handling goes
		// on after a failure.
		events.addEventHandler((LinkEnterEventHandler) e -> {
			if (e.getTime() == 1)
				throw new IllegalStateException("handler failed");
			seen.add("entered " + e.getTime());
		});
		// The sleep delays "final"; since it is still in the list when the exception surfaces,
		// handleEvent(FinalEvent) waited for this handler before throwing.
		events.addEventHandler((FinalEventHandler) e -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException x) {
				throw new IllegalStateException(x);
			}
			seen.add("final");
		});
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			events.handleEvent(new LinkEnterEvent(1, Id.create("p"), Id.create("l"), null));
			events.handleEvent(new LinkEnterEvent(2, Id.create("p"), Id.create("l"), null));
			// The failure from the first event comes back from the FinalEvent call, not from the
			// call that caused it.
			assertEquals("handler failed", assertThrows(IllegalStateException.class, () -> events.handleEvent(new FinalEvent())).getMessage());
			// Event 1 left no entry and event 2 did, so the failure did not stop later events.
			assertEquals(List.of("entered 2.0", "final"), seen);
		});
	}

	@Test
	void fastXmlReadHandsParserReaderAndHandlerFailuresToTheCaller() throws IOException {
		// A non-numeric time reaches the caller as a NumberFormatException, not wrapped.
		Path badTime = write("badtime.xml", "<events>\n\t<event time=\"x\" type=\"actend\" person=\"p1\" link=\"l1\" actType=\"home\" />\n</events>\n");
		// The unclosed oops element before </events> is an XML error, which reaches the caller as
		// UncheckedIOException.
		Path malformed = write("malformed.xml", content("xml").replace("</events>", "<oops></events>"));
		EventsDistributorImpl failing = new EventsDistributorImpl();
		failing.addEventHandler((ActivityEndEventHandler) e -> {
			throw new IllegalStateException("handler failed");
		});
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			assertThrows(NumberFormatException.class, () -> stream(true, badTime.toString(), new EventsDistributorImpl(), new ArrayList<>(), null));
			assertThrows(UncheckedIOException.class, () -> stream(true, malformed.toString(), new EventsDistributorImpl(), new ArrayList<>(), null));
			// the submitter has ended before the failure reaches the caller
			assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("events-submitter")));
			// A handler's own exception reaches the caller of the fast reader unchanged.
			assertThrows(IllegalStateException.class, () -> stream(true, write("ok.xml", content("xml")).toString(), failing, new ArrayList<>(), null));
		});
	}

	@Test
	void ndjsonArrivalAndDepartureWithoutLegModeHaveNoMode() throws IOException {
		// Neither line has a legMode key.
		Path file = write("nomode.ndjson", "{\"time\":5,\"type\":\"departure\",\"person\":\"p1\",\"link\":\"l1\"}\n"
				+ "{\"time\":6,\"type\":\"arrival\",\"person\":\"p1\",\"link\":\"l1\"}\n");
		for (boolean fast : new boolean[] { false, true }) {
			Recorder recorder = new Recorder();
			EventsDistributorImpl events = new EventsDistributorImpl();
			events.addEventHandler(recorder);
			stream(fast, file.toString(), events, new ArrayList<>(), null);
			// Both readers give a null mode rather than failing or skipping the event.
			assertEquals(List.of("5.0 departure p1 l1 null", "6.0 arrival p1 l1 null"), recorder.seen);
		}
	}

	@Test
	void transitDriverStartsReachesItsHandler() throws IOException {
		// A TransitDriverStarts event has no person or link attributes, only driver, vehicle,
		// line, route and departure ids; each field is checked in the handler below.
		Path xml = write("pt.xml", """
				<events>
					<event time="25200.0" type="TransitDriverStarts" driverId="pt_d1" vehicleId="bus1" transitLineId="L1" transitRouteId="R1" departureId="dep1" />
					<event time="25260.0" type="entered link" person="pt_d1" link="l1" vehicle="bus1" />
				</events>
				""");
		Path ndjson = write("pt.ndjson", """
				{"time":25200.0,"type":"TransitDriverStarts","driverId":"pt_d1","vehicleId":"bus1","transitLineId":"L1","transitRouteId":"R1","departureId":"dep1"}
				{"time":25260.0,"type":"entered link","person":"pt_d1","link":"l1","vehicle":"bus1"}
				""");
		for (Path file : new Path[] { xml, ndjson }) {
			for (boolean fast : new boolean[] { false, true }) {
				List<String> seen = new ArrayList<>();
				EventsDistributorImpl events = new EventsDistributorImpl();
				events.addEventHandler((TransitDriverStartsEventHandler) e -> seen.add(e.getTime() + " " + e.getDriverId() + " "
						+ e.getVehicleId() + " " + e.getTransitLineId() + " " + e.getTransitRouteId() + " " + e.getDepartureId()));
				stream(fast, file.toString(), events, new ArrayList<>(), null);
				// The entered-link event has no handler here, so only the driver-start event must
				// appear.
				assertEquals(List.of("25200.0 pt_d1 bus1 L1 R1 dep1"), seen, file.getFileName() + " " + fast);
			}
		}
	}

	@Test
	void formatAndCompressionArePickedBySuffix() throws IOException {
		// Upper-case suffixes still select txt and gzip.
		Path upper = write("EVENTS.TXT.GZ", content("txt"));
		for (boolean fast : new boolean[] { false, true }) {
			Recorder recorder = new Recorder();
			EventsDistributorImpl events = new EventsDistributorImpl();
			events.addEventHandler(recorder);
			stream(fast, upper.toString(), events, new ArrayList<>(), null);
			assertEquals(expected("txt"), recorder.seen);

			// None of these files is written, yet each fails with the format message: the suffix
			// is rejected before the file is opened. .csv is no known format, .gz alone names no
			// format, and .tar is no known compression.
			for (String name : new String[] { "events.csv", "events.gz", "events.xml.tar" }) {
				String file = this.dir.resolve(name).toString();
				UncheckedIOException e = assertThrows(UncheckedIOException.class,
						() -> stream(fast, file, new EventsDistributorImpl(), new ArrayList<>(), null), name);
				assertEquals("File format not recognized.", e.getMessage());
			}
		}
	}

	@Test
	void txtWithoutHeaderKeepsFirstLineAndSkipsUnknownCodesAndShortLines() throws IOException {
		// Four lines with no header. Code 3 "stuck" has no handler here, the line at 30 lacks the
		// description column, and "actend shop" gives act type shop.
		Path file = write("noheader.txt", "0\tp1\t0\tl1\t0\t5\tentered link\n"
				+ "20\tp1\t0\tl1\t0\t3\tstuck\n"
				+ "30\tp1\t0\tl1\t0\t2\n"
				+ "40\tp1\t0\tl1\t0\t8\tactend shop\n");
		for (boolean fast : new boolean[] { false, true }) {
			Recorder recorder = new Recorder();
			EventsDistributorImpl events = new EventsDistributorImpl();
			events.addEventHandler(recorder);
			stream(fast, file.toString(), events, new ArrayList<>(), null);
			// The first line is read as an event, not dropped as a header; the stuck line and the
			// short line add nothing.
			assertEquals(List.of("0.0 entered link p1 l1 null", "40.0 actend p1 l1 shop"), recorder.seen);
		}
	}

	@Test
	void truncatedXmlKeepsTheEventsBeforeTheCut() throws IOException {
		// The cut falls right after type="le inside the third event, so only the first two events
		// are complete.
		Path file = write("cut.xml", content("xml").substring(0, content("xml").indexOf("type=\"left link\"") + 8));
		for (boolean fast : new boolean[] { false, true }) {
			Recorder recorder = new Recorder();
			EventsDistributorImpl events = new EventsDistributorImpl();
			events.addEventHandler(recorder);
			stream(fast, file.toString(), events, new ArrayList<>(), null);
			assertEquals(expected("xml").subList(0, 2), recorder.seen);
		}
	}

	@Test
	void timeFilterKeepsTheClosedWindowButFirstAndFinalPass() {
		Recorder recorder = new Recorder();
		EventsDistributorImpl events = new EventsDistributorImpl();
		events.addEventHandler(recorder);
		// Both ends count: 100 and 200 are kept, 99.9 and 200.1 are dropped.
		events.addFilter(new TimeEventFilter(100, 200));
		events.handleEvent(new FirstEvent(null, null));
		for (double time : new double[] { 99.9, 100, 200, 200.1 })
			events.handleEvent(new LinkEnterEvent(time, Id.create("p"), Id.create("l"), null));
		events.handleEvent(new FinalEvent());
		assertEquals(List.of("first", "100.0 entered link p l null", "200.0 entered link p l null", "final"), recorder.seen);

		// every filter must accept
		recorder.seen.clear();
		// With a second filter [150, 300], the event at 100 fails it and the one at 200 passes
		// both.
		events.addFilter(new TimeEventFilter(150, 300));
		events.handleEvent(new AgentArrivalEvent(100, Id.create("p"), Id.create("l"), "car"));
		events.handleEvent(new AgentArrivalEvent(200, Id.create("p"), Id.create("l"), "car"));
		assertEquals(List.of("200.0 arrival p l car"), recorder.seen);
	}
}
