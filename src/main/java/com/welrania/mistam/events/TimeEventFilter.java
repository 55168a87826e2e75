/*
 * Accepts an event only if its time lies in the closed range from startTime to endTime. With 0 and
 * 3600, a time of 3600 passes but 3600.5 does not.
 */
package com.welrania.mistam.events;

public class TimeEventFilter implements EventFilter {
	
	private final double startTime;
	private final double endTime;
	
	public TimeEventFilter(double startTime, double endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public boolean acceptEvent(Event event) {
		
		return event.getTime() >= startTime && event.getTime() <= endTime;
	}

	
	
}
