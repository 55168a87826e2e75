/*
 * Records each transit driver start as an assignment (vehicle, driver, line, route, departure,
 * start time) and files the same record in two time-keyed sorted maps, one per vehicle and one per
 * driver. Queries return the assignment whose start time is the latest at or before the asked
 * time. A new start for a vehicle sets the end time on the assignment it replaces.
 */
package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class VehicleAssignmentTracker implements TransitDriverStartsEventHandler {

	/**
	 * Per vehicle, maps each driver start time to its assignment.
	 */
	protected final Map<Id, NavigableMap<Double, VehicleData>> vehData = new HashMap<Id, NavigableMap<Double, VehicleData>>();
	/**
	 * Per driver, holds the same objects as vehData, so an end time set through a vehicle also
	 * shows here.
	 */
	protected final Map<Id, NavigableMap<Double, VehicleData>> driverData = new HashMap<Id, NavigableMap<Double, VehicleData>>();

	public VehicleAssignmentTracker() {
	}

	@Override
	public void handleEvent(final TransitDriverStartsEvent event) {
		NavigableMap<Double, VehicleData> timeMap = this.vehData.get(event.getVehicleId());
		VehicleData data = new VehicleData(event.getVehicleId(), event.getDriverId(), event.getTransitLineId(), event.getTransitRouteId(), event.getDepartureId(), event.getTime());
		if (timeMap == null) {
			timeMap = new TreeMap<Double, VehicleData>();
			this.vehData.put( event.getVehicleId(), timeMap);
		} else {
			// Needs an existing entry at or before this event's time. Example: starts at 100 then
			// 500 give the 100 assignment an end time of 500. A second start at the same time ends
			// the first at zero duration, and put below then replaces it.
			timeMap.floorEntry(event.getTime()).getValue().setEndTime(event.getTime());
		}
		timeMap.put(event.getTime(), data);

		// Driver maps get no end-time bookkeeping.
		timeMap = driverData.get(event.getDriverId());
		if (timeMap == null) {
			timeMap = new TreeMap<Double, VehicleData>();
			driverData.put(event.getDriverId(), timeMap);
		}
		timeMap.put(event.getTime(), data);
	}

	/**
	 * Example: starts at 100 and 500. Time 300 returns the 100 assignment, and time 50 returns
	 * null. End times are not checked here.
	 */
	public VehicleData getVehicleAssigment(final Id vehicleId, final double time) {
		NavigableMap<Double, VehicleData> timeMap = this.vehData.get(vehicleId);
		if (timeMap == null) {
			return null;
		}
		Map.Entry<Double, VehicleData> e = timeMap.floorEntry(time) ;
		if (e == null) {
			return null;
		}
		return e.getValue();
	}

	public VehicleData getDriverAssigment(final Id driverId, final double time) {
		NavigableMap<Double, VehicleData> timeMap = this.driverData.get(driverId);
		if (timeMap == null) {
			return null;
		}
		Map.Entry<Double, VehicleData> e = timeMap.floorEntry(time) ;
		if (e == null) {
			return null;
		}
		return e.getValue();
	}

	public VehicleData getDepartureData(final Id lineId, final Id routeId, final Id departureId, final Id vehicleId) {
		NavigableMap<Double, VehicleData> timeMap = this.vehData.get(vehicleId);
		if (timeMap == null) {
			return null;
		}
		// Scans assignments in start-time order and returns the first that matches line, route and
		// departure.
		for (VehicleData data : timeMap.values()) {
			if (data.routeId.equals(routeId) && data.lineId.equals(lineId) && data.departureId.equals(departureId)) {
				return data;
			}
		}
		return null;
	}

	public final static class VehicleData {

		private final Id vehicleId;

		private final Id driverId;

		private final Id lineId;

		private final Id routeId;

		private final Id departureId;

		private final double startTime;
		/**
		 * Stays NaN until the same vehicle gets a later driver start.
		 */
		private double endTime = Double.NaN;

		public VehicleData(final Id vehicleId, final Id driverId, final Id lineId, final Id routeId, final Id departureId, final double startTime) {
			this.vehicleId = vehicleId;
			this.driverId = driverId;
			this.lineId = lineId;
			this.routeId = routeId;
			this.departureId = departureId;
			this.startTime = startTime;
		}

		public Id getVehicleId() {
			return vehicleId;
		}

		public Id getDriverId() {
			return driverId;
		}

		public Id getLineId() {
			return lineId;
		}

		public Id getRouteId() {
			return routeId;
		}

		public Id getDepartureId() {
			return departureId;
		}

		public double getStartTime() {
			return startTime;
		}

		public double getEndTime() {
			return endTime;
		}
		void setEndTime(final double time) {
			endTime = time;
		}
	}

	@Override
	public void reset() {
		// Also drops every VehicleData handed out earlier from further end-time updates.
		this.vehData.clear();
		this.driverData.clear();
	}

}
