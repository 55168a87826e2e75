/*
 * Callback for AgentStuckEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface AgentStuckEventHandler extends EventHandler {
    void handleEvent(final AgentStuckEvent event);
}
