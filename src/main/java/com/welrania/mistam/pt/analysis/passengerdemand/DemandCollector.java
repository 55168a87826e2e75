/*
 * Turns a stream of vehicle and passenger events into per-segment demand records for the chosen
 * transit lines, written into the given DemandData. Boarding and alighting events are buffered per
 * vehicle while it stands at a stop, and each vehicle's rider set is updated as those events
 * arrive. Each departure closes the segment from the vehicle's previous stop to the stop it is
 * leaving. It reports who boarded at the previous stop, who left at this one and who was aboard in
 * between, then carries this stop's boardings and rider set forward. Line membership is looked up
 * in the VehicleCurrentAssignmentTracker on every person event and departure, and events for
 * vehicles the tracker has no assignment for are ignored.
 */
package com.welrania.mistam.pt.analysis.passengerdemand;

import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.pt.analysis.VehicleCurrentAssignmentTracker;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DemandCollector
        implements PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler, VehicleArrivesAtFacilityEventHandler,
        VehicleDepartsAtFacilityEventHandler {

    /**
     * Compared against each vehicle's line Id as a string; the constructor copies the given
     * collection, so later changes by the caller have no effect here.
     */
    private final Set<String> selectedTransitLines;

    /**
     * Target of one addData call per completed segment.
     */
    private final DemandData data;

    private final VehicleCurrentAssignmentTracker vehicleAssignmentTracker;

    private final Map<Id, Id> vehicleAtStop = new HashMap<Id, Id>(); // stop = Facility

    /**
     * Stop each vehicle last departed from on a selected line; its presence is what lets the next
     * departure close a segment.
     */
    private final Map<Id, Id> vehiclePreviousStop = new HashMap<Id, Id>(); // stop = Facility

    /**
     * Current riders per vehicle, updated only by boarding and alighting events that pass both the
     * person filter and the line filter.
     */
    private final Map<Id, Set<Id>> vehiclePassengers = new HashMap<Id, Set<Id>>();

    /**
     * Who was aboard at the vehicle's last departure: the passengers of the segment to its next stop.
     */
    private final Map<Id, Set<Id>> passengersFromPreviousStop = new HashMap<Id, Set<Id>>();

    /**
     * Boarding events from the stop the vehicle last departed, reported as the entering side of
     * the segment that starts there.
     */
    private final Map<Id, List<PersonEntersVehicleEvent>> enteringVehicleAtPreviousStop = new HashMap<Id, List<PersonEntersVehicleEvent>>();

    /**
     * Boardings at the stop where the vehicle now stands; moved to the previous-stop map on
     * departure.
     */
    private final Map<Id, List<PersonEntersVehicleEvent>> enteringVehicleAtCurrentStop = new HashMap<Id, List<PersonEntersVehicleEvent>>();

    /**
     * Alightings at the current stop, reported and cleared as the leaving side of the segment that
     * ends there.
     */
    private final Map<Id, List<PersonLeavesVehicleEvent>> leavingVehicleAtCurrentStop = new HashMap<Id, List<PersonLeavesVehicleEvent>>();

    /**
     * Null means every person counts; otherwise only the listed persons' boardings and alightings
     * are recorded.
     */
    private Set<Id> agentIds = null;

    public DemandCollector(Collection<String> selectedTransitLines, DemandData data,
            VehicleCurrentAssignmentTracker vehicleAssignmentTracker) {
        this.selectedTransitLines = new HashSet<String>(selectedTransitLines);
        this.data = data;
        this.vehicleAssignmentTracker = vehicleAssignmentTracker;
    }

    /**
     * The set is copied, so the caller may change it afterwards, and null turns filtering off;
     * vehicle arrivals and departures are never filtered, only person events.
     */
    public void setPersonIdFilter(Set<Id> personIds) {
        if (personIds == null) {
            agentIds = null;
        } else {
            agentIds = new HashSet<Id>(personIds);
        }
    }

    @Override
    public void reset() {
        // Clears all per-vehicle state but keeps the line selection, the person filter and the
        // data already written to DemandData.
        vehicleAtStop.clear();
        vehiclePreviousStop.clear();
        enteringVehicleAtCurrentStop.clear();
        enteringVehicleAtPreviousStop.clear();
        leavingVehicleAtCurrentStop.clear();
        vehiclePassengers.clear();
        passengersFromPreviousStop.clear();
    }

    @Override
    public void handleEvent(PersonEntersVehicleEvent event) {
        if (agentIds == null || agentIds.contains(event.getPersonId())) {
            // Vehicles without an assignment, or assigned to a line that was not selected, are
            // dropped here.
            VehicleCurrentAssignmentTracker.VehicleData data = vehicleAssignmentTracker.getVehicleAssigment(event.getVehicleId());
            if (data != null && selectedTransitLines.contains(data.getLineId().toString())) {
                List<PersonEntersVehicleEvent> entering = enteringVehicleAtCurrentStop.get(event.getVehicleId());
                if (entering == null) {
                    entering = new ArrayList<PersonEntersVehicleEvent>();
                    enteringVehicleAtCurrentStop.put(event.getVehicleId(), entering);
                }

                entering.add(event);

                addPassenger(event.getVehicleId(), event.getPersonId());
            }
        }
    }

    private void addPassenger(Id vehicleId, Id passengerId) {
        Set<Id> passengers = vehiclePassengers.get(vehicleId);
        if (passengers == null) {
            passengers = new HashSet<Id>();
            vehiclePassengers.put(vehicleId, passengers);
        }

        passengers.add(passengerId);
    }

    /**
     * Leaving a vehicle that has no rider set, or that the person never boarded under the filters,
     * changes nothing.
     */
    private void removePassenger(Id vehicleId, Id passengerId) {
        Set<Id> passengers = vehiclePassengers.get(vehicleId);
        if (passengers != null) {
            passengers.remove(passengerId);
        }
    }

    @Override
    public void handleEvent(PersonLeavesVehicleEvent event) {
        if (agentIds == null || agentIds.contains(event.getPersonId())) {
            VehicleCurrentAssignmentTracker.VehicleData data = vehicleAssignmentTracker.getVehicleAssigment(event.getVehicleId());
            if (data != null && selectedTransitLines.contains(data.getLineId().toString())) {
                List<PersonLeavesVehicleEvent> leaving = leavingVehicleAtCurrentStop.get(event.getVehicleId());
                if (leaving == null) {
                    leaving = new ArrayList<PersonLeavesVehicleEvent>();
                    leavingVehicleAtCurrentStop.put(event.getVehicleId(), leaving);
                }

                leaving.add(event);

                removePassenger(event.getVehicleId(), event.getPersonId());
            }
        }
    }

    @Override
    public void handleEvent(VehicleArrivesAtFacilityEvent event) {
        vehicleAtStop.put(event.getVehicleId(), event.getFacilityId());
    }

    @Override
    public void handleEvent(VehicleDepartsAtFacilityEvent event) {
        Id vehicleId = event.getVehicleId();
        // Removed for every vehicle, selected or not, so no stop stays in the arrival map after
        // departure; without a preceding arrival this is null.
        Id stopFacilityId = vehicleAtStop.remove(vehicleId);

        VehicleCurrentAssignmentTracker.VehicleData vehData = vehicleAssignmentTracker.getVehicleAssigment(vehicleId);
        if (vehData != null && selectedTransitLines.contains(vehData.getLineId().toString())) {

            // No previous stop means this is the first departure seen for the vehicle on a
            // selected line, so there is no segment yet to close.
            Id prevStopFacilityId = vehiclePreviousStop.remove(vehicleId);
            if (prevStopFacilityId != null) {
                List<Id> entering = new ArrayList<Id>();
                List<Double> enterTimes = new ArrayList<Double>();

                // Read with get rather than remove because the entry is overwritten below anyway;
                // a null list means nobody boarded there.
                List<PersonEntersVehicleEvent> enterEvents = enteringVehicleAtPreviousStop.get(vehicleId);
                if (enterEvents != null) {
                    for (PersonEntersVehicleEvent e : enterEvents) {
                        entering.add(e.getPersonId());
                        enterTimes.add(e.getTime());
                    }
                }

                List<Id> leaving = new ArrayList<Id>();
                List<Double> leaveTimes = new ArrayList<Double>();

                List<PersonLeavesVehicleEvent> leaveEvents = leavingVehicleAtCurrentStop.remove(vehicleId);
                if (leaveEvents != null) {
                    for (PersonLeavesVehicleEvent e : leaveEvents) {
                        leaving.add(e.getPersonId());
                        leaveTimes.add(e.getTime());
                    }
                }

                // The passengers are those aboard since the previous stop's departure, not after
                // the changes at this stop.
                data.addData(vehData.getLineId(), prevStopFacilityId, stopFacilityId, entering, enterTimes, leaving,
                        leaveTimes, passengersFromPreviousStop.get(vehicleId), event.getTime());
            }

            // Example: p1 boards at A and the vehicle departs, storing A, {p1} and p1's boarding;
            // at B p1 leaves and p2 boards, so departing B records A to B with entering [p1],
            // leaving [p1] and passengers {p1}, then stores B, {p2} and p2's boarding.
            vehiclePreviousStop.put(vehicleId, stopFacilityId);
            // A copy, so later boardings and alightings do not alter the rider set reported for
            // the next segment.
            passengersFromPreviousStop.put(vehicleId, new HashSet<Id>(vehiclePassengers.getOrDefault(vehicleId, Set.of())));
            // Stores null when nobody boarded here, which the null check on the entering events
            // handles at the next departure.
            enteringVehicleAtPreviousStop.put(vehicleId, enteringVehicleAtCurrentStop.remove(vehicleId));
        }
    }
}
