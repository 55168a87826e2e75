/*
 * Holds one activity of a plan, with a fixed type and coordinate; the start, end and duration
 * times and the link and facility ids are filled in later through setters.
 */
package com.welrania.mistam.population;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;

/**
 * Stores an activity in a plan. Times are undefined (NaN) until set; coord, link and facility
 * may be null.
 */
public class Activity implements PlanElement {

	private final String type;
	private final Coord coord;
	private double startTime = Time.getUndefinedTime();
	private double endTime = Time.getUndefinedTime();
	private double duration = Time.getUndefinedTime();
	private Id linkId = null;
	private Id facilityId = null;

	public Activity(String type, Coord coord) {
		this.type = type;
		this.coord = coord;
	}

	public String getType() {
		return type;
	}

	public Coord getCoord() {
		return coord;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public double getEndTime() {
		return endTime;
	}

	/**
	 * Start, end and duration are stored independently of one another; setting two of them does
	 * not derive the third.
	 */
	public void setEndTime(double endTime) {
		this.endTime = endTime;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public Id getLinkId() {
		return linkId;
	}

	/**
	 * Null is accepted, which returns the activity to its initial state of having no link.
	 */
	public void setLinkId(Id linkId) {
		this.linkId = linkId;
	}

	public void setFacility(Id facilityId) {
		this.facilityId = facilityId;
	}

}
