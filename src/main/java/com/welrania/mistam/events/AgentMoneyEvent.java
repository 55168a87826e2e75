/*
 * Records an amount of money for a person at a time, fixed at construction; any double amount,
 * including zero or a negative value, is stored unchanged.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class AgentMoneyEvent implements Event {

    private final double time;
    private final Id personId;
    private final double amount;

    public AgentMoneyEvent(double time, Id personId, double amount) {
        this.time = time;
        this.personId = personId;
        this.amount = amount;
    }

    @Override
    public double getTime() {
        return this.time;
    }

    public Id getPersonId() {
        return this.personId;
    }

    public double getAmount() {
        return this.amount;
    }
}
