/*
 * Declares lookups that map an Id to its aggregated Id, name and coordinate.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public interface Aggregator {

    public Id getAggregatedId(Id id);

    public String getAggregatedName(Id id);

    public Coord getAggregatedCoord(Id id);
}
