package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;

import java.util.EnumMap;

public class ColdEmissionEvent implements Event {

    private final double time;
    private final Id linkId;
    private final Id vehicleId;
    private final EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);

    /**
     * @param time      Time at which the emission value was computed
     * @param linkId    Id of the link where the vehicle was on
     * @param vehicleId Id of the vehicle
     * @param values    Emission value per pollutant; copied into this event.
     */
    public ColdEmissionEvent(final double time, final Id linkId, final Id vehicleId, final EnumMap<Pollutant, Double> values) {
        this.time = time;
        this.linkId = linkId;
        this.vehicleId = vehicleId;
        // Copies the entries, so later changes to the caller's map do not reach this event. A null
        // map throws NullPointerException.
        this.values.putAll(values);
    }

    @Override
    public double getTime() {
        return this.time;
    }

    public Id getLinkId() {
        return this.linkId;
    }

    public Id getVehicleId() {
        return this.vehicleId;
    }

    public double getValue(final Pollutant pollutant) {
        // A pollutant with no entry gives NaN rather than zero, so a missing value is not mistaken
        // for no emission.
        return this.values.getOrDefault(pollutant, Double.NaN);
    }

    /**
     * Returns the internal map itself, so changes made through it alter this event.
     */
    public EnumMap<Pollutant, Double> getAllValues() {
        return this.values;
    }

}
