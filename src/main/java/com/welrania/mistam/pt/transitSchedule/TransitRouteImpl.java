/*
 * Holds a route's stops in the order given and its departures in a list that is sorted lazily.
 * Adding a departure clears departuresSorted, and the next getDepartures call sorts by time before
 * returning the internal list.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TransitRouteImpl implements TransitRoute {
	
	/**
	 * Compares departure times only, using Double.compare.
	 */
	private static final Comparator<Departure> DEPARTURE_TIME_COMPARATOR = new Comparator<Departure>() {
		@Override
		public int compare(Departure d1, Departure d2) {
			return Double.compare(d1.getDepartureTime(), d2.getDepartureTime());
		}
	};

	private final Id id;
	private final String mode;
	private final String description;
	private NetworkRoute route;
	private final List<TransitRouteStop> stops = new ArrayList<TransitRouteStop>();
	private final List<Departure> departures = new ArrayList<>();

	private final Attributes attributes = new Attributes();

	/**
	 * False whenever the departures may be out of time order; only getDepartures sets it to true.
	 */
	private boolean departuresSorted = false;

	public TransitRouteImpl(Id id, NetworkRoute route, List<TransitRouteStop> stops, String mode, String description) {
		this.id = id;
		this.mode = mode;
		this.description = description;
		this.route = route;
		// Copies the elements, so later changes to the caller's list don't reach this route.
		this.stops.addAll(stops);
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * returns the list of stops.
	 */
	@Override
	public List<TransitRouteStop> getStops() {
		// Returns the internal list itself, so changes made through it change the route.
		return this.stops;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public List<Departure> getDepartures() {
		if (!this.departuresSorted) {
			// List.sort is stable: departures added at 3600, 1800, 1800 become 1800, 1800, 3600,
			// with the two 1800s kept in insertion order.
			this.departures.sort(DEPARTURE_TIME_COMPARATOR);
			this.departuresSorted = true;
		}
		return this.departures;
	}

	@Override
	public int getNumberOfDepartures() {
		return this.departures.size();
	}

	@Override
	public Departure getDeparture(Id departureId) {
		// A linear scan that returns the first id match, or null.
		for (Departure d : this.departures) {
			if (d.getId().equals(departureId)) {
				return d;
			}
		}
		return null;
	}

	@Override
	public String getTransportMode() {
		return this.mode;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public NetworkRoute getRoute() {
		return route;
	}

	@Override
	public void setRoute(NetworkRoute route) {
		this.route = route;
	}

	@Override
	public void addDeparture(Departure d) {
		this.departures.add(d);
		this.departuresSorted = false;
	}

	@Override
	public void removeDeparture(Id depId) {
		// Removes only the first match; the rest keep their order, so the sorted flag stays valid.
		for (int i = 0; i < this.departures.size(); i++) {
			Departure dep = this.departures.get(i);
			if (dep.getId().equals(depId)) {
				this.departures.remove(i);
				return;
			}
		}
	}

	@Override
	public void clearDepartures() {
		this.departures.clear();
	}

}
