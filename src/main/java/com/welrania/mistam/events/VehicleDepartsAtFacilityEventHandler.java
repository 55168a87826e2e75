/*
 * Handler contract for VehicleDepartsAtFacilityEvent, registered through the general EventHandler
 * type.
 */
package com.welrania.mistam.events;

public interface VehicleDepartsAtFacilityEventHandler extends EventHandler {
    void handleEvent(VehicleDepartsAtFacilityEvent event);
}
