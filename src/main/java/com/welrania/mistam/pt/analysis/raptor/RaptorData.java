package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.quadtree.VisualQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What RaptorCore searches: the stops by index, the routes with their stop sequences and departures,
 * the routes serving each stop, and the walking transfers between stops.
 */
public class RaptorData {
	
	public final VisualQuadTree<TransitStopFacility> stopsQT;
	final List<TransitStopFacility> stops = new ArrayList<>();
	final Map<Id, Integer> stopIndex = new HashMap<>();
	final List<RouteData> routes = new ArrayList<>();
	final List<List<Integer>> routesAtStop = new ArrayList<>();
	final List<List<Transfer>> transfers = new ArrayList<>();
	
	public RaptorData(TransitSchedule schedule, RaptorStaticConfig config) {
		for (TransitStopFacility stop : schedule.getStopFacilities()) {
			getStopIndex(stop);
		}
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				RouteData rd = new RouteData(line, route);
				for (int i = 0; i < rd.stops.length; i++) {
					TransitRouteStop rs = route.getStops().get(i);
					rd.stops[i] = getStopIndex(rs.getStopFacility());
					routesAtStop.get(rd.stops[i]).add(routes.size());
					if (i > 0) {
						rd.distances[i] = rd.distances[i - 1] + CoordUtils.calcDistance(stops.get(rd.stops[i - 1]).getCoord(), rs.getStopFacility().getCoord());
					}
				}
				routes.add(rd);
			}
		}
		
		BoundingBoxCalculator bbc = new BoundingBoxCalculator();
		for (TransitStopFacility stop : stops) {
			bbc.addPoint(stop.getCoord().getX(), stop.getCoord().getY());
		}
		stopsQT = new VisualQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new VisualQuadTree.ObjectAdaptor<TransitStopFacility>() {

			@Override
			public double getX(TransitStopFacility stop) {
				return stop.getCoord().getX();
			}

			@Override
			public double getY(TransitStopFacility stop) {
				return stop.getCoord().getY();
			}
		});
		for (TransitStopFacility stop : stops) {
			stopsQT.put(stop);
		}
		
		// A stop lies within reach of itself, so changing vehicles at one stop is a transfer too.
		for (TransitStopFacility stop : stops) {
			List<Transfer> list = new ArrayList<>();
			for (TransitStopFacility to : findNearbyStops(stop.getCoord().getX(), stop.getCoord().getY(), config.beelineWalkConnectionDistance)) {
				double distance = CoordUtils.calcDistance(stop.getCoord(), to.getCoord());
				list.add(new Transfer(stopIndex.get(to.getId()), distance / config.beelineWalkSpeed + config.minimalTransferTime, distance));
			}
			transfers.add(list);
		}
	}
	
	public Collection<TransitStopFacility> findNearbyStops(double x, double y, double radius) {
		return stopsQT.getNearest(x, y, radius);
	}
	
	private int getStopIndex(TransitStopFacility stop) {
		return stopIndex.computeIfAbsent(stop.getId(), id -> {
			stops.add(stop);
			routesAtStop.add(new ArrayList<>());
			return stops.size() - 1;
		});
	}
	
	/**
	 * Offsets fall back on each other where one is NaN. All departures share them, so every trip of a
	 * route takes the same time between two stops.
	 */
	static class RouteData {
		final TransitLine line;
		final TransitRoute route;
		final int[] stops;
		final double[] arrivalOffsets;
		final double[] departureOffsets;
		/** Beeline distance from the first stop along the stops. */
		final double[] distances;
		final List<Departure> departures;
		
		RouteData(TransitLine line, TransitRoute route) {
			this.line = line;
			this.route = route;
			List<TransitRouteStop> routeStops = route.getStops();
			this.stops = new int[routeStops.size()];
			this.arrivalOffsets = new double[routeStops.size()];
			this.departureOffsets = new double[routeStops.size()];
			this.distances = new double[routeStops.size()];
			for (int i = 0; i < routeStops.size(); i++) {
				double arr = routeStops.get(i).getArrivalOffset();
				double dep = routeStops.get(i).getDepartureOffset();
				this.arrivalOffsets[i] = Double.isNaN(arr) ? dep : arr;
				this.departureOffsets[i] = Double.isNaN(dep) ? arr : dep;
			}
			this.departures = route.getDepartures(); // sorted by time
		}
		
		/**
		 * Index of the first departure leaving stop i at or after the time, or the number of
		 * departures if none does.
		 */
		int findDeparture(int i, double time) {
			int lo = 0;
			int hi = departures.size();
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (departures.get(mid).getDepartureTime() + departureOffsets[i] < time) {
					lo = mid + 1;
				} else {
					hi = mid;
				}
			}
			return lo;
		}
	}
	
	static class Transfer {
		final int toStop;
		final double time;
		final double distance;
		
		Transfer(int toStop, double time, double distance) {
			this.toStop = toStop;
			this.time = time;
			this.distance = distance;
		}
	}
}
