/*
 * Handler contract for TransitDriverStartsEvent, registered through the general EventHandler type.
 */
package com.welrania.mistam.events;

public interface TransitDriverStartsEventHandler extends EventHandler {
    void handleEvent(TransitDriverStartsEvent event);
}
