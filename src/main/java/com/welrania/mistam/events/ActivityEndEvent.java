/*
 * Holds one agent ending an activity: the time, the person, link and facility ids, the activity
 * type and x/y coordinates, all set once in the constructor and read through getters. Implementing
 * Event lets distributors handle it alongside other events by time.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class ActivityEndEvent implements Event {

    private final double time;
    private final Id personId;
    private final Id linkId;
    private final Id facilityId;
    private final String actType;
    private final double x;
    private final double y;

    /**
     * No argument is checked, so null ids or a null type pass straight through to the getters.
     */
    public ActivityEndEvent(double time, Id personId, Id linkId, Id facilityId, String actType, double x, double y) {
        this.time = time;
        this.personId = personId;
        this.linkId = linkId;
        this.facilityId = facilityId;
        this.actType = actType;
        this.x = x;
        this.y = y;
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

    public Id getFacilityId() {
        return facilityId;
    }

    public String getActType() {
        return this.actType;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
