/*
 * Callback for AgentDepartureEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface AgentDepartureEventHandler extends EventHandler {
    void handleEvent(final AgentDepartureEvent event);
}
