/*
 * Callback contract for objects that receive the FirstEvent opening a series.
 */
package com.welrania.mistam.events;

public interface FirstEventHandler extends EventHandler {
	
	public void handleEvent(final FirstEvent event);
	
}
