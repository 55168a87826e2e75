/*
 * Ties a vehicle id to the id of its vehicle type.
 */
package com.welrania.mistam.vehicles;

import com.welrania.utils.data.Id;

public class Vehicle {

	public final Id id;

	public final Id vehicleType;

	public Vehicle(final Id id, final Id vehicleType) {
		this.id = id;
		this.vehicleType = vehicleType;
	}
}
