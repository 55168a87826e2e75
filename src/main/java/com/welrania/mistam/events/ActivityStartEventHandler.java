/*
 * Callback for ActivityStartEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface ActivityStartEventHandler extends EventHandler {
    void handleEvent(final ActivityStartEvent event);
}
