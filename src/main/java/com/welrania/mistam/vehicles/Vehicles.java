/*
 * Keeps vehicle types and vehicles in two maps, each keyed by id. The maps do not check that a
 * vehicle's type exists.
 */
package com.welrania.mistam.vehicles;

import com.welrania.utils.data.Id;

import java.util.LinkedHashMap;
import java.util.Map;

public class Vehicles {

	/**
	 * LinkedHashMap keeps insertion order, so iteration and the written file follow the order of
	 * the first adds.
	 */
	private final Map<Id, VehicleType> vehicleTypes = new LinkedHashMap<>();
	private final Map<Id, Vehicle> vehicles = new LinkedHashMap<>();

	public Iterable<VehicleType> getVehicleTypes() {
		return this.vehicleTypes.values();
	}

	public VehicleType getVehicleType(final Id type) {
		return this.vehicleTypes.get(type);
	}

	/**
	 * Adding a type whose id is already present replaces it, and it keeps its original position in
	 * the order.
	 */
	public void addVehicleType(final VehicleType type) {
		this.vehicleTypes.put(type.getId(), type);
	}

	public VehicleType removeVehicleType(final Id type) {
		return this.vehicleTypes.remove(type);
	}

	public Iterable<Vehicle> getVehicles() {
		return this.vehicles.values();
	}

	public Vehicle getVehicle(final Id vehicleId) {
		return this.vehicles.get(vehicleId);
	}

	public void addVehicle(final Vehicle vehicle) {
		this.vehicles.put(vehicle.id, vehicle);
	}

	public Vehicle removeVehicle(final Id vehicleId) {
		return this.vehicles.remove(vehicleId);
	}

}
