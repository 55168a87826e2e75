package com.welrania.mistam.pt;

/**
 * Declared abstract so it cannot be instantiated directly; it only holds shared constants.
 */
public abstract class PtConstants {

	/**
	 *
	 *         This class contains the value of the activity type which has to be
	 *         used if an agent interacts with a "transit vehicle", e.g. waits
	 *         for a vehicle at a stop facility (the agent's position will follow
	 *         a transit vehicle). It has to be used in the plan file of the
	 *         agent.
	 *
	 */

	public static final String TRANSIT_ACTIVITY_TYPE = "pt interaction";

}
