/*
 * Holds one public transport leg, given by its boarding and alighting stops and by the line and
 * route identifiers. Duration and distance start unset and can be filled in later through their
 * setters.
 */
package com.welrania.mistam.routes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;

public class PtRoute implements Route {

    private final Id			fromStop;
    private final Id			line;
    private final Id			route;
    private final Id			toStop;
    /**
     * Starts at the library's undefined-time value rather than 0, so a duration that was never set
     * can be told apart from a zero duration.
     */
    private			 double 	duration	= Time.getUndefinedTime();
    /**
     * NaN marks a distance that has not been set yet.
     */
    private			 double 	distance	= Double.NaN;

    public PtRoute(final Id fromStop, final Id line, final Id route, final Id toStop) {
        this.fromStop = fromStop;
        this.line = line;
        this.route = route;
        this.toStop = toStop;
    }

    public Id getFromStop() {
        return this.fromStop;
    }

    public Id getToStop() {
        return this.toStop;
    }

    public Id getLine() {
        return this.line;
    }

    public Id getRoute() {
        return this.route;
    }

    public void setDuration(final double duration) {
        this.duration = duration;
    }

	public double getDuration() {
        return this.duration;
    }
    
    @Override
    public void setDistance(final double distance) {
      this.distance = distance;
    }

    @Override
    public double getDistance() {
    	return this.distance;
    }
    
}
