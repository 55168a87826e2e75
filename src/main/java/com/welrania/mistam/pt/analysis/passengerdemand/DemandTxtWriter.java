/*
 * Writes passenger demand as tab-separated text. dumpRawData writes the sizes of the raw
 * collections for each line and segment, ignoring bins and aggregator, while writeTxt writes a
 * header and then, for each line and (possibly aggregated) segment, entering, leaving and
 * passenger counts for each time slot. Bins and aggregator are read when writeTxt runs, so they
 * must be set first. Sums are kept per line, so a segment served by several lines gives one row
 * per line.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.LineData;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.PassengerInfo;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.RouteSegment;
import com.welrania.mistam.pt.analysis.passengerdemand.DemandData.SegmentData;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.Time.TimeFormat;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DemandTxtWriter {
    private static final Logger log = LogManager.getLogger(DemandTxtWriter.class);

    private final DemandData data;
    private final TransitSchedule schedule;
    private final List<TimeSlot> timeslots = new ArrayList<>();
    private Aggregator aggregator = null;

    /**
     * The schedule is dereferenced in writeTxt whenever no aggregator is set.
     */
    public DemandTxtWriter(final DemandData data, final TransitSchedule schedule) {
        this.data = data;
        this.schedule = schedule;
    }

    /**
     * Adds a time bin for which data should be written.
     * Use Double.NEGATIVE_INFINITY and/or Double.POSITIVE_INFINITY to
     * add unbounded bins, or use Double.NaN to add completely unbounded bins.
     */
    public void addTimeBin(final double startTime, final double endTime) {
        double start = startTime;
        // NaN compares false with everything; an infinity makes that side open instead of the bin
        // empty.
        if (Double.isNaN(start)) {
            start = Double.NEGATIVE_INFINITY;
        }
        double end = endTime;
        if (Double.isNaN(end)) {
            end = Double.POSITIVE_INFINITY;
        }
        // Insertion order sets the order of the column triples in writeTxt.
        this.timeslots.add(new TimeSlot(start, end));
    }

    /**
     * Aggregates data for the given ids using the aggregator to determine combinations of
     * stops to aggregate, or to get the stop ids.
     * The value of a segment between two stops within the aggregated group is the sum
     * of the values of all connecting segments of the original stops.
     * For example, if group A contains stops A1 and A2, and group B contains stops B1 and B2,
     * and the original segments are A1-B1 with value 3, A1-B2 with value 4, A2-B1 with value 5
     * and A2-B2 with value 6, the aggregated data for the aggregated segment A-B will be 18 (=
     * 3+4+5+6).
     */
    public void aggregateData(Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    /**
     * One row per line and segment, with no header: line id, from id, to id, number of entering
     * ids, number of leaving ids, and the number of passenger entries (departures, not persons).
     */
    public void dumpRawData(String filename) throws FileNotFoundException, IOException {
        BufferedWriter w = null;
        try {
            // UTF-8 here, while writeTxt uses ISO-8859-1.
            w = IOUtils.getBufferedWriter(filename, IOUtils.CHARSET_UTF8);

            for (DemandData.LineData ld : this.data.getLineData()) {
                for (DemandData.SegmentData sd : ld.getRouteSegments()) {
                    w.write(ld.getLineId().toString());
                    w.write('\t');
                    w.write(sd.getSegment().getFromStopId().toString());
                    w.write('\t');
                    w.write(sd.getSegment().getToStopId().toString());
                    w.write('\t');
                    w.write(Integer.toString(sd.getEnteringAtFromStopPersonIds().size()));
                    w.write('\t');
                    w.write(Integer.toString(sd.getLeavingAtToStopPersonIds().size()));
                    w.write('\t');
                    w.write(Integer.toString(sd.getPassengers().size()));
                    w.write(IOUtils.NATIVE_NEWLINE);
                }
            }
        } finally {
            // A failure on close is only logged, so an exception from the writing above still
            // reaches the caller.
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    log.error("Could not close stream.", e);
                }
            }
        }

    }

    public void writeTxt(final String filename) throws FileNotFoundException, IOException {
        int numSlots = this.timeslots.size();
        TimeSlot[] slots = null;
        if (numSlots > 0) {
            slots = this.timeslots.toArray(new TimeSlot[numSlots]);
        }
        else {
            // With no bins, a single open slot gives one E/A/B triple with no time in the column
            // names.
            numSlots = 1;
            // no time bins given: use a single unbounded time slot
            slots = new TimeSlot[1];
            slots[0] = new TimeSlot(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        BufferedWriter w = null;

        try {
            w = IOUtils.getBufferedWriter(filename, IOUtils.CHARSET_WINDOWS_ISO88591);

            // Header row; each slot then adds an E, A and B column, so two bins give six count
            // columns.
            w.write("Linie\tidSegment\tidHst0\tnameHst0\tidHst1\tnameHst1");
            for (int i=0; i<numSlots; i++) {
                TimeSlot slot = slots[i];
                String timeDesc = "";
                // Unbounded ends show as "*": open on both sides gives plain E, A, B; open at the
                // start gives "*-end"; open at the end gives "start-*".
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
                w.write("\tE");
                w.write(timeDesc);
                w.write("\tA");
                w.write(timeDesc);
                w.write("\tB");
                w.write(timeDesc);
            }
            w.write(IOUtils.NATIVE_NEWLINE);

            for (LineData ld : this.data.getLineData()) {
                // A fresh map per line, so only segments of the same line are merged, e.g. two
                // stops of one group pair on that line.
                Map<RouteSegment, List<SumData>> sumData = new HashMap<>(numSlots);

                for (SegmentData sd : ld.getRouteSegments()) {
                    RouteSegment segment = sd.getSegment();
                    if (this.aggregator != null) {
                        segment = new RouteSegment(this.aggregator.getAggregatedId(segment.getFromStopId()),
                                this.aggregator.getAggregatedId(segment.getToStopId()));
                    }
                    List<SumData> list = sumData.get(segment);
                    if (list == null) {
                        list = new ArrayList<>(numSlots);
                        // The list is added to the map before it is filled; since the map holds
                        // the same list object, the lookup below sees all slots.
                        sumData.put(segment, list);
                        for (int i = 0; i < numSlots; i++) {
                            list.add(new SumData(segment));
                        }
                    }

                    for (int i=0; i<numSlots; i++) {
                        TimeSlot slot = slots[i];
                        SumData sumSd = sumData.get(segment).get(i);
                        // iterate over passengers who entered at that stop to count how many entered this segment
                        int count = 0;
                        for (double t : sd.getEnterTimes()) {
                            // Half-open [start, end): a time equal to one bin's end counts only in
                            // the next bin.
                            if (t >= slot.startTime & t < slot.endTime) {
                                count++;
                            }
                        }
                        sumSd.addEnteringPersons(count);
                        // count passengers who left at the to-stop of this segment
                        count = 0;
                        for (double t : sd.getLeaveTimes()) {
                            if (t >= slot.startTime & t < slot.endTime) {
                                count++;
                            }
                        }
                        sumSd.addLeavingPersons(count);
                        // iterate over passengers who were at that stop to count how many left in this segment
                        for (PassengerInfo info : sd.getPassengers()) {
                            if (info.getDepartureTime() >= slot.startTime & info.getDepartureTime() < slot.endTime) {
                                // Adds the number of person ids of each departure in the slot,
                                // i.e. persons aboard.
                                sumSd.addPassengers(info.getPassengerIds().size());
                            }
                        }
                    }
                }

                for (Entry<RouteSegment, List<SumData>> sumList : sumData.entrySet()) {
                    Id fromStopId = sumList.getKey().getFromStopId();
                    Id toStopId = sumList.getKey().getToStopId();
                    // Without an aggregator, a row whose stops are missing from the schedule is
                    // logged and skipped, so the name lookups below never get null.
                    if (this.aggregator == null && (this.schedule.getStopFacility(fromStopId) == null || this.schedule.getStopFacility(toStopId) == null)) {
                        log.error("Could not find stop facility " + fromStopId + " or " + toStopId);
                        continue;
                    }
                    w.append(ld.getLineId().toString());
                    w.append('\t');
                    // The segment column is "from-to", using aggregated ids if an aggregator is
                    // set.
                    w.append(fromStopId.toString() + "-" + toStopId.toString());
                    w.append('\t');
                    w.append(fromStopId.toString());
                    w.append('\t');
                    if (this.aggregator == null) {
                        w.append(this.schedule.getStopFacility(fromStopId).getName());
                    }
                    else {
                        w.append(this.aggregator.getAggregatedName(fromStopId));
                    }
                    w.append('\t');
                    w.append(toStopId.toString());
                    w.append('\t');
                    if (this.aggregator == null) {
                        w.append(this.schedule.getStopFacility(toStopId).getName());
                    }
                    else {
                        w.append(this.aggregator.getAggregatedName(toStopId));
                    }

                    // The list is in slot order, so each triple lines up with the header columns
                    // E, A, B of the same slot.
                    for (SumData sumSd : sumList.getValue()) {
                        w.append('\t');
                        w.append(Long.toString(sumSd.enteringAtFromStopPersons));
                        w.append('\t');
                        w.append(Long.toString(sumSd.leavingAtToStopPersons));
                        w.append('\t');
                        w.append(Long.toString(sumSd.passengers));
                    }

                    w.append(IOUtils.NATIVE_NEWLINE);
                }
            }
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    // As in dumpRawData, a close failure is logged and not rethrown.
                    log.error("could not close stream.", e);
                }
            }
        }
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
     * Totals for one segment of one line in one slot; all three fields end up in a row of
     * writeTxt.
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
