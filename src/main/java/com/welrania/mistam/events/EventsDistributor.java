/*
 * Receives events through one handleEvent overload per concrete event type, and takes EventHandler
 * and EventFilter registrations. There is no overload for plain Event, so the compiler picks the
 * method from the static type: a caller holding only an Event reference must cast it to its
 * concrete class first. Handlers are registered through their common EventHandler supertype.
 */
package com.welrania.mistam.events;

public interface EventsDistributor {

    void addEventHandler(EventHandler handler);

    void addFilter(EventFilter filter);

    public void handleEvent(FirstEvent event);

    public void handleEvent(FinalEvent event);

    public void handleEvent(ActivityStartEvent event);

    public void handleEvent(ActivityEndEvent event);

    public void handleEvent(AgentDepartureEvent event);

    public void handleEvent(AgentArrivalEvent event);

    public void handleEvent(LinkEnterEvent event);

    public void handleEvent(LinkLeaveEvent event);

    public void handleEvent(VehicleDepartsAtFacilityEvent event);

    public void handleEvent(VehicleArrivesAtFacilityEvent event);

    public void handleEvent(AgentWaitingForPtEvent event);

    public void handleEvent(PersonEntersVehicleEvent event);

    public void handleEvent(PersonLeavesVehicleEvent event);

    public void handleEvent(AgentMoneyEvent event);

    public void handleEvent(AgentStuckEvent event);

    public void handleEvent(TransitDriverStartsEvent event);

    public void handleEvent(VehicleEntersTrafficEvent event);

    public void handleEvent(VehicleLeavesTrafficEvent event);

    public void handleEvent(ColdEmissionEvent event);

    public void handleEvent(WarmEmissionEvent event);
}
