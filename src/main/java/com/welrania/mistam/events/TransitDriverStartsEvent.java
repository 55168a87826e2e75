/*
 * Carries one event, that a driver begins serving a departure of a transit route on a line with a
 * given vehicle. The constructor stores the six values and the getters hand them back unchanged.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Immutable: the time and all ids are final and stored as given, with no null check.
 */
public class TransitDriverStartsEvent implements Event {

	private final double time;

	private final Id driverId;
	private final Id vehicleId;
	private final Id transitLineId;
	private final Id transitRouteId;
	private final Id departureId;

	public TransitDriverStartsEvent(double time, Id driverId, Id vehicleId, Id transitLineId, Id transitRouteId,
			Id departureId) {
		this.time = time;
		this.driverId = driverId;
		this.vehicleId = vehicleId;
		this.transitLineId = transitLineId;
		this.transitRouteId = transitRouteId;
		this.departureId = departureId;
	}

	/**
	 * getTime is the one member marked as an override. The five id getters are specific to this
	 * event type.
	 */
	@Override
	public double getTime() {
		return time;
	}

	public Id getDriverId() {
		return driverId;
	}

	public Id getVehicleId() {
		return vehicleId;
	}

	public Id getTransitLineId() {
		return transitLineId;
	}

	public Id getTransitRouteId() {
		return transitRouteId;
	}

	public Id getDepartureId() {
		return departureId;
	}
}
