/*
 * Event carrying per-pollutant warm emission amounts for a vehicle on a link at a given time.
 */
package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;

import java.util.EnumMap;

public class WarmEmissionEvent implements Event {

	private final double time;

	private final Id linkId;
	private final Id vehicleId;

	/**
	 * Filled with a copy of the constructor's map, so later changes to the caller's map do not
	 * affect the event. getAllValues, however, returns this map itself, so edits made through it
	 * do show up in getValue.
	 */
	private final EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);

	public WarmEmissionEvent(double time, Id linkId, Id vehicleId, EnumMap<Pollutant, Double> values) {
		this.time = time;
		this.linkId = linkId;
		this.vehicleId = vehicleId;
		this.values.putAll(values);
	}

	@Override
	public double getTime() {
		return time;
	}
	
	public Id getLinkId() {
		return linkId;
	}

	public Id getVehicleId() {
		return vehicleId;
	}


	/**
	 * A pollutant with no entry yields NaN instead of null or an exception.
	 */
	public double getValue(Pollutant pollutant) {
		return values.getOrDefault(pollutant, Double.NaN);
	}
	
	public EnumMap<Pollutant, Double> getAllValues() {
		return values;
	}
	
	
}
