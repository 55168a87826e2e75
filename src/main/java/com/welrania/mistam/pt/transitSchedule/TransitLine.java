/*
 * Contract for a line: an id, an optional name, attributes, and routes that are added, looked up
 * and deleted by route id.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

public interface TransitLine {

	public abstract Attributes getAttributes();
	public abstract Id getId();
	public abstract String getName();
	public abstract Iterable<TransitRoute> getRoutes();
	public abstract int getNumberOfRoutes();
	public abstract TransitRoute getRoute(Id transitRouteId);
	public abstract void addRoute(TransitRoute route);
	public abstract TransitRoute deleteRoute(Id transitRouteId);
}
