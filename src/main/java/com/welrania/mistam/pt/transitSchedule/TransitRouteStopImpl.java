/*
 * Fixes the facility, the offsets and the route-stop id at construction. Only awaitDeparture,
 * which is false by default, can change later, through setAwaitDepartureTime.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.TId;

public class TransitRouteStopImpl implements TransitRouteStop {

	private final TransitStopFacility stopFacility;
	private final double arrivalOffset;
	private final double departureOffset;
	private boolean awaitDeparture = false;
	private final TId<TransitRouteStop> routeStopId;

	public TransitRouteStopImpl(TransitStopFacility stopFacility, double arrivalOffset,
			double departureOffset, int stopOccurence) {
		this.stopFacility = stopFacility;
		this.arrivalOffset = arrivalOffset;
		this.departureOffset = departureOffset;
		// Joins the facility id and the occurrence number: facility S1 with occurrence 2 gives
		// S1^2, so two visits to one facility with different occurrence numbers get different ids.
		// A null stopFacility throws NullPointerException here.
		this.routeStopId = TId.create(stopFacility.getId().toString() + "^" + stopOccurence);
	}

	@Override
	public TransitStopFacility getStopFacility() {
		return this.stopFacility;
	}

	@Override
	public double getArrivalOffset() {
		return this.arrivalOffset;
	}

	@Override
	public double getDepartureOffset() {
		return this.departureOffset;
	}

	public void setAwaitDepartureTime(boolean awaitDeparture) {
		this.awaitDeparture = awaitDeparture;
	}

	@Override
	public boolean isAwaitDeparture() {
		return awaitDeparture;
	}

	@Override
	public TId<TransitRouteStop> getRouteStopId() {
		return this.routeStopId;
	}

	@Override
	public String toString() {
		return "[stop: "+getRouteStopId()+"]";
	}

}
