package com.welrania.mistam.events;

/**
 * Last event in a series.
 */
public class FinalEvent implements Event {

	/**
	 * Handlers should not use this time for ordering or comparisons.
	 */
	@Override
	public double getTime() {
		// Constant value; not meant to be used for this event.
		return 0.0;
	}

}
