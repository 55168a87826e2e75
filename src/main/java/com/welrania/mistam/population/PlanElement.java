/*
 * Marker interface with no methods, under which Plan stores its entries.
 */
package com.welrania.mistam.population;

public interface PlanElement {
}
