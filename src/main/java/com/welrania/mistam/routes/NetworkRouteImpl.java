/*
 * Holds one network route as fixed identifiers plus a distance that can be changed. The link list
 * is copied when the route is built, so later changes to the caller's list do not reach the route.
 */
package com.welrania.mistam.routes;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkRouteImpl implements NetworkRoute {

    private final Id startLinkId;

    private final Id endLinkId;

    private final Id vehicleId;

    private final List<Id> linkIds;

    /**
     * Stays NaN until setDistance is called, so callers can tell an unknown distance from a real
     * zero.
     */
    private double distance = Double.NaN;

    public NetworkRouteImpl(final Id startLinkId, final List<Id> linkIds, final Id endLinkId, final Id vehicleId) {
        this.startLinkId = startLinkId;
        this.endLinkId = endLinkId;
        this.vehicleId = vehicleId;
        // Copies into a new list and wraps it read-only, so getLinkIds cannot be used to change
        // the route. A null list would throw here.
        this.linkIds = Collections.unmodifiableList(new ArrayList<Id>(linkIds));
    }

    @Override
    public Id getStartLinkId() {
        return this.startLinkId;
    }

    @Override
    public List<Id> getLinkIds() {
        return this.linkIds;
    }

    @Override
    public Id getEndLinkId() {
        return this.endLinkId;
    }

    @Override
    public Id getVehicleId() {
        return this.vehicleId;
    }

    @Override
    public void setDistance(final double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

}
