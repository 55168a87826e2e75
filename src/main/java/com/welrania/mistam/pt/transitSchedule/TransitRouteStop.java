package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.TId;

/**
 * One entry of a route's stop sequence, referring to a stop facility.
 */
public interface TransitRouteStop {
	
	public abstract TransitStopFacility getStopFacility();

	/**
	 * Returns the arrival offset or <code>Double.NaN</code> if undefined.
	 */
	public abstract double getArrivalOffset();

	/**
	 * Returns the departure offset or <code>Double.NaN</code> if undefined.
	 */
	public abstract double getDepartureOffset();
	
	public abstract boolean isAwaitDeparture();
	
	public abstract TId<TransitRouteStop> getRouteStopId();
}
