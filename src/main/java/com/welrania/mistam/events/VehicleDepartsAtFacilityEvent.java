/*
 * Event recording when a vehicle departs at a facility. The time and both ids are fixed at
 * construction and returned by the getters exactly as given.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class VehicleDepartsAtFacilityEvent implements Event {

	private final double time;

	private final Id vehicleId;
	private final Id facilityId;

	public VehicleDepartsAtFacilityEvent(double time, Id vehicleId, Id facilityId) {
		this.time = time;
		this.vehicleId = vehicleId;
		this.facilityId = facilityId;
	}

	@Override
	public double getTime() {
		return time;
	}

	public Id getVehicleId() {
		return vehicleId;
	}

	public Id getFacilityId() {
		return facilityId;
	}
}
