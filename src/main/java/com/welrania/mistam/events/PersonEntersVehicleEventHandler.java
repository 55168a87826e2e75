/*
 * Callback through which code receives PersonEntersVehicleEvent instances.
 */
package com.welrania.mistam.events;

public interface PersonEntersVehicleEventHandler extends EventHandler {
    void handleEvent(PersonEntersVehicleEvent event);
}
