package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

/**
 *         Tracks the current state of vehicles. As long as the latest version of the TransitSchedule was used and all vehicles have a driver assigned,
 *         this is equivalent to using the VehicleAssignmentTracker and getting the data at the current simulation time, but it is more memory efficient
 *         and does not need binary search.
 *
 */
public class VehicleCurrentAssignmentTracker implements TransitDriverStartsEventHandler {

	/**
	 * Holds only the latest assignment per vehicle; there is no lookup by time.
	 */
	private final Map<Id, VehicleData> data = new HashMap<>();

	@Override
	public void handleEvent(final TransitDriverStartsEvent event) {
		// Each start replaces the vehicle's previous assignment, and no end time is kept.
		this.data.put( event.getVehicleId(), new VehicleData( event.getVehicleId(), event.getDriverId(), event.getTransitLineId(), event.getTransitRouteId(), event.getDepartureId() ) );
	}

	/**
	 * Null for vehicles that have had no driver start since the last reset.
	 */
	public VehicleData getVehicleAssigment(final Id vehicleId) {
		return this.data.get( vehicleId );
	}

	public final static class VehicleData {

		private final Id vehicleId;

		private final Id driverId;

		private final Id lineId;

		private final Id routeId;

		private final Id departureId;

		public VehicleData(final Id vehicleId, final Id driverId, final Id lineId, final Id routeId, final Id departureId) {
			this.vehicleId = vehicleId;
			this.driverId = driverId;
			this.lineId = lineId;
			this.routeId = routeId;
			this.departureId = departureId;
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
	}


	@Override
	public void reset() {
		this.data.clear();
	}

}
