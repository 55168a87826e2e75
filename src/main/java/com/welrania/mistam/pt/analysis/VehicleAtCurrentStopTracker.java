/*
 * Keeps, for each vehicle, the facility it last arrived at and forgets it on departure. A lookup
 * therefore returns the stop where a vehicle stands now, or null while it is between stops or
 * never seen.
 */
package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

public class VehicleAtCurrentStopTracker implements
		VehicleArrivesAtFacilityEventHandler,
		VehicleDepartsAtFacilityEventHandler {

	private final Map<Id, Id> tracker = new HashMap<>();

	@Override
	public void reset() {
		this.tracker.clear();
	}

	@Override
	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		// Removes by vehicle alone, whichever facility the departure event names.
		this.tracker.remove(event.getVehicleId());
	}

	@Override
	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		// A second arrival without a departure in between overwrites the earlier facility.
		this.tracker.put(event.getVehicleId(), event.getFacilityId());
	}

	public Id getCurrentStopFacilityIdForVehicle( final Id vehicleId ) {
		return this.tracker.get( vehicleId );
	}

}
