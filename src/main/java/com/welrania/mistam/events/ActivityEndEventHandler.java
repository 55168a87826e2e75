/*
 * Callback for ActivityEndEvent; reset is inherited as a no-op.
 */
package com.welrania.mistam.events;

public interface ActivityEndEventHandler extends EventHandler {
    void handleEvent(final ActivityEndEvent event);
}
