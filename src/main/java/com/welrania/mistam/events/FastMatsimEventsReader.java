/*
 * Reads simulation event files in tab-separated text, XML or newline-delimited JSON and hands each
 * event, in file order, to the typed handleEvent overloads of an EventsDistributor. Text and JSON
 * lines are parsed and dispatched on the calling thread. XML runs as a three-thread pipeline. The
 * caller's thread pulls each event element into a StringEvent of raw strings and queues it twice.
 * A parser thread turns it into a typed event by completing its future, and a submitter thread
 * waits on those futures in queue order and calls the handler. All readers share one Id cache, and
 * each read overwrites the counts the getters return.
 */
package com.welrania.mistam.events;

import com.ctc.wstx.exc.WstxEOFException;
import com.ctc.wstx.stax.WstxInputFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringUtils;
import com.welrania.utils.data.json.Json;
import com.welrania.utils.progress.ProgressObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.stream.Location;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

public class FastMatsimEventsReader {

    private static final Logger log = LogManager.getLogger(FastMatsimEventsReader.class);

    /**
     * Optional; when null, no progress updates are sent. Each reader checks it for null before
     * every update, so it can be left unset.
     */
    private ProgressObserver observer = null;

    /**
     * Maps each id string to the Id built for it. It is shared by the XML parser thread and the
     * JSON reader, so a repeated id reuses the object created the first time instead of creating
     * one per event. Nothing removes entries, so it grows with every distinct id read by this
     * instance.
     */
    private final ConcurrentHashMap<String, Id> idCache = new ConcurrentHashMap<>();

    /**
     * Written when an XML or NDJSON read ends, from that reader's running count; text reads never
     * set it. The count includes event elements or lines that were later dropped or failed to
     * parse.
     */
    private long numberOfEvents = 0;
    /**
     * Written only by the NDJSON reader: the number of lines that failed to parse in its last
     * read.
     */
    private long unparseableEvents = 0;

    /**
     * One event as raw attribute strings, carried from the XML reading thread to the parser
     * thread. The same object's future is also queued for the submitter, and that future is how
     * the typed result or the parse failure reaches it in file order.
     */
    private static class StringEvent {

        /**
         * End-of-stream sentinel, recognized by identity on both queues. Its attributes are null
         * and its future is never completed, so it must never be parsed or waited on.
         */
        public static final StringEvent FINAL = new StringEvent("final", "", null);

        final String type;
        final String time;
        /**
         * Flat key/value pairs: keys at even indexes, each followed by its value at the next odd
         * index. A value is null when the attribute was absent.
         */
        final String[] attributes;

        /**
         * Completed by the parser thread, either with the typed event or exceptionally with the
         * parse failure.
         */
        final CompletableFuture<Event> event;

        public StringEvent(String type, String time, String[] attributes) {
            this.type = type;
            this.time = time;
            this.attributes = attributes;
            this.event = new CompletableFuture<>();
        }

