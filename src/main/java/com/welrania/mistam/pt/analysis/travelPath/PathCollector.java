/*
 * Buffers, per agent, departure, arrival, vehicle-entry, activity-end and transit-activity-start
 * events. When a non-transit activity starts, it pairs each arrival with the latest buffered
 * departure into a stage, bundles the stages into a Trip stored in PathCollectorData, and clears
 * that agent's buffer. An optional person filter limits which agents are recorded. Optional
 * activity data is attached to stages by a per-agent running stage counter. reset clears buffers
 * and counters but leaves the collected data and the filter untouched.
 */
package com.welrania.mistam.pt.analysis.travelPath;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.ActivityStartEvent;
import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.Event;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.population.analysis.ActivityLocationData;
import com.welrania.mistam.pt.PtConstants;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the travel paths (in stages) of agents.
 * To filter which agents' paths are analysed provide a set of person ids
 * with {@link #setPersonIdFilter(Set)}.
 *
 */
public class PathCollector implements AgentDepartureEventHandler, 
AgentArrivalEventHandler, ActivityStartEventHandler, 
ActivityEndEventHandler, PersonEntersVehicleEventHandler {
	
	/**
	 * Number of stages counted per agent. It is the activity index passed to actData.
	 */
	private final Map<Id, Integer> agentActCount = new HashMap<>();
	/**
	 * Events received since the agent's last non-transit activity start, in handling order.
	 */
	private final Map<Id, List<Event>> agentEvents = new HashMap<>();
	/**
	 * May be null; stages then carry no activity data.
	 */
	private final ActivityLocationData actData;
	private final PathCollectorData data;
	
	// agents to be included in the analysis.
	// Null means all agents are included;
	private Set<Id> agentIds = null;
	
	public PathCollector(PathCollectorData data) {
		this(data, null);
	}
	
	public PathCollector(PathCollectorData data, ActivityLocationData actData) {
		this.data = data;
		this.actData = actData;
	}
	
	/**
	 * @param personIds the ids of the agents that should be included in the analysis.
	 * If filter is null, all agents are included
	 */
	public void setPersonIdFilter(Set<Id> personIds) {
		// The given set is copied, so later changes to the caller's set do not alter the filter.
		if (personIds==null) {
			agentIds=null; 
		} else 
			agentIds = new HashSet<>(personIds);
	}
	
	@Override
	public void reset() {
		agentEvents.clear();
		agentActCount.clear();
	}

	@Override
	public void handleEvent(PersonEntersVehicleEvent event) {
		if (agentIds==null || agentIds.contains(event.getPersonId()))
			getAgentEvents(event.getPersonId()).add(event);
	}

	@Override
	public void handleEvent(ActivityEndEvent event) {
		if (agentIds==null || agentIds.contains(event.getPersonId()))
			getAgentEvents(event.getPersonId()).add(event);
	}

	@Override
	public void handleEvent(ActivityStartEvent event) {
		// A transit activity start is only buffered, so one trip spans all its transfers until a
		// real activity begins.
		if (agentIds==null || agentIds.contains(event.getPersonId())) {
			Integer cnt = agentActCount.get(event.getPersonId());
			if (cnt == null) {
				cnt = 0;
				agentActCount.put(event.getPersonId(), cnt);
			}
			
			List<Event> events = getAgentEvents(event.getPersonId());
			if (PtConstants.TRANSIT_ACTIVITY_TYPE.equals(event.getActType())) {
				events.add(event);
			} else {
				PathCollectorData.Trip trip = new PathCollectorData.Trip();
				AgentDepartureEvent depEvent = null;
				// Only departures and arrivals matter here; e.g. buffered car departure, arrival,
				// transit activity, departure, vehicle entry, arrival yields two stages, the
				// second using the later departure.
				for (Event e : events) {
					if (e instanceof AgentDepartureEvent) {
						depEvent = (AgentDepartureEvent)e;
					}
					if (e instanceof AgentArrivalEvent) {
						PathCollectorData.Stage stage = new PathCollectorData.Stage(depEvent.getTime(), e.getTime(), depEvent.getTransportMode());
						if (actData!=null) {
							// Stage k of an agent, counted from 0 across all trips, gets
							// activities k and k+1.
							stage.setDepActData(actData.getNthActivityForAgent(event.getPersonId(), cnt));
							stage.setArrActData(actData.getNthActivityForAgent(event.getPersonId(), cnt+1));
						}
						cnt++;
						agentActCount.put(event.getPersonId(), cnt);
						trip.addStage(stage);
					}
				}
				// The trip is stored even if the buffer held no arrival and it has no stages.
				data.addTrip(event.getPersonId(), trip);
				events.clear();
			}
		}
	}

	@Override
	public void handleEvent(AgentArrivalEvent event) {
		if (agentIds==null || agentIds.contains(event.getPersonId()))
			getAgentEvents(event.getPersonId()).add(event);
	}

	@Override
	public void handleEvent(AgentDepartureEvent event) {
		if (agentIds==null || agentIds.contains(event.getPersonId()))
			getAgentEvents(event.getPersonId()).add(event);
	}
	
	/**
	 * Creates and registers an empty list on an agent's first event.
	 */
	private List<Event> getAgentEvents(Id agentId) {
		List<Event> events = agentEvents.get(agentId);
		if (events==null) {
			events = new ArrayList<>();
			agentEvents.put(agentId, events);
		}
		return events;
	}	
}
