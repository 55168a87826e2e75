/*
 * Keeps a line's routes in a HashMap keyed by each route's own id. The id and name are fixed at
 * construction, and the attributes bag is changed in place through getAttributes.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

public class TransitLineImpl implements TransitLine {

	private final Id id;
	private final String name;
	
	private final Map<Id, TransitRoute> routes = new HashMap<>();
	
	private final Attributes attributes = new Attributes();
	
	public TransitLineImpl(Id id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumberOfRoutes() {
		return routes.size();
	}

	@Override
	public TransitRoute getRoute(Id transitRouteId) {
		return routes.get(transitRouteId);
	}
	
	@Override
	public Iterable<TransitRoute> getRoutes() {
		// This is a live values view, so later adds and deletes show through, and the order is
		// hash order.
		return routes.values();
	}
	
	@Override
	public void addRoute(TransitRoute route) {
		// A second route with the same id replaces the first.
		this.routes.put(route.getId(), route);
	}
	
	@Override
	public TransitRoute deleteRoute(Id id) {
		return routes.remove(id);
	}
}
