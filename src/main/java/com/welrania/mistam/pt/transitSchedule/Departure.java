package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

/**
 * One run of a transit route, starting at getDepartureTime() (seconds after midnight).
 */
public interface Departure {

	public abstract Attributes getAttributes();
	public abstract Id getId();
	public abstract double getDepartureTime();

	/**
	 * Returns the id of the vehicle serving this departure, or null if none is assigned.
	 */
	public abstract Id getVehicleId();
}
