/*
 * Event value with the same shape as LinkEnterEvent: a time plus person, link and vehicle ids, all
 * final and set only by the constructor. The getters return them unchanged, and getPersonId is
 * marked deprecated.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class LinkLeaveEvent implements Event {

    private final double time;
    private final Id personId;
    private final Id linkId;
    private final Id vehicleId;
    
    public LinkLeaveEvent(final double time, final Id personId, final Id linkId, final Id vehicleId) {
        this.time = time;
        this.personId = personId;        
        this.linkId = linkId;
        this.vehicleId = vehicleId;
    }
    
    @Override
    public double getTime() {
        return this.time;
    }
    
	@Deprecated
    public Id getPersonId() {
    	return this.personId;
    }

    public Id getLinkId() {
        return this.linkId;
    }
    
    public Id getVehicleId() {
        return this.vehicleId;
    }
    
}
