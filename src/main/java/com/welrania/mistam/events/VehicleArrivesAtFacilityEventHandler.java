/*
 * Handler contract for VehicleArrivesAtFacilityEvent, registered through the general EventHandler
 * type.
 */
package com.welrania.mistam.events;

public interface VehicleArrivesAtFacilityEventHandler extends EventHandler {
    void handleEvent(VehicleArrivesAtFacilityEvent event);
}
