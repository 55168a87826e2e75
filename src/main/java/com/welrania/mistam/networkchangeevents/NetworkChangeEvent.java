/*
 * Holds one change to a set of links that takes effect at a start time, with up to three
 * independent parts: flow capacity, freespeed and lanes, each a Change pairing a ChangeType with a
 * value. Links are added one at a time, and each change field stays null until its setter is
 * called, so a null getter result means this event leaves that attribute alone.
 */
package com.welrania.mistam.networkchangeevents;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a single network change event
 *
 */
public class NetworkChangeEvent {

	public enum ChangeType {
		ABSOLUTE, FACTOR, OFFSET
	}

	public static class Change {
		public final ChangeType type;
		public final double value;

		public Change(ChangeType type, double value) {
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * getLinkIds returns this list itself, so a caller that modifies the returned list changes the
	 * event.
	 */
	private final List<Id> linkIds = new ArrayList<Id>();

	private Change flowCapacityChange = null;

	private Change freespeedChange = null;

	private Change lanesChange = null;

	private double startTime;

	public NetworkChangeEvent(double startTime) {
		super();
		this.startTime = startTime;
	}

	public void addLink(Id linkId) {
		linkIds.add(linkId);
	}

	public void setFlowCapacityChange(Change change) {
		this.flowCapacityChange = change;
	}

	public void setFreespeedChange(Change change) {
		this.freespeedChange = change;
	}

	public void setLanesChange(Change change) {
		this.lanesChange = change;
	}

	/**
	 * @return the flowCapacityChange (may be null!)
	 */
	public Change getFlowCapacityChange() {
		return flowCapacityChange;
	}

	/**
	 * @return the freespeedChange (may be null!)
	 */
	public Change getFreespeedChange() {
		return freespeedChange;
	}

	/**
	 * @return the lanesChange (may be null!)
	 */
	public Change getLanesChange() {
		return lanesChange;
	}

	/**
	 * @return the startTime
	 */
	public double getStartTime() {
		return startTime;
	}

	public List<Id> getLinkIds() {
		return linkIds;
	}

}
