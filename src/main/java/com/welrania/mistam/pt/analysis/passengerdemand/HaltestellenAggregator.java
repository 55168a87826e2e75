/*
 * Groups stop facilities by a string attribute stored per stop id, and answers name and coordinate
 * queries for a group from a member stop remembered in getAggregatedId. Names and coordinates can
 * only be found for group ids already returned by getAggregatedId, so ids must be mapped first, as
 * both writers do.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.util.HashMap;
import java.util.Map;

public class HaltestellenAggregator implements Aggregator {
    private final TransitSchedule schedule;
    private final ObjectAttributes stopFacilityAttributes;
    private final String hpIdAttributeName;
    private final Map<Id, TransitStopFacility> facilities = new HashMap<>();

    public HaltestellenAggregator(TransitSchedule schedule, ObjectAttributes stopFacilityAttributes, String haltestellenIdAttributeName) {
        this.schedule = schedule;
        this.stopFacilityAttributes = stopFacilityAttributes;
        this.hpIdAttributeName = haltestellenIdAttributeName;
    }

    @Override
    public Id getAggregatedId(final Id id) {
        Id aId = IdCache.get((String)stopFacilityAttributes.getAttribute(
                id.toString(), this.hpIdAttributeName));
        // Each call replaces the remembered stop, so a group's name and coordinate come from the
        // member stop mapped last.
        facilities.put(aId, this.schedule.getStopFacility(id));
        return aId;
    }

    @Override
    public String getAggregatedName(final Id aggregateId) {
        TransitStopFacility f = this.facilities.get(aggregateId);
        return f.getName();
    }

    @Override
    public Coord getAggregatedCoord(final Id aggregateId) {
        TransitStopFacility f = this.facilities.get(aggregateId);
        return f.getCoord();
    }
}
