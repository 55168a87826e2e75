package com.welrania.mistam.vehicles;

import com.welrania.utils.data.Id;

/**
 * Seats and standing room are unset (null) until their setters are called; length, width, maximum
 * velocity and pce are NaN until set. Description may be null.
 */
public class VehicleType {

	private final Id id;
	private String description = null;
	private Integer seats = null;
	private Integer standingRoom = null;
	private double length = Double.NaN;
	private double width = Double.NaN;
	private double maxVelocity = Double.NaN;
	private double pce = Double.NaN;

	public VehicleType(final Id id) {
		this.id = id;
	}

	public Id getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean hasSeats() {
		return seats != null;
	}

	/**
	 * Check hasSeats() first: unboxing an unset value throws a NullPointerException.
	 */
	public int getSeats() {
		return seats;
	}

	public void setSeats(int seats) {
		this.seats = seats;
	}

	public boolean hasStandingRoom() {
		return standingRoom != null;
	}

	/**
	 * Check hasStandingRoom() first, as for getSeats().
	 */
	public int getStandingRoom() {
		return standingRoom;
	}

	public void setStandingRoom(int standingRoom) {
		this.standingRoom = standingRoom;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getMaxVelocity() {
		return maxVelocity;
	}

	public void setMaxVelocity(double maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	public double getPce() {
		return pce;
	}

	public void setPce(double pce) {
		this.pce = pce;
	}

}
