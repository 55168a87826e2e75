/*
 * Writes passenger demand from DemandData as shapefiles: writeRouteSegmentShp writes one line
 * feature per route segment with passenger counts per time slot, summed over all lines, and
 * writeStopFacilityShp writes one point feature per stop with entering and leaving counts per
 * slot. Time bins come from addTimeBin and an optional Aggregator from aggregateData, and each
 * write method reads both when it is called, so they must be set before writing. With an
 * aggregator, stop ids are replaced by group ids, and names and coordinates come from the
 * aggregator instead of the schedule. When no bin was added, both methods use one unbounded slot.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.LineData;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.PassengerInfo;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.RouteSegment;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.SegmentData;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.Time.TimeFormat;
import com.welrania.utils.data.TimeUtils;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.utils.mutable.MutableInteger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;

public class DemandShpWriter {
    private static final Logger log = LogManager.getLogger(DemandShpWriter.class);

    private final DemandData data;
    private final TransitSchedule schedule;
    private final List<TimeSlot> timeslots = new ArrayList<>();
    /**
     * Sideways shift, in coordinate units, applied to each segment line; because the shift is
     * perpendicular to the direction of travel, A-B and B-A end up on opposite sides and do not
     * overlap.
     */
    private final double offset = 15.0;
    /**
     * Null means raw stop ids are kept and names and coordinates are looked up in the schedule.
     */
    private Aggregator aggregator = null;

    public DemandShpWriter(final DemandData data,
                           final TransitSchedule schedule) {
        this.data = data;
        this.schedule = schedule;
        // The schedule is required even if an aggregator will later supply names and coordinates.
        if (this.schedule == null) throw new NullPointerException("schedule cannot be null");
    }

    /**
     * Adds a time bin for which data should be written.
     * Use Double.NEGATIVE_INFINITY and/or Double.POSITIVE_INFINITY to
     * add unbounded bins, or use Double.NaN to add completely unbounded bins.
     */
    public void addTimeBin(final double startTime, final double endTime) {
        double start = startTime;
        // NaN compares false with every number, so a NaN bound would leave the bin empty;
        // replacing it with an infinity makes that side unbounded instead.
        if (Double.isNaN(start)) {
            start = Double.NEGATIVE_INFINITY;
        }
        double end = endTime;
        if (Double.isNaN(end)) {
            end = Double.POSITIVE_INFINITY;
        }
        // No check that start is below end; a bin with start >= end catches no time. Insertion
        // order fixes the order of the per-slot attributes.
        this.timeslots.add(new TimeSlot(start, end));
    }

    /**
     * Must be called before a write method to take effect; passing null returns to raw stop ids.
     */
    public void aggregateData(Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    /**
     * Passenger counts are summed over all lines for each (possibly aggregated) segment, with one
     * "B" attribute per slot. Without an aggregator, segments whose stops are missing from the
     * schedule are logged and skipped; segments whose ends share a coordinate are skipped.
     */
    public void writeRouteSegmentShp(final String filename) throws IOException {
        int numSlots = this.timeslots.size();
        TimeSlot[] slots = null;
        if (numSlots > 0) {
            slots = this.timeslots.toArray(new TimeSlot[numSlots]);
        }
        else {
            // The local count is raised to 1 so that every per-slot loop below still runs once.
            numSlots = 1;
            // no time bins given: use a single unbounded time slot
            slots = new TimeSlot[1];
            slots[0] = new TimeSlot(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName("");
        // The feature type carries no coordinate reference system, so coordinates are written
        // exactly as the schedule or aggregator gives them.
        typeBuilder.setCRS(null);
        typeBuilder.add("the_geom", LineString.class);
        typeBuilder.add("idSegment", String.class);
        typeBuilder.add("idHst0", String.class);
        typeBuilder.add("nameHst0", String.class);
        typeBuilder.add("idHst1", String.class);
        typeBuilder.add("nameHst1", String.class);
        // generate attributes for each time slot
        for (int i = 0; i<numSlots; i++) {
            TimeSlot slot = slots[i];
            String timeDesc = TimeUtils.formatTimeWindow(slot.startTime, slot.endTime);
            // One Long attribute per slot, in the same order as the slots array, so index i here
            // matches list index i in sumData.
            typeBuilder.add("B"+timeDesc, Long.class);
        }

        SimpleFeatureType featureType = typeBuilder.buildFeatureType();
        ShapeFileWriter writer = new ShapeFileWriter(filename, featureType);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
        GeometryFactory fac = new GeometryFactory();

        // Keyed by RouteSegment, so segments from different lines are summed together only if
        // RouteSegment's equals and hashCode compare by stop ids.
        Map<RouteSegment, List<SumData>> sumData = new HashMap<>();
        // initialize additional storage type for sums per route segment
        for (LineData ld : this.data.getLineData()) {
            for (SegmentData sd : ld.getRouteSegments()) {
                RouteSegment segment = sd.getSegment();
                if (this.aggregator != null) {
                    // Both ends are mapped to group ids, so all segments between stops of the same
                    // two groups fall into one sum; a segment inside one group becomes X-X and, if
                    // the aggregator returns one coordinate per group, is dropped later as zero
                    // length.
                    segment = new RouteSegment(this.aggregator.getAggregatedId(segment.getFromStopId()),
                            this.aggregator.getAggregatedId(segment.getToStopId()));
                }
                List<SumData> list = sumData.get(segment);
                if (list == null) {
                    // One SumData per slot, created once per segment key, so later lines add to
                    // the same totals.
                    list = new ArrayList<>(numSlots);
                    for (int i=0; i<numSlots; i++) {
                        list.add(new SumData(segment));
                    }
                    sumData.put(segment, list);
                }

                // iterate over passengers who were at that stop to count how many left in this segment
                if (sd.getPassengers() != null) {
                    for (PassengerInfo info : sd.getPassengers()) {
                        for (int i=0; i<numSlots; i++) {
                            TimeSlot slot = slots[i];
                            // Half-open interval [start, end): with bins 0-3600 and 3600-7200, a
                            // departure at 3600 counts only in the second. Overlapping bins each
                            // count the same departure.
                            if (info.getDepartureTime() >= slot.startTime && info.getDepartureTime() < slot.endTime) {
                                // Adds the number of person ids of that departure, i.e. the
                                // persons aboard, not one per departure.
                                list.get(i).addPassengers(info.getPassengerIds().size());
                            }
                        }
                    }
                }
            }
        }

        // create the features
        for (Map.Entry<RouteSegment, List<SumData>> e : sumData.entrySet()) {
            RouteSegment seg = e.getKey();

            Coord fromCoord = null;
            Coord toCoord = null;
            String fromName = null;
            String toName = null;
            if (this.aggregator == null) {
                TransitStopFacility fromStop = this.schedule.getStopFacility(seg.getFromStopId());
                // Without an aggregator, a segment whose stop is not in the schedule is logged and
                // dropped together with its counts.
                if (fromStop == null) {
                    log.error("Could not find stop facility " + seg.getFromStopId());
                    continue;
                }
                TransitStopFacility toStop = this.schedule.getStopFacility(seg.getToStopId());
                if (toStop == null) {
                    log.error("Could not find stop facility " + seg.getToStopId());
                    continue;
                }

                fromCoord = fromStop.getCoord();
                toCoord = toStop.getCoord();
                fromName = fromStop.getName();
                toName = toStop.getName();
            }
            else {
                // The aggregator results are used without null checks.
                fromCoord = this.aggregator.getAggregatedCoord(seg.getFromStopId());
                toCoord = this.aggregator.getAggregatedCoord(seg.getToStopId());
                fromName = this.aggregator.getAggregatedName(seg.getFromStopId());
                toName = this.aggregator.getAggregatedName(seg.getToStopId());
            }

            // create vector orthogonal to link
            Coord offsetVector = new CoordImpl(
                    toCoord.getY() - fromCoord.getY(),
                    -toCoord.getX() + fromCoord.getX());
            // ends sharing a coordinate leave no line to draw
            if (CoordUtils.length(offsetVector) == 0) {
                // Skipping here also avoids a division by zero in the scaling below.
                continue;
            }
            // adjust length to be offset
            offsetVector = CoordUtils.scalarMult(this.offset / CoordUtils.length(offsetVector), offsetVector);

            // Both ends move by the same vector, so the drawn line stays parallel to the
            // stop-to-stop line.
            Coord fc = CoordUtils.plus(fromCoord, offsetVector);
            Coord tc = CoordUtils.plus(toCoord, offsetVector);

            LineString l = fac.createLineString(new Coordinate[] {
                    new Coordinate(fc.getX(), fc.getY()),
                    new Coordinate(tc.getX(), tc.getY())
            });
            // Values must be added in the same order as the attributes were declared: geometry,
            // segment id, from id and name, to id and name, then one count per slot.
            builder.add(l);
            // The "from-to" string serves as both the idSegment attribute and the feature id.
            String id = seg.getFromStopId() + "-" + seg.getToStopId();
            builder.add(id);
            builder.add(seg.getFromStopId());
            builder.add(fromName);
            builder.add(seg.getToStopId());
            builder.add(toName);
            for (int i=0; i<numSlots; i++) {
                builder.add(e.getValue().get(i).passengers);
            }

            SimpleFeature feature = builder.buildFeature(id);
            writer.addFeature(feature);
        }

        // Features are only collected by addFeature; they are written in one go here.
        writer.write();
    }

    /**
     * One feature per stop that is an end of any segment; "E" columns count entries at a segment's
     * from-stop and "A" columns count exits at its to-stop, per slot and summed over all lines.
     */
    public void writeStopFacilityShp(final String filename) throws IOException {
        int numSlots = this.timeslots.size();
        TimeSlot[] slots = null;
        if (numSlots > 0) {
            slots = this.timeslots.toArray(new TimeSlot[numSlots]);
        }
        else {
            numSlots = 1;
            // no time bins given: use a single unbounded time slot
            slots = new TimeSlot[1];
            slots[0] = new TimeSlot(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName("");
        typeBuilder.setCRS(null);
        typeBuilder.add("the_geom", Point.class);
        typeBuilder.add("nameHst", String.class);
        typeBuilder.add("idHst", String.class);
        // generate attributes for each time slot
        for (int i = 0; i<numSlots; i++) {
            TimeSlot slot = slots[i];
            String timeDesc = "";
            // Unbounded ends are written as "*": a slot open on both sides gives plain "E" and
            // "A", open at the start gives "E*-end", and open at the end gives "Estart-*".
            if (Double.isInfinite(slot.startTime)) {
                if (Double.isInfinite(slot.endTime)) {
                    timeDesc = "";
                }
                else {
                    timeDesc = "*-"+Time.writeTime(slot.endTime, TimeFormat.HHMM);
                }
            }
            else {
                if (Double.isInfinite(slot.endTime)) {
                    timeDesc = Time.writeTime(slot.startTime, TimeFormat.HHMM)+"-*";
                }
                else {
                    timeDesc = Time.writeTime(slot.startTime, TimeFormat.HHMM)+"-"+Time.writeTime(slot.endTime, TimeFormat.HHMM);
                }
            }
            typeBuilder.add("E" + timeDesc, Long.class);
            typeBuilder.add("A" + timeDesc, Long.class);
        }

        SimpleFeatureType featureType = typeBuilder.buildFeatureType();

        // write schema file
        ShapefileDataStore ds = new ShapefileDataStore(new File(filename).toURI().toURL());
        ds.createSchema(featureType);
        ds.dispose();

        ShapeFileWriter writer = new ShapeFileWriter(filename, featureType);
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
        GeometryFactory fac = new GeometryFactory();

        // Entry counts are keyed by each segment's from-stop and exit counts by its to-stop, so
        // one stop collects counts from every segment that starts or ends there.
        Map<Id, List<MutableInteger>> enterCounts = new HashMap<>();
        Map<Id, List<MutableInteger>> leaveCounts = new HashMap<>();
        Set<Id> stopFacilityIds = new HashSet<>();

        for (LineData ld : this.data.getLineData()) {
            for (SegmentData sd : ld.getRouteSegments()) {
                RouteSegment segment = sd.getSegment();
                // With an aggregator, counts are gathered under group ids, so all stops of a group
                // share one point.
                if (this.aggregator != null) {
                    segment = new RouteSegment(this.aggregator.getAggregatedId(segment.getFromStopId()),
                            this.aggregator.getAggregatedId(segment.getToStopId()));
                }
                // Both ends go into the set, so a stop that only ends segments still gets a
                // feature.
                stopFacilityIds.add(segment.getFromStopId());
                stopFacilityIds.add(segment.getToStopId());

                List<MutableInteger> enter = enterCounts.get(segment.getFromStopId());
                if (enter == null) {
                    enter = new ArrayList<>(numSlots);
                    for (int i=0; i<numSlots; i++) {
                        enter.add(new MutableInteger());
                    }
                    enterCounts.put(segment.getFromStopId(), enter);
                }
                List<MutableInteger> leave = leaveCounts.get(segment.getToStopId());
                if (leave == null) {
                    leave = new ArrayList<>(numSlots);
                    for (int i=0; i<numSlots; i++) {
                        leave.add(new MutableInteger());
                    }
                    leaveCounts.put(segment.getToStopId(), leave);
                }

                for (int i = 0; i<numSlots; i++) {
                    TimeSlot slot = slots[i];

                    int count = 0;
                    for (double t : sd.getEnterTimes()) {
                        // Non-short-circuit & gives the same result as && here; the interval is
                        // [start, end), as in the route segment method.
                        if (t >= slot.startTime & t < slot.endTime) {
                            count++;
                        }
                    }
                    // += adds across all segments and lines that share this from-stop.
                    enter.get(i).value += count;

                    count = 0;
                    for (double t : sd.getLeaveTimes()) {
                        if (t >= slot.startTime & t < slot.endTime) {
                            count++;
                        }
                    }
                    leave.get(i).value += count;
                }

            }
        }

        // now create one feature per stop
        for (Id id : stopFacilityIds) {
            Coord c = null;
            String name = null;
            if (this.aggregator == null){
                TransitStopFacility f = this.schedule.getStopFacility(id);
                // Without an aggregator, stops missing from the schedule are logged and skipped.
                if (f == null) {
                    log.error("Could not find stop facility " + id);
                    continue;
                }
                c = f.getCoord();
                name = f.getName();
            }
            else {
                c = this.aggregator.getAggregatedCoord(id);
                name = this.aggregator.getAggregatedName(id);
            }
            Point p = fac.createPoint(new Coordinate(c.getX(), c.getY()));
            builder.add(p);
            builder.add(name);
            builder.add(id);
            List<MutableInteger> enter = enterCounts.get(id);
            List<MutableInteger> leave = leaveCounts.get(id);

            for (int i=0; i<numSlots; i++) {
                // A stop that is never a from-stop has no entry list, and one that is never a
                // to-stop has no exit list; zero is written so the columns stay aligned.
                if (enter == null) {
                    builder.add(0L);
                }
                else {
                    // The int totals are widened to long to match the Long attributes.
                    builder.add((long)enter.get(i).value);
                }
                if (leave == null) {
                    builder.add(0L);
                }
                else {
                    builder.add((long)leave.get(i).value);
                }
            }

            SimpleFeature feature = builder.buildFeature(id.toString());
            writer.addFeature(feature);
        }

        writer.write();
    }

    /**
     * A time window [startTime, endTime); infinities mark open ends.
     */
    private static class TimeSlot {
        public final double startTime;
        public final double endTime;

        public TimeSlot(final double startTime, final double endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Running totals for one segment in one slot; writeRouteSegmentShp keeps one instance per slot
     * for each segment key.
     */
    static class SumData {
        private final DemandData.RouteSegment segment;

        long enteringAtFromStopPersons = 0;
        long leavingAtToStopPersons = 0;
        long passengers = 0;

        public SumData(DemandData.RouteSegment segment) {
            this.segment = segment;
        }

        public DemandData.RouteSegment getSegment() {
            return this.segment;
        }

        public void addPassengers(final long passengers) {
            this.passengers += passengers;
        }

        public void addEnteringPersons(final long enteringPersons) {
            this.enteringAtFromStopPersons += enteringPersons;
        }

        public void addLeavingPersons(final long leavingPersons) {
            this.leavingAtToStopPersons += leavingPersons;
        }
    }
}
