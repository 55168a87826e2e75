package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Round-based least-cost search: round k rides k vehicles. Each round boards at the stops reached in
 * the round before (by the access walk or by a transfer), rides every route serving them, and then
 * walks the transfers from the stops just reached. A stop keeps a new arrival when it is earlier or
 * cheaper than those kept there before, so that a dearer arrival can still catch an earlier vehicle in
 * the next round; the target takes the cheapest arrival over all rounds. The search ends when a round
 * keeps no new arrival.
 */
public class RaptorCore {
	
	public final RaptorData data;
	
	public RaptorCore(RaptorData data) {
		this.data = data;
	}
	
	/**
	 * Returns a route with no parts when no connection exists or walking straight is not more
	 * expensive.
	 */
	public RaptorRoute calcLeastCostRoute(double depTime, Coord fromCoord, Coord toCoord, Collection<InitialStop> fromStops,
			Collection<InitialStop> toStops, RaptorParameters parameters) {
		int n = data.stops.size();
		double[] bestRideCost = new double[n];
		double[] bestTransferCost = new double[n];
		double[] bestRideTime = new double[n];
		double[] bestTransferTime = new double[n];
		Arrays.fill(bestRideCost, Double.POSITIVE_INFINITY);
		Arrays.fill(bestTransferCost, Double.POSITIVE_INFINITY);
		Arrays.fill(bestRideTime, Double.POSITIVE_INFINITY);
		Arrays.fill(bestTransferTime, Double.POSITIVE_INFINITY);
		
		Label[] boardable = new Label[n];
		for (InitialStop access : fromStops) {
			int s = data.stopIndex.get(access.stop.getId());
			if (access.cost < bestTransferCost[s]) {
				bestTransferCost[s] = access.cost;
				bestTransferTime[s] = depTime + access.time;
				boardable[s] = new Label(s, depTime + access.time, access.cost, null, new RaptorRoute.RoutePart(
						null, access.stop, access.mode, depTime, depTime + access.time, access.distance, null, null));
			}
		}
		
		double bestCost = -parameters.getMarginalUtilityOfWalking() * CoordUtils.calcDistance(fromCoord, toCoord) / parameters.getBeelineWalkSpeed();
		Label bestArrival = null;
		InitialStop bestEgress = null;
		
		boolean marked;
		do {
			Label[] rides = new Label[n];
			boolean[] routesToScan = new boolean[data.routes.size()];
			for (int s = 0; s < n; s++) {
				if (boardable[s] != null) {
					for (int r : data.routesAtStop.get(s)) {
						routesToScan[r] = true;
					}
				}
			}
			for (int r = 0; r < routesToScan.length; r++) {
				if (routesToScan[r]) {
					scanRoute(data.routes.get(r), boardable, rides, bestRideCost, bestRideTime, parameters);
				}
			}
			
			for (InitialStop egress : toStops) {
				Label ride = rides[data.stopIndex.get(egress.stop.getId())];
				if (ride != null && ride.cost + egress.cost < bestCost) {
					bestCost = ride.cost + egress.cost;
					bestArrival = ride;
					bestEgress = egress;
				}
			}
			
			marked = false;
			boardable = new Label[n];
			for (Label ride : rides) {
				if (ride == null) {
					continue;
				}
				for (RaptorData.Transfer t : data.transfers.get(ride.stop)) {
					double cost = ride.cost - parameters.getMarginalUtilityOfWalking() * t.time;
					double arrTime = ride.time + t.time;
					if (cost < bestTransferCost[t.toStop] || arrTime < bestTransferTime[t.toStop]) {
						bestTransferCost[t.toStop] = Math.min(cost, bestTransferCost[t.toStop]);
						bestTransferTime[t.toStop] = Math.min(arrTime, bestTransferTime[t.toStop]);
						boardable[t.toStop] = new Label(t.toStop, arrTime, cost, ride, new RaptorRoute.RoutePart(
								data.stops.get(ride.stop), data.stops.get(t.toStop), "transit_walk", ride.time, arrTime, t.distance, null, null));
						marked = true;
					}
				}
			}
		} while (marked);
		
		RaptorRoute route = new RaptorRoute(fromCoord, toCoord);
		if (bestArrival != null) {
			for (Label l = bestArrival; l != null; l = l.prev) {
				route.parts.add(l.part);
			}
			Collections.reverse(route.parts);
			route.parts.add(new RaptorRoute.RoutePart(bestEgress.stop, null, bestEgress.mode, bestArrival.time,
					bestArrival.time + bestEgress.time, bestEgress.distance, null, null));
		}
		return route;
	}
	
	/**
	 * Rides the route from stop to stop, boarding wherever a boardable arrival gives a cheaper ride
	 * than the trip already boarded. All trips of a route take the same time between two stops, so the
	 * costs at a stop's departure decide which trip is better from there on.
	 */
	private void scanRoute(RaptorData.RouteData r, Label[] boardable, Label[] rides, double[] bestRideCost, double[] bestRideTime,
			RaptorParameters parameters) {
		Label boardLabel = null;
		int boardPos = -1;
		double boardTime = 0; // the vehicle's departure where boarded
		double boardCost = 0;
		for (int i = 0; i < r.stops.length; i++) {
			int s = r.stops[i];
			if (boardLabel != null) {
				double arrTime = boardTime + r.arrivalOffsets[i] - r.departureOffsets[boardPos];
				double cost = boardCost - parameters.getMarginalUtilityOfPt() * (arrTime - boardTime);
				if (cost < bestRideCost[s] || arrTime < bestRideTime[s]) {
					bestRideCost[s] = Math.min(cost, bestRideCost[s]);
					bestRideTime[s] = Math.min(arrTime, bestRideTime[s]);
					TransitStopFacility from = data.stops.get(r.stops[boardPos]);
					rides[s] = new Label(s, arrTime, cost, boardLabel, new RaptorRoute.RoutePart(from, data.stops.get(s),
							"pt", boardTime, arrTime, r.distances[i] - r.distances[boardPos], r.line, r.route));
				}
			}
			Label l = boardable[s];
			if (l == null || i == r.stops.length - 1) {
				continue;
			}
			int d = r.findDeparture(i, l.time);
			if (d == r.departures.size()) {
				continue;
			}
			double vehDep = r.departures.get(d).getDepartureTime() + r.departureOffsets[i];
			double cost = l.cost - parameters.getMarginalUtilityOfWaiting() * (vehDep - l.time)
					+ (l.prev == null ? 0 : parameters.getTransferPenalty());
			double stayCost = boardLabel == null ? Double.POSITIVE_INFINITY
					: boardCost - parameters.getMarginalUtilityOfPt() * (r.departureOffsets[i] - r.departureOffsets[boardPos]);
			if (cost < stayCost) {
				boardLabel = l;
				boardPos = i;
				boardTime = vehDep;
				boardCost = cost;
			}
		}
	}
	
	/**
	 * An arrival at a stop, with the part that led there; prev is null after the access walk.
	 */
	private static class Label {
		final int stop;
		final double time;
		final double cost;
		final Label prev;
		final RaptorRoute.RoutePart part;
		
		Label(int stop, double time, double cost, Label prev, RaptorRoute.RoutePart part) {
			this.stop = stop;
			this.time = time;
			this.cost = cost;
			this.prev = prev;
			this.part = part;
		}
	}
}
