/*
 * Callback for AgentMoneyEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface AgentMoneyEventHandler extends EventHandler {
    void handleEvent(final AgentMoneyEvent event);
}
