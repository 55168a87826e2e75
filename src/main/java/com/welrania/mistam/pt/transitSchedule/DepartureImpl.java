/*
 * Implements Departure as a plain holder whose id, time and vehicle id never change. Its
 * attributes container is created with each instance and returned as is, so callers add attributes
 * to it directly.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

/**
 * Id, departure time and vehicle id are fixed at construction; vehicleId may be null.
 */
public class DepartureImpl implements Departure {

	private final Id id;
	private final double departureTime;
	private final Id vehicleId;

	/**
	 * Starts empty; the schedule reader points its attribute target here at a departure's start
	 * tag and fills it from the attribute elements that follow.
	 */
	private final Attributes attributes = new Attributes();

	public DepartureImpl(Id id, double departureTime, Id vehicleId) {
		this.id = id;
		this.departureTime = departureTime;
		this.vehicleId = vehicleId;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public double getDepartureTime() {
		return departureTime;
	}

	@Override
	public Id getVehicleId() {
		return vehicleId;
	}

}
