/*
 * Routes each incoming event to the handlers registered for its type. A caller registers handlers
 * through addEventHandler and optional filters through addFilter, then feeds events in through the
 * typed handleEvent overloads. Each overload walks its own handler list in registration order.
 * FirstEvent and FinalEvent reach their handlers unconditionally. Every other event type is
 * delivered only when acceptEvent reports that all registered filters accept it. Registration and
 * dispatch share nothing but the handler lists and the filter list held by this instance.
 */
package com.welrania.mistam.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsDistributorImpl implements EventsDistributor {

	/**
	 * Each handler interface has its own list, and a handler object sits in every list whose
	 * interface it implements. Copy-on-write lists make each dispatch loop iterate a snapshot, so
	 * a handler added while an event is being delivered is first called for the next event of that
	 * type.
	 */
	private final List<FirstEventHandler> firstHandlers = new CopyOnWriteArrayList<FirstEventHandler>();
	private final List<FinalEventHandler> finalHandlers = new CopyOnWriteArrayList<FinalEventHandler>();
	private final List<ActivityStartEventHandler> actStartHandlers = new CopyOnWriteArrayList<ActivityStartEventHandler>();
	private final List<ActivityEndEventHandler> actEndHandlers = new CopyOnWriteArrayList<ActivityEndEventHandler>();
	private final List<AgentDepartureEventHandler> agDepHandlers = new CopyOnWriteArrayList<AgentDepartureEventHandler>();
	private final List<AgentArrivalEventHandler> agArrHandlers = new CopyOnWriteArrayList<AgentArrivalEventHandler>();
	private final List<LinkEnterEventHandler> linkEnterHandlers = new CopyOnWriteArrayList<LinkEnterEventHandler>();
	private final List<LinkLeaveEventHandler> linkLeaveHandlers = new CopyOnWriteArrayList<LinkLeaveEventHandler>();
	private final List<VehicleDepartsAtFacilityEventHandler> vehDepHandlers = new CopyOnWriteArrayList<VehicleDepartsAtFacilityEventHandler>();
	private final List<VehicleArrivesAtFacilityEventHandler> vehArrHandlers = new CopyOnWriteArrayList<VehicleArrivesAtFacilityEventHandler>();
	private final List<AgentWaitingForPtEventHandler> agentWaitingForPtHandlers = new CopyOnWriteArrayList<AgentWaitingForPtEventHandler>();
	private final List<PersonEntersVehicleEventHandler> personEntersVehicleHandlers = new CopyOnWriteArrayList<PersonEntersVehicleEventHandler>();
	private final List<PersonLeavesVehicleEventHandler> personLeavesVehicleHandlers = new CopyOnWriteArrayList<PersonLeavesVehicleEventHandler>();
	private final List<AgentMoneyEventHandler> agentMoneyHandlers = new CopyOnWriteArrayList<AgentMoneyEventHandler>();
	private final List<AgentStuckEventHandler> agentStuckHandlers = new CopyOnWriteArrayList<AgentStuckEventHandler>();
	private final List<TransitDriverStartsEventHandler> transitDriverStartsHandlers = new CopyOnWriteArrayList<TransitDriverStartsEventHandler>();
	private final List<VehicleEntersTrafficEventHandler> vehicleEntersTrafficHandlers = new CopyOnWriteArrayList<VehicleEntersTrafficEventHandler>();
	private final List<VehicleLeavesTrafficEventHandler> vehicleLeavesTrafficHandlers = new CopyOnWriteArrayList<VehicleLeavesTrafficEventHandler>();
	private final List<ColdEmissionEventHandler> coldEmissionHandlers = new CopyOnWriteArrayList<ColdEmissionEventHandler>();
	private final List<WarmEmissionEventHandler> warmEmissionHandlers = new CopyOnWriteArrayList<WarmEmissionEventHandler>();
	
	/**
	 * Holds filters in the order they were added; acceptEvent consults them in this order. An
	 * empty list lets every filtered event through. The filters apply to all event types except
	 * FirstEvent and FinalEvent.
	 */
	private final List<EventFilter> filters = new ArrayList<EventFilter>();

	
	/**
	 * Sorts the handler into the lists it belongs to by type test. A handler that implements none
	 * of the listed interfaces is silently dropped, and so is null, since instanceof is false for
	 * null. Registering the same object twice puts it in the lists twice, so it is called twice
	 * per event.
	 */
	@Override
	public void addEventHandler(final EventHandler handler) {
		// These are independent if statements rather than else-if. A class that implements, for
		// example, both LinkEnterEventHandler and LinkLeaveEventHandler must land in both lists to
		// receive both event types.
		if (handler instanceof FirstEventHandler) this.firstHandlers.add((FirstEventHandler) handler);
		if (handler instanceof FinalEventHandler) this.finalHandlers.add((FinalEventHandler) handler);
		if (handler instanceof ActivityStartEventHandler) this.actStartHandlers.add((ActivityStartEventHandler) handler);
		if (handler instanceof ActivityEndEventHandler) this.actEndHandlers.add((ActivityEndEventHandler) handler);
		if (handler instanceof AgentDepartureEventHandler) this.agDepHandlers.add((AgentDepartureEventHandler) handler);
		if (handler instanceof AgentArrivalEventHandler) this.agArrHandlers.add((AgentArrivalEventHandler) handler);
		if (handler instanceof LinkEnterEventHandler) this.linkEnterHandlers.add((LinkEnterEventHandler) handler);
		if (handler instanceof LinkLeaveEventHandler) this.linkLeaveHandlers.add((LinkLeaveEventHandler) handler);
		if (handler instanceof VehicleDepartsAtFacilityEventHandler) this.vehDepHandlers.add((VehicleDepartsAtFacilityEventHandler) handler);
		if (handler instanceof VehicleArrivesAtFacilityEventHandler) this.vehArrHandlers.add((VehicleArrivesAtFacilityEventHandler) handler);
		if (handler instanceof AgentWaitingForPtEventHandler) this.agentWaitingForPtHandlers.add((AgentWaitingForPtEventHandler) handler);
		if (handler instanceof PersonEntersVehicleEventHandler) this.personEntersVehicleHandlers.add((PersonEntersVehicleEventHandler) handler);
		if (handler instanceof PersonLeavesVehicleEventHandler) this.personLeavesVehicleHandlers.add((PersonLeavesVehicleEventHandler) handler);
		if (handler instanceof AgentMoneyEventHandler) this.agentMoneyHandlers.add((AgentMoneyEventHandler) handler);
		if (handler instanceof AgentStuckEventHandler) this.agentStuckHandlers.add((AgentStuckEventHandler) handler);
		if (handler instanceof TransitDriverStartsEventHandler) this.transitDriverStartsHandlers.add((TransitDriverStartsEventHandler) handler);
		if (handler instanceof VehicleEntersTrafficEventHandler) this.vehicleEntersTrafficHandlers.add((VehicleEntersTrafficEventHandler) handler);
		if (handler instanceof VehicleLeavesTrafficEventHandler) this.vehicleLeavesTrafficHandlers.add((VehicleLeavesTrafficEventHandler) handler);
		if (handler instanceof ColdEmissionEventHandler) this.coldEmissionHandlers.add((ColdEmissionEventHandler) handler);
		if (handler instanceof WarmEmissionEventHandler) this.warmEmissionHandlers.add((WarmEmissionEventHandler) handler);
	}
	
	/**
	 * This is a plain append with no duplicate check, so a filter added twice is evaluated twice
	 * per event.
	 */
	@Override
	public void addFilter(final EventFilter filter) {
		this.filters.add(filter);
	}
	
	// Event handling
	
	@Override
	public void handleEvent(final FirstEvent event) {
		// FirstEvent is not passed through acceptEvent, so start-of-series handlers run even when
		// the filters would reject everything else.
		for (FirstEventHandler h : this.firstHandlers) {
			h.handleEvent(event);
		}
	}
	
	@Override
	public void handleEvent(final FinalEvent event) {
		// FinalEvent also bypasses the filters, so its handlers are always called regardless of
		// what was filtered out.
		for (FinalEventHandler h : this.finalHandlers) {
			h.handleEvent(event);
		}
	}
	
	@Override
	public void handleEvent(final ActivityStartEvent event) {
		// The filter check runs once per event, before any handler sees it. A rejected event
		// reaches none of the handlers in this list.
		if (acceptEvent(event)) {
			// Handlers run in registration order on the calling thread. If one throws, the
			// exception leaves this method and the handlers after it are not called for this
			// event.
			for (ActivityStartEventHandler h : this.actStartHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final ActivityEndEvent event) {
		if (acceptEvent(event)) {
			for (ActivityEndEventHandler h : this.actEndHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final AgentDepartureEvent event) {
		if (acceptEvent(event)) {
			for (AgentDepartureEventHandler h : this.agDepHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final AgentArrivalEvent event) {
		if (acceptEvent(event)) {
			for (AgentArrivalEventHandler h : this.agArrHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final LinkEnterEvent event) {
		if (acceptEvent(event)) {
			for (LinkEnterEventHandler h : this.linkEnterHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final LinkLeaveEvent event) {
		if (acceptEvent(event)) {
			for (LinkLeaveEventHandler h : this.linkLeaveHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		if (acceptEvent(event)) {
			for (VehicleDepartsAtFacilityEventHandler h : this.vehDepHandlers) {
				h.handleEvent(event);
			}
		}
	}
	
	@Override
	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		if (acceptEvent(event)) {
			for (VehicleArrivesAtFacilityEventHandler h : this.vehArrHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final AgentWaitingForPtEvent event) {
		if (acceptEvent(event)) {
			for (AgentWaitingForPtEventHandler h : this.agentWaitingForPtHandlers) {
				h.handleEvent(event);
			}
		}
	}
	
	@Override
	public void handleEvent(final PersonEntersVehicleEvent event) {
		if (acceptEvent(event)) {
			for (PersonEntersVehicleEventHandler h : this.personEntersVehicleHandlers) {
				h.handleEvent(event);
			}
		}
	}
	
	@Override
	public void handleEvent(final PersonLeavesVehicleEvent event) {
		if (acceptEvent(event)) {
			for (PersonLeavesVehicleEventHandler h : this.personLeavesVehicleHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final AgentMoneyEvent event) {
		if (acceptEvent(event)) {
			for (AgentMoneyEventHandler h : this.agentMoneyHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final AgentStuckEvent event) {
		if (acceptEvent(event)) {
			for (AgentStuckEventHandler h : this.agentStuckHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final TransitDriverStartsEvent event) {
		if (acceptEvent(event)) {
			for (TransitDriverStartsEventHandler h : this.transitDriverStartsHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final ColdEmissionEvent event) {
		if (acceptEvent(event)) {
			for (ColdEmissionEventHandler h : this.coldEmissionHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final VehicleEntersTrafficEvent event) {
		if (acceptEvent(event)) {
			for (VehicleEntersTrafficEventHandler h : this.vehicleEntersTrafficHandlers) {
				h.handleEvent(event);
			}
		}
	}
	
	@Override
	public void handleEvent(final VehicleLeavesTrafficEvent event) {
		if (acceptEvent(event)) {
			for (VehicleLeavesTrafficEventHandler h : this.vehicleLeavesTrafficHandlers) {
				h.handleEvent(event);
			}
		}
	}

	@Override
	public void handleEvent(final WarmEmissionEvent event) {
		// This overload follows the same pattern as the other filtered overloads. An event type
		// with no registered handlers still costs one full filter pass before the empty loop.
		if (acceptEvent(event)) {
			for (WarmEmissionEventHandler h : this.warmEmissionHandlers) {
				h.handleEvent(event);
			}
		}
	}
	
	// Filter
	
	private boolean acceptEvent(final Event event) {
		// With no filters, every event passes without entering the loop.
		if (this.filters.isEmpty()) return true;
		// Filters are combined with AND and checked in the order added, and the first rejection
		// returns at once. Example: with filters A and B, if A rejects an event, B.acceptEvent is
		// never called for it.
		for (EventFilter filter : this.filters) {
			if (!filter.acceptEvent(event)) return false;
		}
		return true;
	}
	
}
