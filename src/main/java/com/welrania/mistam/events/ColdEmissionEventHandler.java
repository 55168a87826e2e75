/*
 * Callback for ColdEmissionEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface ColdEmissionEventHandler extends EventHandler {

    void handleEvent(final ColdEmissionEvent event);
}
