/*
 * Answers transit routing queries between two coordinates by wrapping a RaptorCore, its only
 * state, which is set at construction and used by every query. For a coordinate query it finds
 * candidate stops near each end, widening the search when none lie inside the search radius. It
 * turns each stop into an access or egress entry priced by beeline walking time, then hands both
 * sets to the core's least-cost search. A second overload takes stop sets directly at zero access
 * cost, and routeToLegs turns a resulting route into plan legs.
 */
package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.population.Leg;
import com.welrania.mistam.population.PlanElement;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.routes.GenericRoute;
import com.welrania.mistam.routes.PtRoute;
import com.welrania.mistam.routes.Route;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Raptor {
	
	/**
	 * Routing engine; its data also supplies the stop quadtree and radius search used to pick
	 * start and end stops.
	 */
	private RaptorCore core;
	
	
	public Raptor(RaptorCore core){
		this.core = core;
	}
	
	
	/**
	 * Each access or egress entry gets time = ceil(distance / walk speed) and cost = time ×
	 * -(walking utility); e.g. a stop 10 units away at the default speed gives 15.6, rounded up to
	 * 16, and cost 16 × 0.00333… ≈ 0.053.
	 */
	public RaptorRoute calcRoute(Coord fromCoord, Coord toCoord, double depTime, RaptorParameters parameters){

		Collection<TransitStopFacility> fromStops = getStops(fromCoord.getX(), fromCoord.getY(), parameters);
		Collection<TransitStopFacility> toStops = getStops(toCoord.getX(), toCoord.getY(), parameters);
		
		Collection<InitialStop> fromInitialStops = fromStops.stream()
				.map(stop -> {
					double dist = CoordUtils.calcDistance(fromCoord.getX(), fromCoord.getY(), stop.getCoord().getX(), stop.getCoord().getY());
					double time = Math.ceil(dist / parameters.getBeelineWalkSpeed());
					// Marginal utilities are negative by default, so negating gives a positive
					// cost.
					double cost = -parameters.getMarginalUtilityOfWalking() * time;
					return new InitialStop(stop, cost, time, dist, "transit_walk");
				}).collect(Collectors.toList());
		Collection<InitialStop> toInitialStops = toStops.stream()
				.map(stop -> {
					double dist = CoordUtils.calcDistance(toCoord.getX(), toCoord.getY(), stop.getCoord().getX(), stop.getCoord().getY());
					double time = Math.ceil(dist / parameters.getBeelineWalkSpeed());
					double cost = -parameters.getMarginalUtilityOfWalking() * time;
					return new InitialStop(stop, cost, time, dist, "transit_walk");
				}).collect(Collectors.toList());
		
		return core.calcLeastCostRoute(depTime, fromCoord, toCoord, fromInitialStops, toInitialStops, parameters);
	}
	
	
	/**
	 * Every given stop gets zero cost, time and distance, so walking to or from it adds nothing;
	 * the coordinates are still passed on to the core.
	 */
	public RaptorRoute calcRoute(Coord fromCoord, Coord toCoord, Collection<TransitStopFacility> fromStops,
			Collection<TransitStopFacility> toStops, double depTime, RaptorParameters parameters) {
		List<InitialStop> fromInitialStops = fromStops.stream()
				.map(stop -> new InitialStop(stop, 0.0, 0.0, 0.0, "transit_walk"))
				.collect(Collectors.toList());
		List<InitialStop> toInitialStops = toStops.stream()
				.map(stop -> new InitialStop(stop, 0.0, 0.0, 0.0, "transit_walk"))
				.collect(Collectors.toList());
		return core.calcLeastCostRoute(depTime, fromCoord, toCoord, fromInitialStops, toInitialStops, parameters);
	}
	
	
	/**
	 * Plain radius lookup with no widening, so the result can be empty.
	 */
	public Collection<TransitStopFacility> getNearbyStops(double x, double y, double maxDistance) {
		return core.data.stopsQT.getNearest(x, y, maxDistance);
	}
	
	
	/**
	 * If no stop lies within the search radius, it finds the nearest stop at distance d and takes
	 * all stops within d + extension radius; e.g. nearest at 1500 with the default 200 gives
	 * radius 1700, which keeps that stop plus any others up to 200 farther.
	 */
	private Collection<TransitStopFacility> getStops(double x, double y, RaptorParameters parameters){
		Collection<TransitStopFacility> stops = core.data.findNearbyStops(x, y, parameters.getSearchRadius());
		
		if (stops.isEmpty()){
			TransitStopFacility stop = core.data.stopsQT.getNearest(x, y);
			double distance = CoordUtils.calcDistance(x, y, stop.getCoord().getX(), stop.getCoord().getY());
			// Search by the extension radius past the nearest stop
			stops = core.data.stopsQT.getNearest(x, y, distance + parameters.getExtensionRadius());
		}
		
		return stops;
	}
	
	
	/**
	 * With no route parts it returns a single direct walk leg. Otherwise it adds legs per part in
	 * order: a part's plan elements take precedence and only their Legs are kept; a part with a
	 * line becomes a PtRoute leg; any other part becomes a walk leg.
	 */
	public static List<Leg> routeToLegs(RaptorRoute route, RaptorParameters params) {
		if (route.parts.isEmpty()) {
			Leg walkLeg = new Leg("transit_walk");
			Route walkRoute = new GenericRoute("transit_walk", "");
			walkRoute.setDistance(CoordUtils.calcDistance(route.fromCoord, route.toCoord));
			// Unlike the access times in calcRoute, this duration is not rounded up.
			walkLeg.setDuration(walkRoute.getDistance() / params.getBeelineWalkSpeed());
			walkLeg.setRoute(walkRoute);
			return Collections.singletonList(walkLeg);
		}
		
		List<Leg> legs = new ArrayList<Leg>(route.parts.size());
		
		for (RaptorRoute.RoutePart part: route.parts) {
			if (part.planElements != null) {
				for (PlanElement pe : part.planElements) {
					if (pe instanceof Leg) {
						legs.add((Leg) pe);
					}
				}
			} else if (part.line != null) {
				Leg ptLeg = new Leg(part.mode);
				ptLeg.setDuration(part.arrivalTime - part.depTime);
				PtRoute ptRoute = new PtRoute(part.fromStop.getId(),
						part.line.getId(), part.route.getId(), part.toStop.getId());
				ptRoute.setDuration(part.arrivalTime - part.depTime);
				ptRoute.setDistance(part.distance);
				ptLeg.setRoute(ptRoute);
				legs.add(ptLeg);
			} else {
				// The leg keeps the part's mode, but its route type is always "transit_walk".
				Leg walkLeg = new Leg(part.mode);
				walkLeg.setDuration(part.arrivalTime - part.depTime);
				Route walkRoute = new GenericRoute("transit_walk", "");
				walkRoute.setDistance(part.distance);
				walkLeg.setRoute(walkRoute);
				legs.add(walkLeg);
			}
		}
		return legs;
	}
}
