/*
 * Callback for AgentWaitingForPtEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface AgentWaitingForPtEventHandler extends EventHandler {
    void handleEvent(final AgentWaitingForPtEvent event);
}
