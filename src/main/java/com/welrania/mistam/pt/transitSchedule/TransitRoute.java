/*
 * Contract for one route of a line: ordered stops, optional mode and description, a network route
 * that setRoute can replace, and departures that can be added, found or removed by id, or cleared.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;

import java.util.List;

public interface TransitRoute {

	public abstract Attributes getAttributes();
	public abstract List<TransitRouteStop> getStops();
	public abstract Id getId();
	public abstract List<Departure> getDepartures();
	public abstract Departure getDeparture(Id departureId);
	public abstract int getNumberOfDepartures();
	public abstract String getTransportMode();
	public abstract String getDescription();
	public abstract NetworkRoute getRoute();

	public abstract void setRoute(NetworkRoute networkRoute);
	public abstract void addDeparture(Departure departure);
	public abstract void removeDeparture(Id departureId);
	public abstract void clearDepartures();
}
