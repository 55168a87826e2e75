/*
 * Keeps lines and stop facilities in HashMaps keyed by their own ids, and minimal transfer times
 * in a plain list. The getters hand out these collections directly, so callers see later changes.
 * Deleting a stop or a line touches only its own map and leaves unchanged any routes and transfer
 * times that refer to it.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitScheduleImpl implements TransitSchedule {
	
	private final Attributes attributes = new Attributes();

	private final Map<Id, TransitLine> transitLines = new HashMap<>();
	private final Map<Id, TransitStopFacility> stopFacilities = new HashMap<>();
	/**
	 * Because this is a list, duplicate stop pairs are kept side by side.
	 */
	private final List<MinimalTransferTime> minimalTransferTimes = new ArrayList<>();
	
	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public Iterable<TransitLine> getTransitLines() {
		return this.transitLines.values();
	}

	@Override
	public int getNumberOfTransitLines() {
		return transitLines.size();
	}

	@Override
	public TransitLine getTransitLine(Id transitLineId) {
		return this.transitLines.get(transitLineId);
	}

	@Override
	public Iterable<TransitStopFacility> getStopFacilities() {
		return this.stopFacilities.values();
	}

	@Override
	public int getNumberOfStopFacilities() {
		return stopFacilities.size();
	}

	@Override
	public Iterable<MinimalTransferTime> getMinimalTransferTimes() {
		return minimalTransferTimes;
	}

	@Override
	public void addStopFacility(final TransitStopFacility stopFacility) {
		// A facility with the same id replaces the earlier one, as addTransitLine does for lines.
		this.stopFacilities.put(stopFacility.getId(), stopFacility);
	}

	@Override
	public TransitStopFacility getStopFacility(Id id) {
		return this.stopFacilities.get(id);
	}

	@Override
	public TransitStopFacility deleteStopFacility(Id id) {
		return this.stopFacilities.remove(id);
	}

	@Override
	public void addTransitLine(TransitLine transitLine) {
		this.transitLines.put(transitLine.getId(), transitLine);
	}

	@Override
	public TransitLine deleteTransitLine(Id lineId) {
		return this.transitLines.remove(lineId);
	}

	@Override
	public void addMinimalTransferTime(MinimalTransferTime mtt) {
		this.minimalTransferTimes.add(mtt);
	}

	@Override
	public void removeMinimalTransferTime(Id fromStop, Id toStop) {
		// Removes every entry with this from and to pair, in that direction only: with A to B
		// twice and B to A once, removing (A, B) leaves just B to A.
		this.minimalTransferTimes.removeIf(mtt -> mtt.getFromStop().equals(fromStop) && mtt.getToStop().equals(toStop));
	}

}
