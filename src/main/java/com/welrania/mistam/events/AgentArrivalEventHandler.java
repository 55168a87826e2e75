/*
 * Callback for AgentArrivalEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface AgentArrivalEventHandler extends EventHandler {
    void handleEvent(final AgentArrivalEvent event);
}
