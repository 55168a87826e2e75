/*
 * Holds the time, person id and vehicle id of a person leaving a vehicle; the readers build it
 * from PersonLeavesVehicle records, and either id may be null when its field is absent.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

public class PersonLeavesVehicleEvent implements Event {
    private final double time;
    private final Id personId, vehicleId;

    public PersonLeavesVehicleEvent(double time, Id personId, Id vehicleId) {
        this.time = time;
        this.personId = personId;
        this.vehicleId = vehicleId;
    }

    @Override
    public double getTime() { return this.time; }

    public Id getPersonId() { return this.personId; }
    public Id getVehicleId() { return this.vehicleId; }
}
