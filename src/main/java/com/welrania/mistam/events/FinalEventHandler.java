/*
 * Callback contract for objects that receive the FinalEvent ending a series.
 */
package com.welrania.mistam.events;

public interface FinalEventHandler extends EventHandler {
	
	public void handleEvent(final FinalEvent event);
	
}
