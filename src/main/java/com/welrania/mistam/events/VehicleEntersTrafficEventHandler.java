/*
 * Handler contract for VehicleEntersTrafficEvent, registered through the general EventHandler
 * type.
 */
package com.welrania.mistam.events;

public interface VehicleEntersTrafficEventHandler extends EventHandler {
    void handleEvent(VehicleEntersTrafficEvent event);
}
