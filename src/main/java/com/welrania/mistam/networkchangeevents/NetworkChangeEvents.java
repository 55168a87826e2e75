/*
 * Collects network change events in insertion order; sortByTime, callable only from this package,
 * reorders them by start time.
 */
package com.welrania.mistam.networkchangeevents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stores a number of network change events
 *
 */
public class NetworkChangeEvents {

	private final List<NetworkChangeEvent> changeEvents = new ArrayList<NetworkChangeEvent>();

	public void addChangeEvent(NetworkChangeEvent event) {
		changeEvents.add(event);
	}

	public int size() {
		return changeEvents.size();
	}

	public Iterable<NetworkChangeEvent> events() {
		return changeEvents;
	}

	/**
	 * List.sort is stable, so events with equal start times keep their insertion order.
	 */
	void sortByTime() {
		changeEvents.sort(Comparator.comparingDouble(NetworkChangeEvent::getStartTime));
	}

}
