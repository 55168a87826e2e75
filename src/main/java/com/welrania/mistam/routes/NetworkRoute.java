/*
 * Describes a route over network links: a start link, an ordered list of links, an end link and
 * the vehicle used.
 */
package com.welrania.mistam.routes;

import com.welrania.utils.data.Id;

import java.util.List;

public interface NetworkRoute extends Route {

    public Id getStartLinkId();

    public List<Id> getLinkIds();

    public Id getEndLinkId();

    public Id getVehicleId();

}
