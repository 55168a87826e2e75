/*
 * Keeps households in a concurrent map keyed by household id, so adding a household with an
 * existing id replaces the earlier one.
 */
package com.welrania.mistam.households;

import com.welrania.utils.data.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Households {

	private final Map<Id, Household> households = new ConcurrentHashMap<Id, Household>();

	/**
	 * Returns the household that was stored under the same id before, or null if there was none.
	 */
	public Household addHousehold(Household household) {
		return households.put(household.getId(), household);
	}

	public Household getHousehold(Id householdId) { return households.get(householdId); }

	public Household removeHousehold(Id householdId) {
		return households.remove(householdId);
	}

	public Iterable<Household> households() { return households.values(); }

	public int householdCount() { return households.size(); }

}
