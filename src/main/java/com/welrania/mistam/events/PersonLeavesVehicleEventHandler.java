/*
 * Handler contract for PersonLeavesVehicleEvent, registered through the general EventHandler type.
 */
package com.welrania.mistam.events;

public interface PersonLeavesVehicleEventHandler extends EventHandler {
    void handleEvent(PersonLeavesVehicleEvent event);
}
