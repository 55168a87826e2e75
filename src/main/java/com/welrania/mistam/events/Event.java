/*
 * Supertype the event classes implement, exposing only their time, as a double.
 */
package com.welrania.mistam.events;

public interface Event {
    public double getTime();
}
