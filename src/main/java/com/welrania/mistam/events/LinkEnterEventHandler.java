/*
 * Callback contract for objects that receive LinkEnterEvent instances from a distributor.
 */
package com.welrania.mistam.events;

public interface LinkEnterEventHandler extends EventHandler {
	
	public void handleEvent(final LinkEnterEvent event);
	
}
