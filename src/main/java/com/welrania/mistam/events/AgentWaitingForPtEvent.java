/*
 * Holds an agent waiting for public transport: the time, the agent id, the stop being waited at
 * and the destination stop, all set once in the constructor and read through getters.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Class for public transport stop and waiting information
 *
 */
public class AgentWaitingForPtEvent implements Event {

    private final double time;
    private final Id agentId;
    private final Id waitingStopId;
    private final Id destinationStopId;

    public AgentWaitingForPtEvent(double time, Id agentId, Id waitingStopId, Id destinationStopId) {
        this.time = time;
        this.agentId = agentId;
        this.waitingStopId = waitingStopId;
        this.destinationStopId = destinationStopId;
    }

    @Override
    public double getTime() {
        return this.time;
    }

    /**
     * The agent is exposed as getAgentId here, whereas the other agent events use getPersonId, so
     * handlers must call this getter.
     */
    public Id getAgentId() {
        return this.agentId;
    }

    public Id getWaitingStopId() {
        return this.waitingStopId;
    }

    public Id getDestinationStopId() {
        return this.destinationStopId;
    }
}
