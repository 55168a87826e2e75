/*
 * Holds one agent departure: the time, person id, link id and transport mode, all set once in the
 * constructor. The mode string is read through getTransportMode, and no argument is checked for
 * null.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class AgentDepartureEvent implements Event {

    private final double time;
    private final Id personId;
    private final Id linkId;
    private final String mode;

    public AgentDepartureEvent(double time, Id personId, Id linkId, String mode) {
        this.time = time;
        this.personId = personId;
        this.linkId = linkId;
        this.mode = mode;
    }

    @Override
    public double getTime() {
        return this.time;
    }

    public Id getPersonId() {
        return personId;
    }

    public Id getLinkId() {
        return this.linkId;
    }

    public String getTransportMode() {
        return this.mode;
    }
}
