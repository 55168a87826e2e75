/*
 * Builds a new schedule that keeps only routes touching a region. It first collects the ids of
 * stop facilities whose coordinates the matcher accepts. Then, per line, it copies every route
 * with at least one such stop, adds every facility that route serves (even ones outside the
 * region), and keeps the line only if a route survived. Route objects are reused rather than
 * rebuilt.
 */
package com.welrania.mistam.pt;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.utils.RectangleMatcher;
import com.welrania.mistam.utils.RegionMatcher;
import com.welrania.utils.data.Id;

import java.util.HashSet;
import java.util.Set;

public class PTRegionFilter {
	public static TransitSchedule filterRegion(final TransitSchedule schedule,
			final double minX, final double minY,
			final double maxX, final double maxY) {
		// RectangleMatcher takes its bounds as minX, maxX, minY, maxY, an order different from
		// this method's parameters.
		return filterRegion(schedule, new RectangleMatcher(minX, maxX, minY,
				maxY));
	}

	public static TransitSchedule filterRegion(final TransitSchedule schedule,
			final RegionMatcher regionMatcher) {
		Set<Id> stopsInRegion = findStopsInRegion(schedule, regionMatcher);
		TransitScheduleImpl destSchedule = new TransitScheduleImpl();
		// Routes often share facilities. This set makes each facility enter the new schedule once,
		// however many kept routes serve it.
		Set<Id> addedStops = new HashSet<>();
		for (TransitLine srcLine : schedule.getTransitLines()) {
			TransitLineImpl destLine = new TransitLineImpl(srcLine.getId(),
					srcLine.getName());
			for (TransitRoute srcRoute : srcLine.getRoutes()) {
				if (routeContainsStops(srcRoute, stopsInRegion)) {
					destLine.addRoute(srcRoute);
					for (TransitRouteStop stop : srcRoute.getStops()) {
						TransitStopFacility facility = stop.getStopFacility();
						// Set.add returns false for an id already seen, which skips the duplicate
						// facility.
						if (addedStops.add(facility.getId())) {
							destSchedule.addStopFacility(facility);
						}
					}
				}
			}

			// Lines with no route in the region are dropped instead of being added empty.
			if (destLine.getNumberOfRoutes() > 0) {
				destSchedule.addTransitLine(destLine);
			}
		}

		return destSchedule;
	}

	private static Set<Id> findStopsInRegion(final TransitSchedule schedule,
			final RegionMatcher regionMatcher) {
		Set<Id> stops = new HashSet<>();
		for (TransitStopFacility stop : schedule.getStopFacilities()) {
			double x = stop.getCoord().getX();
			double y = stop.getCoord().getY();

			if (regionMatcher.isInside(x, y)) {
				stops.add(stop.getId());
			}
		}

		return stops;
	}

	private static boolean routeContainsStops(final TransitRoute route,
			final Set<Id> stops) {

		for (TransitRouteStop stop : route.getStops()) {
			// Returns at the first stop found in the set; a route with no stops yields false.
			if (stops.contains(stop.getStopFacility().getId()))
				return true;
		}

		return false;
	}
}
