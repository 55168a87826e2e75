/*
 * Reads MATSim event records from tab-separated text, XML or newline-delimited JSON and turns each
 * recognised record into a typed event object that it hands to an EventsDistributor. The file
 * suffix picks the format, and each call builds a fresh inner reader for that format. The XML and
 * NDJSON readers share the outer idCache, so most equal id strings map to one Id instance across
 * every read made through this object. When a parse ends they also write the outer counters, so
 * the getters reflect only the latest XML or NDJSON read. An optional ProgressObserver gets a
 * status update for the first record and then every 100000 records; records of unknown type are
 * counted but not delivered.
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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

public class MatsimEventsReader {
    private final static Logger log = LogManager.getLogger(MatsimEventsReader.class);

    /**
     * Null means no progress updates; the field is read at each update, not copied into the inner
     * readers.
     */
    private ProgressObserver observer = null;
    /**
     * Maps each id string to a single Id, shared by the XML and NDJSON readers; entries are never
     * removed, so it grows with the number of distinct ids over all reads made through this
     * object.
     */
    private final HashMap<String, Id> idCache = new HashMap<>();

    public void setProgressObserver(ProgressObserver observer) {
        this.observer = observer;
    }

    /**
     * Read a file with MATSim events and send them to a handler. The file can be compressed (gz, bz2 or zst).
     * The file can be either a MATSim events txt file, a xml file or a ndjson file.
     *
     * @param filename Filename of events file.
     * @param handler Event handler where events will be sent to.
     */
    public void streamEventsFromFile(String filename, EventsDistributor handler) throws UncheckedIOException {
        // Same as the three-argument form, but passes no position reporter.
        streamEventsFromFile(filename, handler, null);
    }

    /**
     * Read a file with MATSim events and send them to a handler. The file can be compressed (gz, bz2 or zst).
     * The file can be either a MATSim events txt file, a xml file or a ndjson file.
     *
     * @param filename Filename of events file.
     * @param handler Event handler where events will be sent to.
     * @param reporter Position reporter.
     */
    public void streamEventsFromFile(String filename, EventsDistributor handler, FilePositionReporter reporter) throws UncheckedIOException {
        // Lowercasing with Locale.ROOT makes the suffix match case-insensitive and independent of
        // the default locale, so "Run.Events.XML.GZ" becomes "run.events.xml.gz" and goes to the
        // XML reader.
        String lcFilename = filename.toLowerCase(Locale.ROOT);
        // Only the listed plain or compressed suffix pairs are accepted; any other ending, such as
        // ".csv", falls through to the exception.
        if (lcFilename.endsWith(".txt") || lcFilename.endsWith(".txt.gz") || lcFilename.endsWith(".txt.bz2") || lcFilename.endsWith(".txt.zst")) {
            new EventsTxtReader(handler).readFile(filename, reporter);
        } else if (lcFilename.endsWith(".xml") || lcFilename.endsWith(".xml.gz") || lcFilename.endsWith(".xml.bz2") || lcFilename.endsWith(".xml.zst")) {
            new PullEventsXmlReader(handler).parse(filename, reporter);
        } else if (lcFilename.endsWith(".ndjson") || lcFilename.endsWith(".ndjson.gz") || lcFilename.endsWith(".ndjson.bz2") || lcFilename.endsWith(".ndjson.zst")) {
            new EventsNdjsonReader(handler).parse(filename, reporter);
        } else
            throw new UncheckedIOException("File format not recognized.");
    }

    /**
     * Read a stream with MATSim events in xml format and send them to a handler.
     *
     * @param stream Stream with xml events.
     * @param handler Event handler where events will be sent to.
     */
    public void streamXmlEventsFromStream(final InputStream stream, EventsDistributor handler) throws IOException {
        // The stream is decoded with the platform default charset and is closed when parsing ends,
        // whether or not it succeeds.
        new PullEventsXmlReader(handler).parse(stream);
    }

    /**
     * Read a stream with MATSim events in ndjson format and send them to a handler.
     *
     * @param stream Stream with ndjson events.
     * @param handler Event handler where events will be sent to.
     */
    public void streamNdjsonEventsFromStream(final InputStream stream, EventsDistributor handler) throws IOException {
        // The stream is decoded with the platform default charset and closed by the reader's
        // try-with-resources when parsing ends.
        new EventsNdjsonReader(handler).parse(stream);
    }

    /**
     * Written only by the XML and NDJSON readers, in a finally block, so it holds the record count
     * of the latest such parse even if it failed; text-file reads leave it unchanged.
     */
    private long numberOfEvents = 0;
    /**
     * Written only by the NDJSON reader; it keeps its old value after XML or text reads.
     */
    private long unparseableEvents = 0;

    /**
     * Reads attributes of the element the XML reader is currently on, so it is valid only while
     * that reader stays on the event's start tag; startEvent must finish before skipElement moves
     * on.
     */
    private static class AttributesGetter {
        private final XMLStreamReader2 reader;

        AttributesGetter(XMLStreamReader2 reader) {
            this.reader = reader;
        }

        public String get(String attName) {
            // The empty namespace URI selects attributes written without a namespace prefix.
            return this.reader.getAttributeValue("", attName);
        }
    }

    public long getNumberOfEvents() {
        return numberOfEvents;
    }

    public long getNumberOfUnparseableEvents() {
        return unparseableEvents;
    }

    private class PullEventsXmlReader {
        private final EventsDistributor handler;

        /**
         * Counts every event element seen, including ones without a time or with an unknown type.
         */
        private long count = 0;
        /**
         * Threshold for the next progress update; starting at 0 makes the first event trigger an
         * update.
         */
        private long nextCount = 0;

        PullEventsXmlReader(EventsDistributor handler) {
            this.handler = handler;
        }

        void parse(String filename, FilePositionReporter reporter) throws UncheckedIOException {
            try {
                this.parse(IOUtils.getBufferedReader(filename, reporter), filename);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void parse(InputStream stream) throws UncheckedIOException {
            // Wrapping in a Reader means characters are decoded with the default charset, so the
            // encoding declared in the XML prolog does not affect decoding.
            this.parse(new InputStreamReader(stream), "stream");
        }

        private void parse(Reader reader, String filename) throws UncheckedIOException {
            XMLStreamReader2 myReader = null;
            try {
                WstxInputFactory myFactory = new WstxInputFactory();
                myFactory.configureForSpeed();
                // Turns off resolution of external entities, so the parser does not read other
                // files or URLs named in the document.
                myFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                // XMLReporter gets only non-fatal problems, which are printed to stderr with the
                // source name and position; fatal errors still arrive as XMLStreamException.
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

                boolean finished = false;
                while (!finished && myReader.hasNext()) {
                    // nextTag skips whitespace and comments and returns only start or end tags;
                    // non-whitespace text between tags makes it throw XMLStreamException.
                    int event = myReader.nextTag();
                    switch (event) {
                        case XMLStreamConstants.START_ELEMENT:
                            if ("event".equals(myReader.getLocalName())) {
                                this.startEvent(wrapper);
                                // Moves past the matching end tag, so child elements inside an
                                // event are never dispatched and the event's own end tag never
                                // reaches the END_ELEMENT case.
                                myReader.skipElement();
                            }
                            break;

                        case XMLStreamConstants.END_ELEMENT:
                            // The loop ends at the first closing events tag, so anything after it
                            // in the input is not read.
                            finished = "events".equals(myReader.getLocalName());
                            break;
                    }
                }
            } catch (WstxEOFException e) {
                // A truncated input, such as a cut-off compressed file, is only logged; events
                // delivered before the cut stay delivered and the call returns normally.
                log.info(e);
            } catch (XMLStreamException e) {
                throw new UncheckedIOException(e);
            } finally {
                // Runs in finally, so the count is recorded even when parsing throws.
                numberOfEvents = count;
                if (myReader != null) {
                    try {
                        // closeCompletely also closes the underlying Reader; the else branch
                        // covers failure before the stream reader was created.
                        myReader.closeCompletely();
                    } catch (XMLStreamException e) {
                        log.error("problem closing stream. ", e);
                    }
                } else {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("problem closing stream. ", e);
                    }
                }
            }
        }

        /**
         * Returns the cached Id for the string, creating and storing it on first sight; null
         * passes through, so an absent attribute gives a null id.
         */
        private Id id(String id) {
            if (id == null)
                return null;

            Id i = idCache.get(id);
            if (i == null) {
                i = Id.create(id);
                idCache.put(id, i);
            }

            return i;
        }

        private void startEvent(AttributesGetter atts) {
            // The check runs before the increment: at count 0 it reports 0 and sets nextCount to
            // 100000, and when count reaches 100000 it reports 100000 and moves the threshold to
            // 200000.
            if (this.count >= this.nextCount) {
                this.nextCount += 100000;
                if (observer != null) {
                    observer.statusUpdate(this.count, Double.NaN);
                }
            }
            this.count++;

            String time_str = atts.get("time");
            // An event without a time attribute is counted but never delivered.
            if (time_str == null) {
                return;
            }

            double time = StringToDouble.toDouble(time_str);
            String eventType = atts.get("type");

            // Type names are compared exactly and case-sensitively; an unknown or missing type
            // matches no branch and delivers nothing.
            if ("left link".equals(eventType)) {
                handler.handleEvent(new LinkLeaveEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        this.id(atts.get("vehicle"))));

            } else if ("entered link".equals(eventType)) {
                handler.handleEvent(new LinkEnterEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        this.id(atts.get("vehicle"))));

            } else if ("actend".equals(eventType)) {
                handler.handleEvent(new ActivityEndEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        atts.get("facility") == null ? null : Id.create(atts.get("facility")),
                        atts.get("actType"),
                        asDouble(atts.get("x"), Double.NaN),
                        asDouble(atts.get("y"), Double.NaN)));

            } else if ("actstart".equals(eventType)) {
                handler.handleEvent(new ActivityStartEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        atts.get("facility") == null ? null : Id.create(atts.get("facility")),
                        atts.get("actType"),
                        asDouble(atts.get("x"), Double.NaN),
                        asDouble(atts.get("y"), Double.NaN)));

            } else if ("arrival".equals(eventType)) {
                String legMode = atts.get("legMode");
                // Interning lets equal mode strings from many events share one String instance; a
                // missing legMode stays null.
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentArrivalEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        mode));

            } else if ("departure".equals(eventType)) {
                String legMode = atts.get("legMode");
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentDepartureEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        mode));

            } else if ("waitingForPt".equals(eventType)) {
                // This type reads its person id from the "agent" attribute, not "person".
                handler.handleEvent(new AgentWaitingForPtEvent(time,
                        this.id(atts.get("agent")),
                        this.id(atts.get("atStop")),
                        this.id(atts.get("destinationStop"))));


            } else if ("PersonEntersVehicle".equals(eventType)) {
                handler.handleEvent(new PersonEntersVehicleEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("vehicle"))));

            } else if ("PersonLeavesVehicle".equals(eventType)) {
                handler.handleEvent(new PersonLeavesVehicleEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("vehicle"))));

            } else if ("VehicleArrivesAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleArrivesAtFacilityEvent(time,
                        this.id(atts.get("vehicle")),
                        this.id(atts.get("facility"))));

            } else if ("VehicleDepartsAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleDepartsAtFacilityEvent(time,
                        this.id(atts.get("vehicle")),
                        this.id(atts.get("facility"))));

            } else if ("TransitDriverStarts".equals(eventType)) {
                handler.handleEvent(new TransitDriverStartsEvent(time,
                        this.id(atts.get("driverId")),
                        this.id(atts.get("vehicleId")),
                        this.id(atts.get("transitLineId")),
                        this.id(atts.get("transitRouteId")),
                        this.id(atts.get("departureId"))));

            } else if ("stuckAndAbort".equals(eventType)) {
                handler.handleEvent(new AgentStuckEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link"))));

            } else if ("agentMoney".equals(eventType) || "personMoney".equals(eventType)) {
                // The amount is required: Double.parseDouble on a missing attribute throws
                // NullPointerException and ends the parse.
                handler.handleEvent(new AgentMoneyEvent(time,
                        this.id(atts.get("person")),
                        Double.parseDouble(atts.get("amount"))));

            } else if ("vehicle enters traffic".equals(eventType)) {
                // networkMode and relativePosition are required here; if either is missing, the
                // resulting NullPointerException ends the parse.
                handler.handleEvent(new VehicleEntersTrafficEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        this.id(atts.get("vehicle")),
                        atts.get("networkMode").intern(),
                        Double.parseDouble(atts.get("relativePosition"))));

            } else if ("vehicle leaves traffic".equals(eventType)) {
                handler.handleEvent(new VehicleLeavesTrafficEvent(time,
                        this.id(atts.get("person")),
                        this.id(atts.get("link")),
                        this.id(atts.get("vehicle")),
                        atts.get("networkMode").intern(),
                        Double.parseDouble(atts.get("relativePosition"))));

            } else if ("coldEmissionEvent".equals(eventType)) {
                EnumMap<Pollutant,Double> values = new EnumMap<>(Pollutant.class);

                // Each pollutant is looked up under its enum name first, then under each
                // alternative name. The alternative loop does not stop early, so if two
                // alternatives are present the later one's value wins. Pollutants found under no
                // name are left out of the map rather than stored as zero.
                for (Pollutant p : Pollutant.values()) {

                    String value = atts.get(p.name());
                    if (value != null)
                        values.put(p, Double.parseDouble(value));
                    else {
                        for (String altName : p.getAlternativeNames()) {
                            value = atts.get(altName);
                            if (value != null)
                                values.put(p, Double.parseDouble(value));
                        }
                    }
                }

                // Emission events take their ids from the "linkId" and "vehicleId" attributes, not
                // "link" and "vehicle".
                handler.handleEvent(new ColdEmissionEvent(time,
                        this.id(atts.get("linkId")),
                        this.id(atts.get("vehicleId")),
                        values));

            } else if ("warmEmissionEvent".equals(eventType)) {
                EnumMap<Pollutant,Double> values = new EnumMap<>(Pollutant.class);

                for (Pollutant p : Pollutant.values()) {

                    String value = atts.get(p.name());
                    if (value != null)
                        values.put(p, Double.parseDouble(value));
                    else {
                        for (String altName : p.getAlternativeNames()) {
                            value = atts.get(altName);
                            if (value != null)
                                values.put(p, Double.parseDouble(value));
                        }
                    }
                }

                handler.handleEvent(new WarmEmissionEvent(time,
                        this.id(atts.get("linkId")),
                        this.id(atts.get("vehicleId")),
                        values));

            }
        }
    }

    /**
     * Returns fallback only for null; a present but non-numeric string throws
     * NumberFormatException.
     */
    double asDouble(String value, double fallback) {
        if (value == null) {
            return fallback;
        } else {
            return Double.parseDouble(value);
        }
    }

    /**
     * Reads tab-separated lines: column 0 is the time, 1 the agent, 3 the link, 5 the numeric flag
     * and 6 the description; columns 2 and 4 are ignored. It creates Ids without idCache and does
     * not update the outer counters.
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
                String line = in.readLine(); // read header
                // The first line is skipped as a header unless it starts with a digit, so
                // "TIME\tID..." is dropped while "21600.0\t..." is parsed as an event.
                if (line != null && !line.isEmpty() && (line.charAt(0) >= '0') && (line.charAt(0) <= '9')) { // seem not to have a header but actual values
                    this.parseLine(line);
                }
                while ((line = in.readLine()) != null) {
                    this.parseLine(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void parseLine(String line) {
            // Checked before the increment, so updates fire at counts 0, 100000, 200000 and so on;
            // every line is counted, including ones that are later skipped.
            if ((this.count % 100000) == 0) {
                if (observer != null) {
                    observer.statusUpdate(this.count, Double.NaN);
                }
            }

            this.count++;
            String[] result = StringUtils.explode(line, '\t', 7);
            // Lines that do not split into exactly seven fields are skipped silently.
            if (result.length == 7) {
                // A malformed time, agent or flag throws NumberFormatException, which the
                // IOException catch does not handle, so it reaches the caller.
                parseEvent(
                        Double.parseDouble(result[0]),
                        Id.create(result[1]),
                        Id.create(result[3]),
                        Integer.parseInt(result[5]),
                        result[6]);
            }
        }

        private void parseEvent(final double time, final Id agentId, final Id linkId, final int flag, final String description) {
            // Flag values other than 0, 2, 5, 6, 7 and 8 are ignored. Events built here carry no
            // vehicle, mode or facility and have NaN coordinates.
            switch (flag) {
                case 0:
                    this.handler.handleEvent(new AgentArrivalEvent(time, agentId, linkId, null));
                    break;
                case 2:
                    this.handler.handleEvent(new LinkLeaveEvent(time, agentId, linkId, null));
                    break;
                case 5:
                    this.handler.handleEvent(new LinkEnterEvent(time, agentId, linkId, null));
                    break;
                case 6:
                    this.handler.handleEvent(new AgentDepartureEvent(time, agentId, linkId, null));
                    break;
                case 7:
                    // The activity type is the description with every "actstart " removed, so
                    // "actstart home" gives "home".
                    this.handler.handleEvent(new ActivityStartEvent(time, agentId, linkId, null, description.replace("actstart ", ""), Double.NaN, Double.NaN));
                    break;
                case 8:
                    this.handler.handleEvent(new ActivityEndEvent(time, agentId, linkId, null, description.replace("actend ", ""), Double.NaN, Double.NaN));
                    break;
            }
        }
    }

    /**
     * Parses one JSON object per line and tolerates a bounded number of bad lines.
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
                this.parse(IOUtils.getBufferedReader(filename, reporter), filename);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void parse(InputStream stream) throws UncheckedIOException {
            // Bytes are decoded with the platform default charset.
            this.parse(new BufferedReader(new InputStreamReader(stream)), "stream");
        }

        private void parse(BufferedReader in, String filename) throws UncheckedIOException {
            // Up to 1000 bad lines are logged and skipped; the 1001st makes errorCount 1001, which
            // exceeds the limit and is rethrown.
            int errorCount = 0;
            try (in) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        this.parseLine(line);
                    } catch (java.io.UncheckedIOException | NumberFormatException e) {
                        // Invalid JSON, or a missing or non-numeric number
                        errorCount++;
                        log.error("Could not parse event: " + line, e);
                        if (errorCount > 1000) {
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // Runs in finally, so both counters are set even when the error limit is reached
                // or reading fails.
                numberOfEvents = count;
                unparseableEvents = errorCount;
            }
        }

        private void parseLine(String line) {
            if (this.count >= this.nextCount) {
                this.nextCount += 100000;
                if (observer != null) {
                    observer.statusUpdate(this.count, Double.NaN);
                }
            }
            // Incremented before parsing, so lines that fail to parse are included in
            // numberOfEvents as well as in unparseableEvents.
            this.count++;

            JsonNode node = Json.parse(line);

            // An absent type reads as "" and matches no event type. The time is read as text, so
            // both numeric and string JSON values are accepted; an absent time reads as "" and
            // fails the parse.
            String type = node.path("type").asText();
            double time = Double.parseDouble(node.path("time").asText());

            parseEvent(type, time, node);
        }

        private Id id(String id) {
            if (id == null)
                return null;

            Id i = idCache.get(id);
            if (i == null) {
                i = Id.create(id);
                idCache.put(id, i);
            }

            return i;
        }

        /**
         * node.get returns null for a missing field, which gives a null id; an explicit JSON null
         * has asText "null", so it becomes an Id for the string "null".
         */
        private Id id(JsonNode n) {
            if (n == null)
                return null;

            return this.id(n.asText());
        }

        private double getOptionalDouble(JsonNode node) {
            if (node == null)
                return Double.NaN;
            else
                return Double.parseDouble(node.asText());
        }

        private void parseEvent(final String eventType, final double time, final JsonNode node) {
            if ("left link".equals(eventType)) {
                handler.handleEvent(new LinkLeaveEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id(node.get("vehicle"))));

            } else if ("entered link".equals(eventType)) {
                handler.handleEvent(new LinkEnterEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id(node.get("vehicle"))));

            } else if ("actend".equals(eventType)) {
                // actType is required, since get returns null when it is missing and asText then
                // throws. x and y fall back to NaN only when absent. Unlike the XML reader, the
                // facility id here goes through idCache.
                handler.handleEvent(new ActivityEndEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id( node.get("facility")),
                    node.get("actType").asText(),
                    node.has("x") ? Double.parseDouble(node.get("x").asText()) : Double.NaN,
                    node.has("y") ? Double.parseDouble(node.get("y").asText()) : Double.NaN));

            } else if ("actstart".equals(eventType)) {
                handler.handleEvent(new ActivityStartEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id(node.get("facility")),
                    node.get("actType").asText(),
                    node.has("x") ? Double.parseDouble(node.get("x").asText()) : Double.NaN,
                    node.has("y") ? Double.parseDouble(node.get("y").asText()) : Double.NaN));

            } else if ("arrival".equals(eventType)) {
                // An absent legMode gives a null mode, as in the xml reader.
                String legMode = node.has("legMode") ? node.get("legMode").asText() : null;
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentArrivalEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    mode));

            } else if ("departure".equals(eventType)) {
                String legMode = node.has("legMode") ? node.get("legMode").asText() : null;
                String mode = legMode == null ? null : legMode.intern();
                handler.handleEvent(new AgentDepartureEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    mode));

            } else if ("waitingForPt".equals(eventType)) {
                handler.handleEvent(new AgentWaitingForPtEvent(time,
                    this.id(node.get("agent")),
                    this.id(node.get("atStop")),
                    this.id(node.get("destinationStop"))));


            } else if ("PersonEntersVehicle".equals(eventType)) {
                handler.handleEvent(new PersonEntersVehicleEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("vehicle"))));

            } else if ("PersonLeavesVehicle".equals(eventType)) {
                handler.handleEvent(new PersonLeavesVehicleEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("vehicle"))));

            } else if ("VehicleArrivesAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleArrivesAtFacilityEvent(time,
                    this.id(node.get("vehicle")),
                    this.id(node.get("facility"))));

            } else if ("VehicleDepartsAtFacility".equals(eventType)) {
                handler.handleEvent(new VehicleDepartsAtFacilityEvent(time,
                    this.id(node.get("vehicle")),
                    this.id(node.get("facility"))));

            } else if ("TransitDriverStarts".equals(eventType)) {
                handler.handleEvent(new TransitDriverStartsEvent(time,
                    this.id(node.get("driverId")),
                    this.id(node.get("vehicleId")),
                    this.id(node.get("transitLineId")),
                    this.id(node.get("transitRouteId")),
                    this.id(node.get("departureId"))));

            } else if ("stuckAndAbort".equals(eventType)) {
                handler.handleEvent(new AgentStuckEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link"))));

            } else if ("agentMoney".equals(eventType) || "personMoney".equals(eventType)) {
                // A missing amount makes node.get return null, and the asText call throws
                // NullPointerException, which the line-level catch does not handle.
                handler.handleEvent(new AgentMoneyEvent(time,
                    this.id(node.get("person")),
                    Double.parseDouble(node.get("amount").asText())));

            } else if ("vehicle enters traffic".equals(eventType)) {
                // networkMode and relativePosition must both be present, or the asText call throws
                // outside the tolerated exception types.
                handler.handleEvent(new VehicleEntersTrafficEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id(node.get("vehicle")),
                    node.get("networkMode").asText().intern(),
                    Double.parseDouble(node.get("relativePosition").asText())));

            } else if ("vehicle leaves traffic".equals(eventType)) {
                handler.handleEvent(new VehicleLeavesTrafficEvent(time,
                    this.id(node.get("person")),
                    this.id(node.get("link")),
                    this.id(node.get("vehicle")),
                    node.get("networkMode").asText().intern(),
                    Double.parseDouble(node.get("relativePosition").asText())));

            } else if ("coldEmissionEvent".equals(eventType)) {
                EnumMap<Pollutant,Double> values = new EnumMap<>(Pollutant.class);

                // Only each pollutant's enum name is looked up here, not its alternative names as
                // in the XML reader; missing pollutants are left out of the map.
                for (Pollutant p : Pollutant.values()) {

                    JsonNode value = node.get(p.name());
                    if (value != null)
                        values.put(p, Double.parseDouble(value.asText()));
                }

                handler.handleEvent(new ColdEmissionEvent(time,
                    this.id(node.get("linkId")),
                    this.id(node.get("vehicleId")),
                    values));

            } else if ("warmEmissionEvent".equals(eventType)) {
                EnumMap<Pollutant,Double> values = new EnumMap<>(Pollutant.class);

                // Same lookup as the cold case: a pollutant is included only when a field with its
                // exact enum name exists.
                for (Pollutant p : Pollutant.values()) {
                    JsonNode value = node.get(p.name());
                    if (value != null)
                        values.put(p, Double.parseDouble(value.asText()));
                }

                handler.handleEvent(new WarmEmissionEvent(time,
                    this.id(node.get("linkId")),
                    this.id(node.get("vehicleId")),
                    values));

            }
        }
    }
}
