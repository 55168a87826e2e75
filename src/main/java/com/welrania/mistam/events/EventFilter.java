/*
 * Yes/no test on a single event, registered with a distributor through addFilter.
 */
package com.welrania.mistam.events;

public interface EventFilter {

    public boolean acceptEvent(Event event);
}
