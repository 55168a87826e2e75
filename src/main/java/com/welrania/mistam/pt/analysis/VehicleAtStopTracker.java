/*
 * Builds per-vehicle timelines from arrival and departure events so that the stop a vehicle is at,
 * or last reached, can be looked up for any time. One timeline holds arrivals as facility ids and
 * departures as null. A second holds arrivals only, each tagged with how often the vehicle has
 * reached that facility. Visit counts restart when a new driver starts the vehicle, while the
 * timelines run across all trips until reset. Each vehicle's events must arrive in non-decreasing
 * time, or TimeObjects.put throws.
 */
package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.Map;

public class VehicleAtStopTracker implements
		TransitDriverStartsEventHandler,
		VehicleArrivesAtFacilityEventHandler,
		VehicleDepartsAtFacilityEventHandler {

	protected final Map<Id, TimeObjects<Id>> tracker = new HashMap<>();
	protected final Map<Id, TimeObjects<StopInfo>> arrivalOnlyTracker = new HashMap<>();
	/**
	 * Per vehicle, how many times each facility has been reached since the last driver start.
	 * Created lazily on the first arrival.
	 */
	private final Map<Id, TObjectIntMap<Id>> vehicleStopCounts = new HashMap<>();

	public VehicleAtStopTracker() {
	}

	@Override
	public void reset() {
		this.tracker.clear();
		this.arrivalOnlyTracker.clear();
		this.vehicleStopCounts.clear();
	}

	@Override
	public void handleEvent(final TransitDriverStartsEvent event) {
		// Clears counts but keeps the map, so the next trip numbers its visits from 1 again.
		TObjectIntMap<Id> stopCounts = this.vehicleStopCounts.get(event.getVehicleId());
		if (stopCounts != null) {
			stopCounts.clear();
		}
	}

	@Override
	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		TimeObjects<Id> map = this.tracker.get(event.getVehicleId());
		if (map == null) {
			map = new TimeObjects<>();
			this.tracker.put(event.getVehicleId(), map);
		}

		// A null element marks a departure, so lookups after it report no stop.
		map.put(event.getTime(), null);
	}

	@Override
	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		TimeObjects<Id> map = this.tracker.get(event.getVehicleId());
		if (map == null) {
			map = new TimeObjects<>();
			this.tracker.put(event.getVehicleId(), map);
		}

		map.put(event.getTime(), event.getFacilityId());

		TimeObjects<StopInfo> arrivalMap = this.arrivalOnlyTracker.get(event.getVehicleId());
		if (arrivalMap == null) {
			arrivalMap = new TimeObjects<>();
			this.arrivalOnlyTracker.put(event.getVehicleId(), arrivalMap);
		}

		TObjectIntMap<Id> counts = this.vehicleStopCounts.get(event.getVehicleId());
		if (counts == null) {
			// Capacity 20, load factor 0.9, and 0 returned for absent keys.
			counts = new TObjectIntHashMap<Id>(20, 0.9f, 0);
			this.vehicleStopCounts.put(event.getVehicleId(), counts);
		}
		// Puts 1 for a facility not yet seen, or else adds 1. Example: reaching facility S a
		// second time in one trip yields 2.
		int newCount = counts.adjustOrPutValue(event.getFacilityId(), 1, 1);
		arrivalMap.put(event.getTime(), new StopInfo(event.getFacilityId(), newCount));
	}

	/**
	 * Returns the element of the last event at or before the time. That is null if the vehicle has
	 * departed, or if no event came earlier.
	 */
	public Id getStopFacilityId( final double time, final Id vehicleId ) {
		final TimeObjects<Id> map = this.tracker.get(vehicleId);
		if ( map != null) {
			final TimeObjects.Entry<Id> e = map.floorEntry( time );
			if ( e != null ) {
				return e.element;
			}
		}

		return null;
	}

	// Ignores departure events!
	public StopInfo getLastStop( final double time, final Id vehicleId ) {
		final TimeObjects<StopInfo> map = this.arrivalOnlyTracker.get(vehicleId);
		if ( map != null) {
			TimeObjects.Entry<StopInfo> e = map.floorEntry( time );
			if ( e != null ) {
				if ( e.element != null ) {
					return e.element;
				}

				e = map.lowerEntry(e.time);

				if(e != null) {
					return e.element;
				}
			}
		}

		return null;
	}

	public static class StopInfo {
		public final Id stopFacilityId;
		public final TId<TransitRouteStop> routeStopId;

		public StopInfo(final Id stopFacilityId, final int count) {
			this.stopFacilityId = stopFacilityId;
			// Joins the facility id, a caret and the visit count. Example: the second visit to S
			// gives "S^2", which tells apart repeat visits to the same facility within one trip.
			this.routeStopId = TId.create(stopFacilityId.toString() + "^" + count);
		}
	}
}
