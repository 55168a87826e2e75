/*
 * Handler contract for WarmEmissionEvent, registered through the general EventHandler type.
 */
package com.welrania.mistam.events;

public interface WarmEmissionEventHandler extends EventHandler {
    void handleEvent(WarmEmissionEvent event);
}
