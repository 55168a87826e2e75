package com.welrania.mistam.population;

import com.welrania.mistam.routes.Route;

/**
 * Stores a leg in a plan
 *
 */
public class Leg implements PlanElement {
	
	private final String legMode;
	
	private Route route = null;
	
	/**
	 * NaN until setDuration is called, for example when a file gives no trav_time for the leg.
	 */
	private double duration = Double.NaN;
	
	public Leg(String legMode) {
		// Interned so that legs with the same mode share one String. A null mode throws a
		// NullPointerException.
		this.legMode = legMode.intern();
	}
	
	public String getMode() {
		return legMode;
	}

	public void setRoute(Route route) {
		this.route = route;
	}
	
	public Route getRoute() {
		return route;
	}

	/**
	 * @return the duration
	 */
	public double getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(double duration) {
		this.duration = duration;
		
	}

}
