/*
 * Event recording a vehicle entering traffic. It holds the driver, link and vehicle ids, the
 * network mode string and a position on the link. All values are final, set once in the
 * constructor and returned by the getters as stored.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class VehicleEntersTrafficEvent implements Event {

	private final double time;

	private final Id driverId;
	private final Id linkId;
	private final Id vehicleId;
	private final String networkMode;
	/**
	 * Stored exactly as passed to the constructor; no range or unit check is made on it.
	 */
	private final double relativePositionOnLink;

	public VehicleEntersTrafficEvent(double time, Id driverId, Id linkId, Id vehicleId, String networkMode,
			double relativePositionOnLink) {
		super();
		this.time = time;
		this.driverId = driverId;
		this.linkId = linkId;
		this.vehicleId = vehicleId;
		this.networkMode = networkMode;
		this.relativePositionOnLink = relativePositionOnLink;
	}

	@Override
	public double getTime() {
		return time;
	}

	public Id getDriverId() {
		return driverId;
	}


	public Id getLinkId() {
		return linkId;
	}


	public Id getVehicleId() {
		return vehicleId;
	}


	public String getNetworkMode() {
		return networkMode;
	}


	public double getRelativePositionOnLink() {
		return relativePositionOnLink;
	}
	

}
