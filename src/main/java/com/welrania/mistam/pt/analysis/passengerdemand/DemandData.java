/*
 * Accumulates passenger demand per transit line and per stop-to-stop segment. addData finds or
 * creates the line's record and then the segment's record. It appends the boarding Ids and times
 * at the from-stop, the alighting Ids and times at the to-stop, and one snapshot of the riders
 * with its time. Repeated calls for the same line and segment append to the same lists rather than
 * replacing them. The package-private getters hand out the live collections for reading within the
 * package.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemandData {

	private final Map<Id, LineData> lineData = new HashMap<Id, LineData>();

	/**
	 * A null Id list, or a null times list, skips just that part. Ids and times are appended side
	 * by side, so index i of the times belongs to index i of the Ids only if each pair has equal
	 * length, as DemandCollector builds them.
	 */
	public void addData(Id lineId, Id fromStopId, Id toStopId, List<Id> enteringAtFromStop,
			List<Double> enterTimesAtFromStop, List<Id> leavingAtToStop, List<Double> leaveTimesAtToStop,
			Collection<Id> passengers, double departureTime) {
		LineData ld = getLineData(lineId, true);
		SegmentData sd = getSegmentData(ld, fromStopId, toStopId, true);
		if (enteringAtFromStop != null && enterTimesAtFromStop != null) {
			sd.addEnteringPersonIds(enteringAtFromStop, enterTimesAtFromStop);
		}
		if (leavingAtToStop != null && leaveTimesAtToStop != null) {
			sd.addLeavingPersonIds(leavingAtToStop, leaveTimesAtToStop);
		}
		if (passengers != null) {
			sd.addPassengers(passengers, departureTime);
		}
	}

	/**
	 * Returns the map's live values view, which also shows lines added later.
	 */
	Collection<LineData> getLineData() {
		return lineData.values();
	}

	/**
	 * With createIfMissing false an unknown line yields null; otherwise a new record is stored
	 * under the Id and returned.
	 */
	private LineData getLineData(Id lineId, boolean createIfMissing) {
		LineData data = lineData.get(lineId);
		if (data == null && createIfMissing) {
			data = new LineData(lineId);
			lineData.put(lineId, data);
		}
		return data;
	}

	private SegmentData getSegmentData(LineData ld, Id fromStopId, Id toStopId, boolean createIfMissing) {
		// A fresh key object works for the lookup because RouteSegment compares and hashes its
		// stop Ids by value.
		RouteSegment seg = new RouteSegment(fromStopId, toStopId);
		SegmentData data = ld.segmentData.get(seg);
		if (data == null && createIfMissing) {
			data = new SegmentData(seg);
			ld.segmentData.put(seg, data);
		}

		return data;
	}

	public static class LineData {
		private final Id lineId;

		private final Map<RouteSegment, SegmentData> segmentData = new HashMap<RouteSegment, SegmentData>();

		public LineData(Id lineId) {
			this.lineId = lineId;
		}

		public Id getLineId() {
			return lineId;
		}

		Collection<SegmentData> getRouteSegments() {
			return segmentData.values();
		}
	}

	public static class RouteSegment {
		private final Id fromStopId;

		private final Id toStopId;

		public RouteSegment(Id fromStopId, Id toStopId) {
			this.fromStopId = fromStopId;
			this.toStopId = toStopId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RouteSegment)) {
				return false;
			}

			RouteSegment o = (RouteSegment) obj;

			boolean isEqual = false;
			// A null stop Id matches only another null, so segments with a missing stop still
			// group together.
			if (this.fromStopId == null) {
				isEqual = (o.fromStopId == null);
			} else {
				isEqual = this.fromStopId.equals(o.fromStopId);
			}
			if (!isEqual) {
				return false;
			}

			if (this.toStopId == null) {
				isEqual = (o.toStopId == null);
			} else {
				isEqual = this.toStopId.equals(o.toStopId);
			}

			return isEqual;

		}

		@Override
		public int hashCode() {
			if (this.fromStopId != null && this.toStopId != null) {
				// Since * binds tighter than ^, this is from ^ (31 * to); with hashes 1 and 2 it
				// gives 63, while the reversed segment gives 29, so direction usually changes the
				// bucket.
				return this.fromStopId.hashCode() ^ 31 * this.toStopId.hashCode();
			}
			// The different multipliers for the one-null cases only spread buckets; equals still
			// decides identity.
			if (this.fromStopId != null) {
				return this.fromStopId.hashCode() * 5;
			}
			if (this.toStopId != null) {
				return this.toStopId.hashCode() * 3;
			}
			return 41;
		}

		public Id getFromStopId() {
			return fromStopId;
		}

		public Id getToStopId() {
			return toStopId;
		}
	}

	public static class SegmentData {
		private final RouteSegment segment;

		/**
		 * Parallel to enterTimes by index, as leavingAtToStopPersonIds is to leaveTimes.
		 */
		private final List<Id> enteringAtFromStopPersonIds = new ArrayList<Id>();

		private final List<Double> enterTimes = new ArrayList<Double>();

		private final List<Id> leavingAtToStopPersonIds = new ArrayList<Id>();

		private final List<Double> leaveTimes = new ArrayList<Double>();

		private final List<PassengerInfo> passengers = new ArrayList<PassengerInfo>();

		public SegmentData(RouteSegment segment) {
			this.segment = segment;
		}

		public RouteSegment getSegment() {
			return segment;
		}

		/**
		 * Adds one PassengerInfo per call, so each recorded departure keeps its own rider list.
		 */
		public void addPassengers(Collection<Id> passengers, double time) {
			if (passengers != null) {
				this.passengers.add(new PassengerInfo(passengers, time));
			}
		}

		public void addEnteringPersonIds(Collection<Id> enteringPersonIds, Collection<Double> times) {
			enteringAtFromStopPersonIds.addAll(enteringPersonIds);
			enterTimes.addAll(times);
		}

		public void addLeavingPersonIds(Collection<Id> leavingPersonIds, Collection<Double> times) {
			leavingAtToStopPersonIds.addAll(leavingPersonIds);
			leaveTimes.addAll(times);
		}

		List<Id> getEnteringAtFromStopPersonIds() {
			return enteringAtFromStopPersonIds;
		}

		List<Double> getEnterTimes() {
			return enterTimes;
		}

		List<Id> getLeavingAtToStopPersonIds() {
			return leavingAtToStopPersonIds;
		}

		List<Double> getLeaveTimes() {
			return leaveTimes;
		}

		List<PassengerInfo> getPassengers() {
			return passengers;
		}
	}

	public static class PassengerInfo {
		private final List<Id> passengerIds;

		private final double departureTime;

		/**
		 * Copies the Ids into a new list, so the snapshot does not follow later changes to the
		 * source; null gives an empty list.
		 */
		public PassengerInfo(Collection<Id> passengerIds, double departureTime) {
			if (passengerIds == null) {
				this.passengerIds = new ArrayList<Id>();
			} else {
				this.passengerIds = new ArrayList<Id>(passengerIds);
			}
			this.departureTime = departureTime;
		}

		public double getDepartureTime() {
			return departureTime;
		}

		public List<Id> getPassengerIds() {
			return passengerIds;
		}
	}
}
