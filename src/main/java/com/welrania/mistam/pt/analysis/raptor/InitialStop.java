package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;

/**
 * A stop where a search may start or end, with the cost, time and distance of the walk between the
 * stop and the coordinate, and the mode of that walk.
 */
public class InitialStop {
	
	public final TransitStopFacility stop;
	public final double cost;
	public final double time;
	public final double distance;
	public final String mode;
	
	public InitialStop(TransitStopFacility stop, double cost, double time, double distance, String mode) {
		this.stop = stop;
		this.cost = cost;
		this.time = time;
		this.distance = distance;
		this.mode = mode;
	}
}