        /**
         * Linear scan over the keys only, returning the first match. For
         * {"person","p1","link","l7"}, get("link") matches at index 2 and returns "l7". Returns
         * null both when the key is absent and when its stored value is null.
         */
        public String getAttribute(String key) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i].equals(key)) {
                    return attributes[i + 1];
                }
            }
            return null;
        }

    }


    /**
     * Sets an optional progress observer instance. Should be set before any reading methods are called.
     * @param observer The observer
     */
    public void setProgressObserver(ProgressObserver observer) {
        this.observer = observer;
    }

    /**
     * Reads a MATSim events file of any supported format and passes the events to the handler. Is able to parse compressed files.
     * @param filename File
     * @param handler Event distributor -- handlers are called in file order
     * @throws UncheckedIOException If a problem occurs with the file
     */
    public void streamEventsFromFile(String filename, EventsDistributor handler) throws UncheckedIOException {
        streamEventsFromFile(filename, handler, null);
    }

    /**
     * Reads a MATSim events file of any supported format and passes the events to the handler. Is able to parse compressed files.
     * @param filename File
     * @param handler Event distributor -- handlers are called in file order
     * @param reporter File reporter instance (optional). Useful for determining the current position in the file.
     * @throws UncheckedIOException If a problem occurs with the file
     */
    public void streamEventsFromFile(String filename, EventsDistributor handler, FilePositionReporter reporter) throws UncheckedIOException {
        // Locale.ROOT keeps case folding independent of the default locale, so a name such as
        // EVENTS.XML.GZ still matches the lowercase suffixes below.
        String lcFilename = filename.toLowerCase(Locale.ROOT);
        // The format is chosen by suffix alone. Each base suffix may be followed by .gz, .bz2 or
        // .zst, and the readers open the file through IOUtils.getBufferedReader with the reporter.
        if (lcFilename.endsWith(".txt") || lcFilename.endsWith(".txt.gz") || lcFilename.endsWith(".txt.bz2") || lcFilename.endsWith(".txt.zst")) {
            new EventsTxtReader(handler).readFile(filename, reporter);
        } else if (lcFilename.endsWith(".xml") || lcFilename.endsWith(".xml.gz") || lcFilename.endsWith(".xml.bz2") || lcFilename.endsWith(".xml.zst")) {
            // Only XML goes through the threaded pipeline; text and NDJSON are parsed and
            // dispatched on the calling thread.
            streamParallel(handler, (parserQueue, eventQueue) -> new PullEventsXmlReader(parserQueue, eventQueue).parse(filename, reporter));
        } else if (lcFilename.endsWith(".ndjson") || lcFilename.endsWith(".ndjson.gz") || lcFilename.endsWith(".ndjson.bz2") || lcFilename.endsWith(".ndjson.zst")) {
            new EventsNdjsonReader(handler).parse(filename, reporter);
        } else {
            // Any other suffix, including a bare .gz, fails before the file is opened.
            throw new UncheckedIOException("File format not recognized.");
        }
    }

    /**
     * Processes an XML-formatted event stream.
     * @param stream Event stream
     * @param handler Event distributor -- handlers are called in file order
     */
    public void streamXmlEventsFromStream(InputStream stream, EventsDistributor handler) {
        // Same pipeline as the file path, but without a position reporter.
        streamParallel(handler, (parserQueue, eventQueue) -> new PullEventsXmlReader(parserQueue, eventQueue).parse(stream));
    }

    /**
     * Submits events to the event distributor passed into the function. Calls the reading logic passed as a function, which in turn submits events
     * to the system. The events are parsed in parallel to the reading to improve performance.
     * @param handler The event distributor
     * @param parallelReader The event reading logic
     */
    private void streamParallel(EventsDistributor handler, ParallelEventsReader parallelReader) {
        // Both queues are bounded at 10,000 entries. The reading thread blocks when parsing or
        // handling falls behind, which caps memory, and the parser can run at most that many
        // events ahead of the submitter.
        BlockingQueue<StringEvent> parserQueue = new ArrayBlockingQueue<>(10_000);
        BlockingQueue<Future<Event>> eventQueue = new ArrayBlockingQueue<>(10_000);

        // The parser thread is not joined; it stops on its own once it takes the end marker.
        new Thread(new EventParser(parserQueue), "events-parser").start();
        EventSubmitter submitter = new EventSubmitter(handler, eventQueue);
        Thread submitterThread = new Thread(submitter, "events-submitter");
        submitterThread.start();

        try {
            // Runs on the caller's thread and returns once the whole input has been queued, or
            // throws when reading fails.
            parallelReader.readEvents(parserQueue, eventQueue);
        } finally {
            // Insert termination markers to queues
            try {
                // The markers are queued after the reader has returned or failed. Both queues are
                // FIFO, so each thread sees its marker only after every real event.
                parserQueue.put(StringEvent.FINAL);
                eventQueue.put(StringEvent.FINAL.event);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            try {
                // Waiting here makes the call return only after every queued event has been
                // handled or skipped. Thread.join also guarantees that this thread sees the
                // submitter's failure field.
                submitterThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the reader itself did not throw. A reader exception propagates out of
        // the finally block instead, and any submitter failure is then not rethrown.
        if (submitter.failure != null) {
            throw submitter.failure;
        }
    }

    /**
     * Processes an NDJSON-formatted event stream. In NDJSON, each event is a separate JSON object on a single line.
     * @param stream Event stream
     * @param handler Events distributor
     * @throws IOException If processing fails
     */
    public void streamNdjsonEventsFromStream(InputStream stream, EventsDistributor handler) throws IOException {
        new EventsNdjsonReader(handler).parse(stream);
    }

    /**
     * Interface for decoupling the event reading logic
     */
    @FunctionalInterface
    private interface ParallelEventsReader {

        /**
         * Implementations put each StringEvent on parserQueue and its future on eventQueue, both
         * in the same order, and leave the end markers to streamParallel.
         */
        void readEvents(BlockingQueue<StringEvent> parserQueue, BlockingQueue<Future<Event>> eventQueue);

    }

    /**
     * Reads attributes of the element the stream reader is positioned on, so it gives the right
     * values only while that start tag is current.
     */
    private static class AttributesGetter {

        private final XMLStreamReader2 reader;

        AttributesGetter(XMLStreamReader2 reader) {
            this.reader = reader;
        }

        public String get(String attName){
            // Returns null when the attribute is absent, and the event builders store that null as
            // the value.
            return reader.getAttributeValue("", attName);
        }
    }

    public long getNumberOfEvents() {
        return numberOfEvents;
    }

    /**
     * Returns the number of failures during events parsing (invalid fields, invalid JSON, ...)
     * @return Number of unparseable events from the source
     */
    public long getNumberOfUnparseableEvents() {
        return unparseableEvents;
    }

    /**
     * Parses the strings received from the reader routine and converts the events into their type-safe counterparts.
     */
    private class EventParser implements Runnable {

        private final BlockingQueue<StringEvent> parserQueue;

        public EventParser(BlockingQueue<StringEvent> parserQueue) {
            this.parserQueue = parserQueue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until the reader queues something; the loop ends only on the end
                    // marker.
                    StringEvent event = parserQueue.take();
                    if (event == StringEvent.FINAL) {
                        break;
                    }
                    try {
                        // A time that fails to parse throws here and goes to the catch below, so
                        // the submitter receives the failure instead of an event.
                        double time = StringToDouble.toDouble(event.time);
                        String eventType = event.type;
                        // Every type the XML reader queues has a branch here, so every future it
                        // puts on the event queue is completed and the submitter never waits
                        // forever on one.
                        if ("left link".equals(eventType)) {
                            // id(null) yields null, so a missing person, link or vehicle attribute
                            // gives a null Id rather than a failure.
                            event.event.complete(new LinkLeaveEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), id(event.getAttribute("vehicle"))));
                        } else if ("entered link".equals(eventType)) {
                            event.event.complete(new LinkEnterEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), id(event.getAttribute("vehicle"))));
                        } else if ("actend".equals(eventType)) {
                            // A missing facility gives a null Id, and x and y fall back to NaN
                            // when absent; a non-numeric coordinate throws and fails this event.
                            event.event.complete(new ActivityEndEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")),
                                    event.getAttribute("facility") == null ? null : id(event.getAttribute("facility")), event.getAttribute("actType"), asDouble(event.getAttribute("x"), Double.NaN), asDouble(event.getAttribute("y"), Double.NaN)));
                        } else if ("actstart".equals(eventType)) {
                            event.event.complete(new ActivityStartEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")),
                                    event.getAttribute("facility") == null ? null : id(event.getAttribute("facility")),
                                    event.getAttribute("actType"), asDouble(event.getAttribute("x"), Double.NaN), asDouble(event.getAttribute("y"), Double.NaN)));
                        } else if ("arrival".equals(eventType)) {
                            String legMode = event.getAttribute("legMode");
                            // Interning makes equal mode strings share one instance across all
                            // events; a missing legMode stays null.
                            String mode = legMode == null ? null : legMode.intern();
                            event.event.complete(new AgentArrivalEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), mode));
                        } else if ("departure".equals(eventType)) {
                            String legMode = event.getAttribute("legMode");
                            String mode = legMode == null ? null : legMode.intern();
                            event.event.complete(new AgentDepartureEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), mode));
                        } else if ("waitingForPt".equals(eventType)) {
                            event.event.complete(new AgentWaitingForPtEvent(time, id(event.getAttribute("agent")), id(event.getAttribute("atStop")), id(event.getAttribute("destinationStop"))));
                        } else if ("PersonEntersVehicle".equals(eventType)) {
                            event.event.complete(new PersonEntersVehicleEvent(time, id(event.getAttribute("person")), id(event.getAttribute("vehicle"))));
                        } else if ("PersonLeavesVehicle".equals(eventType)) {
                            event.event.complete(new PersonLeavesVehicleEvent(time, id(event.getAttribute("person")), id(event.getAttribute("vehicle"))));
                        } else if ("VehicleArrivesAtFacility".equals(eventType)) {
                            event.event.complete(new VehicleArrivesAtFacilityEvent(time, id(event.getAttribute("vehicle")), id(event.getAttribute("facility"))));
                        } else if ("VehicleDepartsAtFacility".equals(eventType)) {
                            event.event.complete(new VehicleDepartsAtFacilityEvent(time, id(event.getAttribute("vehicle")), id(event.getAttribute("facility"))));
                        } else if ("TransitDriverStarts".equals(eventType)) {
                            event.event.complete(new TransitDriverStartsEvent(time, id(event.getAttribute("driverId")), id(event.getAttribute("vehicleId")), id(event.getAttribute("transitLineId")), id(event.getAttribute("transitRouteId")), id(event.getAttribute("departureId"))));
                        } else if ("stuckAndAbort".equals(eventType)) {
                            event.event.complete(new AgentStuckEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link"))));
                        } else if ("agentMoney".equals(eventType) || "personMoney".equals(eventType)) {
                            // The amount is required. A missing value makes Double.parseDouble
                            // throw NullPointerException and a non-numeric one
                            // NumberFormatException, and either one completes the future
                            // exceptionally.
                            event.event.complete(new AgentMoneyEvent(time, id(event.getAttribute("person")), Double.parseDouble(event.getAttribute("amount"))));
                        } else if ("vehicle enters traffic".equals(eventType)) {
                            // networkMode and relativePosition are required; if either is missing
                            // the call throws and this event fails.
                            event.event.complete(new VehicleEntersTrafficEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), id(event.getAttribute("vehicle")), event.getAttribute("networkMode").intern(), Double.parseDouble(event.getAttribute("relativePosition"))));
                        } else if ("vehicle leaves traffic".equals(eventType)) {
                            event.event.complete(new VehicleLeavesTrafficEvent(time, id(event.getAttribute("person")), id(event.getAttribute("link")), id(event.getAttribute("vehicle")), event.getAttribute("networkMode").intern(), Double.parseDouble(event.getAttribute("relativePosition"))));
                        } else if ("coldEmissionEvent".equals(eventType)) {
                            String value;
                            // Only pollutants that have a value get an entry, so an absent
                            // pollutant is missing from the map rather than zero.
                            EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);
                            for (Pollutant p : Pollutant.values()) {
                                // The XML reader stores every pollutant under its enum name,
                                // already substituted from an alternative attribute name when the
                                // main one was missing, so this lookup finds any value the file
                                // supplied.
                                value = event.getAttribute(p.name());
                                if (value != null) {
                                    values.put(p, Double.parseDouble(value));
                                } else {
                                    for (String altName : p.getAlternativeNames()) {
                                        value = event.getAttribute(altName);
                                        if (value != null) {
                                            values.put(p, Double.parseDouble(value));
                                        }
                                    }
                                }
                            }
                            event.event.complete(new ColdEmissionEvent(time, id(event.getAttribute("linkId")), id(event.getAttribute("vehicleId")), values));
                        } else if ("warmEmissionEvent".equals(eventType)) {
                            String value;
                            // Same extraction as the cold-emission branch, feeding a
                            // WarmEmissionEvent instead.
                            EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);
                            for (Pollutant p : Pollutant.values()) {
                                value = event.getAttribute(p.name());
                                if (value != null) {
                                    values.put(p, Double.parseDouble(value));
                                } else {
                                    for (String altName : p.getAlternativeNames()) {
                                        value = event.getAttribute(altName);
                                        if (value != null) {
                                            values.put(p, Double.parseDouble(value));
                                        }
                                    }
                                }
                            }
                            event.event.complete(new WarmEmissionEvent(time, id(event.getAttribute("linkId")), id(event.getAttribute("vehicleId")), values));
                        }
                    } catch (RuntimeException e) {
                        // The submitter gets the failure from the future, in file order.
                        event.event.completeExceptionally(e);
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null for null. Otherwise it reuses the cached Id for the string, or creates one
         * and caches it.
         */
        private Id id(String id) {
            if (id == null) {
                return null;
            }
            Id i = idCache.get(id);
            if (i == null) {
                i = Id.create(id);
                idCache.put(id, i);
            }
            return i;
        }
    }

    /**
     * Puts the events into the event system as they come in from the parser (which operates in parallel)
     */
    private class EventSubmitter implements Runnable {

        private final EventsDistributor handler;

        /**
         * Futures in the order the reader queued them, which is file order.
         */
        private final BlockingQueue<Future<Event>> events;

        /** The failure of a parse or a handler; streamParallel throws it to the caller. */
        private RuntimeException failure;

        public EventSubmitter(EventsDistributor handler, BlockingQueue<Future<Event>> events) {
            this.handler = handler;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until the next future arrives. The end marker is recognized by
                    // identity before get(), so its never-completed future is not waited on.
                    Future<Event> future = events.take();
                    if (future == StringEvent.FINAL.event) {
                        break;
                    }
                    // Blocks until the parser completes this event, so handlers see events in
                    // queue order even though parsing runs ahead.
                    Event event = future.get();
                    // Casting to the concrete type selects the matching handleEvent overload at
                    // compile time. Each of the eighteen event types the parser builds has a
                    // branch here.
                    if (event instanceof LinkLeaveEvent) {
                        handler.handleEvent((LinkLeaveEvent)event);
                    } else if (event instanceof LinkEnterEvent) {
                        handler.handleEvent((LinkEnterEvent)event);
                    } else if (event instanceof ActivityEndEvent) {
                        handler.handleEvent((ActivityEndEvent)event);
                    } else if (event instanceof ActivityStartEvent) {
                        handler.handleEvent((ActivityStartEvent)event);
                    } else if (event instanceof AgentArrivalEvent) {
                        handler.handleEvent((AgentArrivalEvent)event);
                    } else if (event instanceof AgentDepartureEvent) {
                        handler.handleEvent((AgentDepartureEvent)event);
                    } else if (event instanceof AgentWaitingForPtEvent) {
                        handler.handleEvent((AgentWaitingForPtEvent)event);
                    } else if (event instanceof PersonEntersVehicleEvent) {
                        handler.handleEvent((PersonEntersVehicleEvent)event);
                    } else if (event instanceof PersonLeavesVehicleEvent) {
                        handler.handleEvent((PersonLeavesVehicleEvent)event);
                    } else if (event instanceof VehicleArrivesAtFacilityEvent) {
                        handler.handleEvent((VehicleArrivesAtFacilityEvent)event);
                    } else if (event instanceof VehicleDepartsAtFacilityEvent) {
                        handler.handleEvent((VehicleDepartsAtFacilityEvent)event);
                    } else if (event instanceof TransitDriverStartsEvent) {
                        handler.handleEvent((TransitDriverStartsEvent)event);
                    } else if (event instanceof AgentStuckEvent) {
                        handler.handleEvent((AgentStuckEvent)event);
                    } else if (event instanceof AgentMoneyEvent) {
                        handler.handleEvent((AgentMoneyEvent)event);
                    } else if (event instanceof VehicleEntersTrafficEvent) {
                        handler.handleEvent((VehicleEntersTrafficEvent)event);
                    } else if (event instanceof VehicleLeavesTrafficEvent) {
                        handler.handleEvent((VehicleLeavesTrafficEvent)event);
                    } else if (event instanceof ColdEmissionEvent) {
                        handler.handleEvent((ColdEmissionEvent)event);
                    } else if (event instanceof WarmEmissionEvent) {
                        handler.handleEvent((WarmEmissionEvent)event);
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException | RuntimeException e) {
                // The parser completes futures exceptionally only with RuntimeException, so
                // casting the cause holds; a RuntimeException thrown by a handler is kept as it
                // is. Handling stops at the first failure, and later events are not delivered.
                failure = e instanceof ExecutionException ? (RuntimeException) e.getCause() : (RuntimeException) e;
                // The rest is taken up to the end marker, so that the reader never blocks on a
                // full queue.
                try {
                    while (events.take() != StringEvent.FINAL.event) {
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }
    }

    /**
     * Pull-style XML parser that delegates parsing of events to the parser thread. Also tracks {@link ProgressObserver} updates.
     */
    private class PullEventsXmlReader {

        /**
         * Event elements seen so far, including those later dropped for a missing time or an
         * unknown type.
         */
        private long count = 0;
        /**
         * Count at which the next progress update is due, advanced in steps of 100,000.
         */
        private long nextCount = 0;

        private final BlockingQueue<StringEvent> parserQueue;
        private final BlockingQueue<Future<Event>> eventQueue;

        public PullEventsXmlReader(BlockingQueue<StringEvent> parserQueue, BlockingQueue<Future<Event>> eventQueue) {
            this.parserQueue = parserQueue;
            this.eventQueue = eventQueue;
        }

        void parse(String filename, FilePositionReporter reporter) throws UncheckedIOException {
            try {
                // An IOException from opening the file is wrapped here; XML errors are wrapped in
                // the inner parse.
                parse(IOUtils.getBufferedReader(filename, reporter), filename);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void parse(InputStream stream) throws UncheckedIOException {
            // InputStreamReader without a charset decodes with the platform default charset.
            parse(new InputStreamReader(stream), "stream");
        }

        private void parse(Reader reader, String filename) throws UncheckedIOException {
            XMLStreamReader2 myReader = null;
            try {
                WstxInputFactory myFactory = new WstxInputFactory();
                myFactory.configureForSpeed();
                // Non-fatal problems reported by the parser are printed to standard error with the
                // source name and position rather than thrown.
                myFactory.setXMLReporter(new XMLReporter() {
                    @Override
                    public void report(String message, String errorType, Object relatedInformation, Location location) {
                        System.err.println("Problem in " + filename);
                        System.err.println("at line " + location.getLineNumber() + ", column " + location.getColumnNumber());
                        System.err.println(message);
                    }
                });
                myReader = (XMLStreamReader2) myFactory.createXMLStreamReader(reader);

                AttributesGetter wrapper = new AttributesGetter(myReader);

                int event;
                boolean finished = false;
                // Stops at the closing events tag even if more input follows, or when the stream
                // has no more events.
                while (myReader.hasNext() && !finished) {
                    // nextTag skips whitespace, comments and processing instructions, but throws
                    // XMLStreamException on other non-whitespace text, which ends the read as an
                    // UncheckedIOException.
                    event = myReader.nextTag();

                    if (event == XMLStreamReader.START_ELEMENT) {
                        if ("event".equals(myReader.getLocalName())) {
                            // Attributes must be read before skipElement moves the reader past the
                            // start tag.
                            startEvent(wrapper);
                            // Skipping consumes the element's contents and its end tag, so nested
                            // elements never reach this loop and an event's END_ELEMENT never
                            // reaches the check below.
                            myReader.skipElement();
                        }
                    } else if (event == XMLStreamReader.END_ELEMENT) {
                        finished = "events".equals(myReader.getLocalName());
                    }
                }
            } catch (WstxEOFException e) {
                // An unexpected end of input, such as a truncated file, is only logged. Events
                // queued before it are still parsed and handled.
                log.info(e);
            } catch (XMLStreamException e) {
                throw new UncheckedIOException(e);
            } finally {
                // Published even when reading fails, so the count reflects how many elements were
                // seen.
                numberOfEvents = count;
                if (myReader != null) {
                    try {
                        // closeCompletely also closes the underlying Reader, which close() alone
                        // would leave open.
                        myReader.closeCompletely();
                    } catch (XMLStreamException e) {
                        log.error("problem closing stream. ", e);
                    }
                } else {
                    try {
                        // If the stream reader was never created, the Reader is closed directly so
                        // the input is not left open.
                        reader.close();
                    } catch (IOException e) {
                        log.error("problem closing stream. ", e);
                    }
                }
            }
        }

        private void startEvent(AttributesGetter atts) {
            // Checked before the increment, so updates report 0, 100000, 200000 and so on.
            if (count >= nextCount) {
                nextCount += 100000;
                if (observer != null) observer.statusUpdate(count, Double.NaN);
            }
            count++;
            String time = atts.get("time");
            // An event without a time is counted but never queued.
            if (time == null) {
                return;
            }

            String type = atts.get("type");

            try {
                // Unknown types leave event null and are dropped here, so the parser only ever
                // receives types it has a branch for.
                StringEvent event = null;
                if ("left link".equals(type)) {
                    // Each builder captures only the attributes its type needs; absent ones are
                    // stored as null values.
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "vehicle", atts.get("vehicle")});
                } else if ("entered link".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "vehicle", atts.get("vehicle")});
                } else if ("actend".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "facility", atts.get("facility"), "actType", atts.get("actType"), "x", atts.get("x"), "y", atts.get("y")});
                } else if ("actstart".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "facility", atts.get("facility"), "actType", atts.get("actType"), "x", atts.get("x"), "y", atts.get("y")});
                } else if ("arrival".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "legMode", atts.get("legMode")});
                } else if ("departure".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "legMode", atts.get("legMode")});
                } else if ("waitingForPt".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"agent", atts.get("agent"), "atStop", atts.get("atStop"), "destinationStop", atts.get("destinationStop")});
                } else if ("PersonEntersVehicle".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "vehicle", atts.get("vehicle")});
                } else if ("PersonLeavesVehicle".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "vehicle", atts.get("vehicle")});
                } else if ("VehicleArrivesAtFacility".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"vehicle", atts.get("vehicle"), "facility", atts.get("facility")});
                } else if ("VehicleDepartsAtFacility".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"vehicle", atts.get("vehicle"), "facility", atts.get("facility")});
                } else if ("TransitDriverStarts".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"driverId", atts.get("driverId"), "vehicleId", atts.get("vehicleId"), "transitLineId", atts.get("transitLineId"), "transitRouteId", atts.get("transitRouteId"), "departureId", atts.get("departureId")});
                } else if ("stuckAndAbort".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link")});
                } else if ("agentMoney".equals(type) || "personMoney".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "amount", atts.get("amount")});
                } else if ("vehicle enters traffic".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "vehicle", atts.get("vehicle"), "networkMode", atts.get("networkMode"), "relativePosition", atts.get("relativePosition")});
                } else if ("vehicle leaves traffic".equals(type)) {
                    event = new StringEvent(type, time, new String[]{"person", atts.get("person"), "link", atts.get("link"), "vehicle", atts.get("vehicle"), "networkMode", atts.get("networkMode"), "relativePosition", atts.get("relativePosition")});
                } else if ("coldEmissionEvent".equals(type) || "warmEmissionEvent".equals(type)) {
                    // Emission attributes go into a list because their number depends on the
                    // Pollutant enum.
                    List<String> values = new ArrayList<>();
                    values.add("linkId");
                    values.add(atts.get("linkId"));
                    values.add("vehicleId");
                    values.add(atts.get("vehicleId"));
                    for (Pollutant p : Pollutant.values()) {
                        String value = atts.get(p.name());
                        // If the enum name is missing, the first alternative name that is present
                        // supplies the value. It is stored under the enum name so the parser finds
                        // it there.
                        if (value == null) {
                            for (String altName : p.getAlternativeNames()) {
                                value = atts.get(altName);
                                if (value != null) {
                                    break;
                                }
                            }
                        }
                        values.add(p.name());
                        // A pollutant absent under every name is stored with a null value, which
                        // the parser skips.
                        values.add(value);
                    }
                    event = new StringEvent(type, time, values.toArray(new String[0]));
                }
                if (event != null) {
                    // The StringEvent goes to the parser and its future to the submitter, both in
                    // the same order, which keeps handler calls in file order.
                    parserQueue.put(event);
                    eventQueue.put(event.event);
                }
            } catch (InterruptedException e) {
                throw new UncheckedIOException(e);
            }
        }

    }

    /**
     * Returns the fallback only for null; a non-numeric string throws NumberFormatException. For
     * example, an absent x gives asDouble(null, NaN), which is NaN.
     */
    double asDouble(String value, double fallback) {
        if (value == null) {
            return fallback;
        } else {
            return Double.parseDouble(value);
        }
    }

    /**
     * Reads the tab-separated text format line by line on the calling thread. Each recognized line
     * goes straight to the handler, without the thread pipeline or the Id cache.
     */
    private class EventsTxtReader {

        private final EventsDistributor handler;

        private long count;

        EventsTxtReader(EventsDistributor handler) {
            this.handler = handler;
        }

        void readFile(String filename, FilePositionReporter reporter) throws UncheckedIOException {
            // try-with-resources closes the reader even when a line fails to parse.
            try (BufferedReader in = IOUtils.getBufferedReader(filename, reporter)) {
                String line;

                // The first line counts as data only if it starts with a digit; otherwise it is
                // taken as a header and skipped. A line such as "0.0\t..." is parsed, while one
                // starting with a letter, or an empty first line, is skipped.
                line = in.readLine();
                if ((line != null) && !line.isEmpty() && (line.charAt(0) >= '0') && (line.charAt(0) <= '9')) {
                    parseLine(line);
                }
                while ((line = in.readLine()) != null) {
                    parseLine(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void parseLine(String line) {
            // Progress is reported before the increment, at 0, 100000, 200000 lines and so on.
            if (count % 100_000 == 0) {
                if (observer != null) {
                    observer.statusUpdate(count, Double.NaN);
                }
            }
            count++;
            // Only lines that yield exactly seven fields are used; others are skipped without
            // notice.
            String[] result = StringUtils.explode(line, '\t', 7);
            if (result.length == 7) {
                // Field 0 is the time, 1 the agent, 3 the link, 5 a numeric flag and 6 a
                // description; fields 2 and 4 are not read. A non-numeric time or flag throws
                // NumberFormatException, which is not caught and ends the read.
                parseEvent(Double.parseDouble(result[0]),
                        Id.create(result[1]),
                        Id.create(result[3]),
                        Integer.parseInt(result[5]),
                        result[6]);
            }
        }

        private void parseEvent(double time, Id agentId, Id linkId, int flag, String description) {
            // The flag selects the event type: a line with flag 5 becomes a LinkEnterEvent and
            // flag 8 an ActivityEndEvent. Flags not listed produce no event. This format carries
            // no vehicle or mode, so those are null, and coordinates are NaN.
            switch (flag) {
                case 0:
                    handler.handleEvent(new AgentArrivalEvent(time, agentId, linkId, null));
                    break;
                case 6:
                    handler.handleEvent(new AgentDepartureEvent(time, agentId, linkId, null));
                    break;
                case 5:
                    handler.handleEvent(new LinkEnterEvent(time, agentId, linkId, null));
                    break;
                case 2:
                    handler.handleEvent(new LinkLeaveEvent(time, agentId, linkId, null));
                    break;
                case 8:
                    // The activity type is the description with its prefix removed, so the
                    // description "actend home" gives "home".
                    handler.handleEvent(new ActivityEndEvent(time, agentId, linkId, null, description.replace("actend ", ""), Double.NaN, Double.NaN));
                    break;
                case 7:
                    handler.handleEvent(new ActivityStartEvent(time, agentId, linkId, null, description.replace("actstart ", ""), Double.NaN, Double.NaN));
                    break;
            }
        }

    }

    /**
     * Reads one JSON object per line on the calling thread and dispatches it at once, tolerating a
     * limited number of malformed lines.
     */
    private class EventsNdjsonReader {

        private final EventsDistributor handler;

        private long count;
        private long nextCount = 0;

        private final ObjectMapper mapper;

        EventsNdjsonReader(EventsDistributor handler) {
            this.handler = handler;
            this.mapper = new ObjectMapper();
        }

        void parse(String filename, FilePositionReporter reporter) throws UncheckedIOException {
            try {
                // The inner parse closes the buffered reader when it finishes.
                parse(IOUtils.getBufferedReader(filename, reporter), filename);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void parse(InputStream stream) throws UncheckedIOException {
            // InputStreamReader without a charset decodes with the platform default charset; the
            // caller's stream is closed when reading ends.
            parse(new BufferedReader(new InputStreamReader(stream)), "stream");
        }

        private void parse(BufferedReader in, String filename) throws UncheckedIOException {
            // Counts failures for this read only; it becomes unparseableEvents when the read ends.
            int errorCount = 0;
            // try (in) closes the reader whether the loop finishes, hits an I/O error or rethrows
            // a parse failure.
            try (in) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        // Only java.io.UncheckedIOException and NumberFormatException count as bad
                        // lines. Any other runtime exception, such as one from a missing required
                        // field, is not caught and ends the read.
                        parseLine(line);
                    } catch (java.io.UncheckedIOException | NumberFormatException e) {
                        // Error in JSON, or a missing or non-numeric number
                        errorCount++;
                        log.error("Could not parse event: " + line, e);
                        // Up to 1000 malformed lines are logged and skipped, and the 1001st is
                        // rethrown to end the read.
                        if (errorCount > 1000) {
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // Both counts are published even when the read ends with an exception, and count
                // includes lines that failed.
                numberOfEvents = count;
                unparseableEvents = errorCount;
            }
        }

        private void parseLine(String line) {
            // Checked before the increment, so progress is reported at 0, 100000, 200000 lines and
            // so on.
            if (count >= nextCount) {
                nextCount += 100000;
                if (observer != null) observer.statusUpdate(count, Double.NaN);
            }
            // Incremented before the JSON is parsed, so a line that fails is still counted as an
            // event.
            count++;

            JsonNode node = Json.parse(line);
            // An absent type reads as "" and matches no event type. The time is parsed from its
            // text form, so both a JSON number and a numeric string are accepted; an absent time
            // reads as "" and fails the parse.
            String type = node.path("type").asText();
            double time = Double.parseDouble(node.path("time").asText());
            parseEvent(type, time, node);
        }

        /**
         * Same lookup as the XML parser's and on the same map, so an id read by either reader
         * reuses one Id for as long as this instance lives.
         */
        private Id id(String id) {
            if (id == null) {
                return null;
            }
            Id i = idCache.get(id);
            if (i == null) {
                i = Id.create(id);
                idCache.put(id, i);
            }
            return i;
        }

        /**
         * node.get returns Java null only for a missing field. A JSON null value is a NullNode
         * whose text is "null", which becomes an Id for that text.
         */
        private Id id(JsonNode n) {
            if (n == null) {
                return null;
            }
            return id(n.asText());
        }

        private double getOptionalDouble(JsonNode node) {
            if (node == null) {
                return Double.NaN;
            }
            return Double.parseDouble(node.asText());
        }

        private void parseEvent(String eventType, double time, JsonNode node) {
            if ("left link".equals(eventType)) {
                handler.handleEvent(new LinkLeaveEvent(time, id(node.get("person")), id(node.get("link")), id(node.get("vehicle"))));
            } else if ("entered link".equals(eventType)) {
                handler.handleEvent(new LinkEnterEvent(time, id(node.get("person")), id(node.get("link")), id(node.get("vehicle"))));
            } else if ("actend".equals(eventType)) {
                // actType is required; x and y are optional and parsed from their text, so both
                // "12.5" and 12.5 are accepted.
                handler.handleEvent(new ActivityEndEvent(time, id(node.get("person")), id(node.get("link")),
                        id(node.get("facility")), node.get("actType").asText(), node.has("x") ? Double.parseDouble(node.get("x").asText()) : Double.NaN, node.has("y") ? Double.parseDouble(node.get("y").asText()) : Double.NaN));
            } else if ("actstart".equals(eventType)) {
                handler.handleEvent(new ActivityStartEvent(time, id(node.get("person")), id(node.get("link")),
                        id(node.get("facility")), node.get("actType").asText(), node.has("x") ? Double.parseDouble(node.get("x").asText()): Double.NaN, node.has("y") ? Double.parseDouble(node.get("y").asText()) : Double.NaN));
            } else if ("arrival".equals(eventType)) {
                // A missing legMode gives a null mode; interning makes equal modes share one
                // string instance.
                String legMode = node.has("legMode") ? node.get("legMode").asText() : null;
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentArrivalEvent(time, id(node.get("person")), id(node.get("link")), mode));
            } else if ("departure".equals(eventType)) {
                String legMode = node.has("legMode") ? node.get("legMode").asText() : null;
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentDepartureEvent(time, id(node.get("person")), id(node.get("link")), mode));
            } else if ("waitingForPt".equals(eventType)) {
                handler.handleEvent(new AgentWaitingForPtEvent(time, id(node.get("agent")), id(node.get("atStop")), id(node.get("destinationStop"))));
            } else if ("PersonEntersVehicle".equals(eventType)) {
                handler.handleEvent(new PersonEntersVehicleEvent(time, id(node.get("person")), id(node.get("vehicle"))));
            } else if ("PersonLeavesVehicle".equals(eventType)) {
                handler.handleEvent(new PersonLeavesVehicleEvent(time, id(node.get("person")), id(node.get("vehicle"))));
            } else if ("VehicleArrivesAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleArrivesAtFacilityEvent(time, id(node.get("vehicle")), id(node.get("facility"))));
            } else if ("VehicleDepartsAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleDepartsAtFacilityEvent(time, id(node.get("vehicle")), id(node.get("facility"))));
            } else if ("TransitDriverStarts".equals(eventType)) {
                handler.handleEvent(new TransitDriverStartsEvent(time, id(node.get("driverId")), id(node.get("vehicleId")), id(node.get("transitLineId")), id(node.get("transitRouteId")), id(node.get("departureId"))));
            } else if ("stuckAndAbort".equals(eventType)) {
                handler.handleEvent(new AgentStuckEvent(time, id(node.get("person")), id(node.get("link"))));
            } else if ("agentMoney".equals(eventType) || "personMoney".equals(eventType)) {
                // The amount is required, and a non-numeric amount throws NumberFormatException,
                // which counts the line as unparseable.
                handler.handleEvent(new AgentMoneyEvent(time, id(node.get("person")), Double.parseDouble(node.get("amount").asText())));
            } else if ("vehicle enters traffic".equals(eventType)) {
                // networkMode and relativePosition are required here, as in the XML path.
                handler.handleEvent(new VehicleEntersTrafficEvent(time, id(node.get("person")), id(node.get("link")), id(node.get("vehicle")), node.get("networkMode").asText().intern(), Double.parseDouble(node.get("relativePosition").asText())));
            } else if ("vehicle leaves traffic".equals(eventType)) {
                handler.handleEvent(new VehicleLeavesTrafficEvent(time, id(node.get("person")), id(node.get("link")), id(node.get("vehicle")), node.get("networkMode").asText().intern(), Double.parseDouble(node.get("relativePosition").asText())));
            } else if ("coldEmissionEvent".equals(eventType)) {
                JsonNode value;
                EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);
                // Unlike the XML path, only the enum names are looked up; values under alternative
                // names are not read.
                for (Pollutant p : Pollutant.values()) {
                    value = node.get(p.name());
                    if (value != null) {
                        values.put(p, Double.parseDouble(value.asText()));
                    }
                }
                handler.handleEvent(new ColdEmissionEvent(time, id(node.get("linkId")), id(node.get("vehicleId")), values));
            } else if ("warmEmissionEvent".equals(eventType)) {
                JsonNode value;
                EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);
                // Same extraction as the cold-emission branch, feeding a WarmEmissionEvent
                // instead.
                for (Pollutant p : Pollutant.values()) {
                    value = node.get(p.name());
                    if (value != null) {
                        values.put(p, Double.parseDouble(value.asText()));
                    }
                }
                handler.handleEvent(new WarmEmissionEvent(time, id(node.get("linkId")), id(node.get("vehicleId")), values));
            }
        }

    }

}
