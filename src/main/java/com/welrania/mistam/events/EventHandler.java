/*
 * Supertype of the typed handler interfaces; reset does nothing unless a handler overrides it.
 */
package com.welrania.mistam.events;

public interface EventHandler {

    default void reset() {
    }
}
