package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.population.PlanElement;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.coords.Coord;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a search: its parts in travel order. No parts means walking straight is best.
 */
public class RaptorRoute {
	
	public final Coord fromCoord;
	public final Coord toCoord;
	public final List<RoutePart> parts = new ArrayList<>();
	
	public RaptorRoute(Coord fromCoord, Coord toCoord) {
		this.fromCoord = fromCoord;
		this.toCoord = toCoord;
	}
	
	/**
	 * A walk (line and route null; fromStop is null for the access walk, toStop for the egress walk)
	 * or a ride, whose times are the vehicle's departure and arrival.
	 */
	public static class RoutePart {
		/**
		 * When set, routeToLegs copies these instead of building a leg from the other fields.
		 */
		public List<PlanElement> planElements = null;
		public final TransitStopFacility fromStop;
		public final TransitStopFacility toStop;
		public final String mode;
		public final double depTime;
		public final double arrivalTime;
		public final double distance;
		public final TransitLine line;
		public final TransitRoute route;
		
		public RoutePart(TransitStopFacility fromStop, TransitStopFacility toStop, String mode, double depTime,
				double arrivalTime, double distance, TransitLine line, TransitRoute route) {
			this.fromStop = fromStop;
			this.toStop = toStop;
			this.mode = mode;
			this.depTime = depTime;
			this.arrivalTime = arrivalTime;
			this.distance = distance;
			this.line = line;
			this.route = route;
		}
	}
}
