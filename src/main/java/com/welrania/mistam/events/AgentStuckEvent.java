/*
 * Holds one agent that got stuck: the time, person id and link id, set once in the constructor.
 * The class also publishes string names for this event type and its person and link fields.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class AgentStuckEvent implements Event {
    public static final String EVENT_TYPE = "stuckAndAbort";
    public static final String ATTRIBUTE_PERSON_ID = "person";
    public static final String ATTRIBUTE_LINK_ID = "link";

    private final double time;
    private final Id personId;
    private final Id linkId;

    public AgentStuckEvent(double time, Id personId, Id linkId) {
        this.time = time;
        this.personId = personId;
        this.linkId = linkId;
    }

    @Override
    public double getTime() {
        return this.time;
    }

    public Id getPersonId() {
        return this.personId;
    }

    public Id getLinkId() {
        return this.linkId;
    }
}
