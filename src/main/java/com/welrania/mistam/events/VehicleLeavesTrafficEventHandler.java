/*
 * Handler contract for VehicleLeavesTrafficEvent, registered through the general EventHandler
 * type.
 */
package com.welrania.mistam.events;

public interface VehicleLeavesTrafficEventHandler extends EventHandler {
    void handleEvent(VehicleLeavesTrafficEvent event);
}
