/*
 * Builds a per-person trip table from a stream of simulation events and writes it as CSV. The
 * event handlers rebuild each agent's activities and legs in memory as events arrive in order.
 * Activity coordinates come from a preloaded map of person to coordinates, and vehicle distance is
 * the sum of the lengths of the links a vehicle enters. Transit vehicle stop positions and transit
 * driver ids are tracked too, so legs get boarding and alighting stops and drivers are left out.
 * After all events are handled, writeToCsvFile groups each agent's legs into trips, split at
 * non-interaction activities, and writes one row per trip.
 */
package com.welrania.mistam.analysis;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.ActivityStartEvent;
import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.network.Link;
import com.welrania.mistam.network.MatsimNetworkReader;
import com.welrania.mistam.network.Network;
import com.welrania.mistam.population.Activity;
import com.welrania.mistam.population.MatsimPopulationReader;
import com.welrania.mistam.population.PlanElement;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.MemoryObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.csv.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to derive a trip table from MATSim events.
 * It requires a network, the activity coordinates of the population and optionally a transit schedule.
 * 
 */
public class TripTable implements
    AgentDepartureEventHandler, AgentArrivalEventHandler, 
	ActivityStartEventHandler, ActivityEndEventHandler, 
	VehicleArrivesAtFacilityEventHandler, VehicleDepartsAtFacilityEventHandler,
	LinkEnterEventHandler, 
	PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler, TransitDriverStartsEventHandler {
	
	private static final Logger log = LogManager.getLogger(TripTable.class);
		
	private final Network network;
	/**
	 * Maps a person id to the coordinates of the activities in the selected plan, in plan order;
	 * the handlers index it by how many activities they have seen so far.
	 */
	private final Map<Id, Coord[]> population;
	private final TransitSchedule schedule;

	/**
	 * Filled by TransitDriverStartsEvent; person events for these ids are ignored, but only once
	 * their start event has been handled.
	 */
	private final Set<Id> transitDriverIds = new HashSet<>();
	/**
	 * Ids are added on boarding and removed on alighting, so each list holds the people currently
	 * in that vehicle; remove drops one occurrence of the id.
	 */
	private final Map<Id, List<Id>> passengers = new HashMap<>(); // people in a transit vehicle
	
	/**
	 * Per-person state built up by the handlers and read back by writeToCsvFile; entries are
	 * created lazily by getAgent.
	 */
	private final Map<Id, TTAgent> agents = new HashMap<>();
	private final Map<Id, TTVehicle> vehicles = new HashMap<>();
	/**
	 * A vehicle is mapped to a facility from its arrival until its departure, so a lookup for a
	 * vehicle between stops, or for a non-transit vehicle, gives null.
	 */
	private final Map<Id, Id> ptvehAtStops = new HashMap<>(); // transit vehicles at stops

	
	/**
	 * The schedule may be null; writeToCsvFile then leaves stop names and coordinates empty.
	 */
	public TripTable(Network network, Map<Id, Coord[]> population, TransitSchedule schedule) {
		this.network = network;
		this.population = population;
		this.schedule = schedule;
	}
	
	@Override
	public void handleEvent(ActivityEndEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		TTAgent agent = getAgent(event.getPersonId());
		
		// An empty list means this is the agent's first activity, which gets start time 0 and the
		// coordinate at index 0; otherwise the end time goes on the latest activity, which its
		// start event created.
		if (agent.activities.isEmpty()){
			// the first activity has no start event, so it is created when it ends
			Coord[] coords = population.get(event.getPersonId());
			if (coords == null){
				log.warn("Could not find person: " + event.getPersonId());
				return;
			}
			Coord coord = coords[agent.activities.size()];
			agent.activities.add(new TTActivity(event.getActType(), coord.getX(), coord.getY(), 0, event.getTime()));
		} else
			agent.activities.get(agent.activities.size() - 1).endTime = event.getTime();
	}
	
	@Override
	public void handleEvent(ActivityStartEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		TTAgent agent = getAgent(event.getPersonId());
		Coord[] coords = population.get(event.getPersonId());
		if (coords == null){
			log.warn("Could not find person: " + event.getPersonId());
			return;
		}
		// The number of activities recorded so far is this activity's index in the plan: with home
		// and work already recorded, size 2 picks coords[2].
		Coord coord = coords[agent.activities.size()];
		TTActivity activity = new TTActivity(event.getActType(), coord.getX(), coord.getY(), event.getTime(), Time.getUndefinedTime());
		agent.activities.add(activity);
		// The leg opened by the latest departure ends at this activity, which gives that leg its
		// destination.
		agent.legs.get(agent.legs.size() - 1).toActivity = activity;
	}

	@Override
	public void handleEvent(AgentDepartureEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		TTAgent agent = getAgent(event.getPersonId());
		// Each departure opens a new leg from the agent's latest activity; the later vehicle and
		// arrival events of this agent fill in the last leg in the list.
		TTLeg leg = new TTLeg(event.getTransportMode());
		leg.startTime = event.getTime();
		agent.legs.add(leg);
		leg.fromActivity = agent.activities.get(agent.activities.size() - 1);
	}

	@Override
	public void handleEvent(AgentArrivalEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		TTAgent agent = getAgent(event.getPersonId());
		TTLeg leg = agent.legs.get(agent.legs.size() - 1);
		leg.endTime = event.getTime();
	}

	@Override
	public void handleEvent(VehicleArrivesAtFacilityEvent event) {
		// A second arrival without a departure in between overwrites the stored facility.
		ptvehAtStops.put(event.getVehicleId(), event.getFacilityId());
	}	
	
	@Override
	public void handleEvent(VehicleDepartsAtFacilityEvent event) {
		ptvehAtStops.remove(event.getVehicleId());
	}	
	
	@Override
	public void handleEvent(LinkEnterEvent event) {
		Link link = network.getLink(event.getLinkId());
		TTVehicle veh = getVehicle(event.getVehicleId());
		
		// Each entered link adds its full length to the running total as soon as it is entered;
		// for example, links of 200 and 350 give 550.
		veh.currentVehDistance += link.getLength();
	}
	
	@Override
	public void handleEvent(PersonEntersVehicleEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		// Boarding records the vehicle's current stop, which is null if the vehicle is not at a
		// facility, and a snapshot of its running distance.
		getPassengers(event.getVehicleId()).add(event.getPersonId());
		TTAgent agent = getAgent(event.getPersonId());
		TTLeg leg = agent.legs.get(agent.legs.size() - 1);
		leg.vehicleBoardingTime = event.getTime();
		leg.vehicleId = event.getVehicleId().toString();
		leg.boardingStopId = ptvehAtStops.get(event.getVehicleId());
		// Stored as a snapshot, so the in-vehicle distance of the leg is later alighting minus
		// boarding, e.g. 4700 - 1200 = 3500.
		leg.vehicleBoardingDistance = getVehicle(event.getVehicleId()).currentVehDistance;
	}
	
	@Override
	public void handleEvent(PersonLeavesVehicleEvent event) {
		if (isTransitDriver(event.getPersonId()))
			return;
		getPassengers(event.getVehicleId()).remove(event.getPersonId());
		TTAgent agent = getAgent(event.getPersonId());
		TTLeg leg = agent.legs.get(agent.legs.size() - 1);
		leg.vehicleAlightingTime = event.getTime();
		// Alighting mirrors boarding; a leg that lacks either snapshot keeps NaN and adds no
		// vehicle distance.
		leg.alightingStopId = ptvehAtStops.get(event.getVehicleId());
		leg.vehicleAlightingDistance = getVehicle(event.getVehicleId()).currentVehDistance;
	}
	
	@Override
	public void handleEvent(TransitDriverStartsEvent event) {
		transitDriverIds.add(event.getDriverId());
	}
	
	
	private boolean isTransitDriver(Id personId){
		return transitDriverIds.contains(personId);
	}
	
	private List<Id> getPassengers(Id vehicleId){
		return passengers.computeIfAbsent(vehicleId, k-> new ArrayList<>());
	}
	
	private TTAgent getAgent(Id personId){
		// Creates the agent with empty activity and leg lists the first time an id appears, so the
		// handlers never get null.
		return agents.computeIfAbsent(personId, k -> new TTAgent(k.toString()));
	}

	private TTVehicle getVehicle(Id vehicleId){
		return vehicles.computeIfAbsent(vehicleId, k -> new TTVehicle(k.toString()));
	}
	
	public void writeToCsvFile(File file) throws IOException {
		try (CsvWriter out = new CsvWriter(file.getAbsolutePath())) { 
			// The header array is reused for every data row, and its 24 slots are overwritten each
			// time.
			String[] values = new String[]{"PID", "TIP", "FROM_ACT", "FROM_X", "FROM_Y", "TO_ACT", "TO_X", "TO_Y", "DEP_TIME", "ARR_TIME", "TRAVEL_TIME", "MODE", "ALL_MODES", "BEELINE_DISTANCE", "VEH_DISTANCE", "PT_BOARD_STOPID", "PT_BOARD_STOPNAME", "PT_BOARD_X", "PT_BOARD_Y", "PT_ALIGHT_STOPID", "PT_ALIGHT_STOPNAME", "PT_ALIGHT_X", "PT_ALIGHT_Y", "PT_TRANSFERS" };
			out.writeRecord(values);

			// legs get assigned to trips (see below)
			List<TTTrip> trips = new ArrayList<>();
			// Trips are rebuilt for each agent: the shared list is cleared and tripIdx restarts at
			// 0, so trip numbers count per person.
			for (TTAgent agent : agents.values()){
				int tripIdx = 0;
				trips.clear();
				TTTrip currentTrip = null;
				for (TTLeg leg : agent.legs){
					
					// does leg belong to the current trip?
					boolean isNewTrip = 
						leg.fromActivity == null || 
						!leg.fromActivity.type.contains(" interaction");
					// A leg starts a new trip unless it leaves an activity whose type contains "
					// interaction"; legs walk, pt and walk joined by two interaction activities
					// form one trip, while a leg leaving home starts another.
					if (currentTrip == null || isNewTrip){
						currentTrip = new TTTrip();
						currentTrip.startTime = leg.startTime;
						currentTrip.fromActivity = leg.fromActivity;
						currentTrip.mainMode = leg.mode;
						currentTrip.vehicleDistance = 0;
						trips.add(currentTrip);
					}
					
					// Modes are joined in leg order, e.g. "walk - pt - walk".
					if (currentTrip.modeChain == null){
						currentTrip.modeChain = leg.mode;
					} else {
						currentTrip.modeChain += " - " + leg.mode;
					}
					
					// vehicle mode
					if (currentTrip.boardingStopId == null){
						// The first leg with a boarding stop sets the trip's boarding stop; a null
						// from an earlier leg leaves the slot open for a later leg.
						currentTrip.boardingStopId = leg.boardingStopId;
						currentTrip.vehicleBoardingTime = leg.vehicleBoardingTime;
					}
					if (!Double.isNaN(leg.vehicleAlightingDistance) && !Double.isNaN(leg.vehicleBoardingDistance)){
						currentTrip.vehicleDistance += leg.vehicleAlightingDistance - leg.vehicleBoardingDistance;
					}
					// End time and destination are overwritten by every leg, so the last leg's
					// values remain.
					currentTrip.endTime = leg.endTime;
					currentTrip.toActivity = leg.toActivity;
					// Unlike boarding, the alighting stop keeps the last non-null value, which is
					// where the trip's final vehicle ride ended.
					if (leg.alightingStopId != null) {
						currentTrip.alightingStopId = leg.alightingStopId;
						currentTrip.vehicleAlightingTime = leg.vehicleAlightingTime;
					}
					
					// choose a main mode
					if (currentTrip.mainMode.contains("walk")){
						// The main mode is replaced while it still contains "walk": for walk, pt,
						// walk the first leg gives walk, the pt leg replaces it with pt, and the
						// last walk leaves pt in place.
						currentTrip.mainMode = leg.mode;
					}
					
					// Each pt leg counts as a stage, and the transfer column is stages minus one,
					// so two pt legs give one transfer.
					if ("pt".equals(leg.mode)){
						currentTrip.ptStages++;
					}
				}
				
				// write csv
				for (TTTrip trip : trips){
					TTActivity fromActivity = trip.fromActivity;
					TTActivity toActivity = trip.toActivity;
					// Stays NaN when either end activity is missing, and is then written as the
					// text NaN.
					double beelineDistance = Double.NaN;
					if (fromActivity != null && toActivity != null)
						beelineDistance = CoordUtils.calcDistance(fromActivity.x, fromActivity.y, toActivity.x, toActivity.y);
					// A stop lookup needs both a recorded stop id and a schedule.
					TransitStopFacility boardingStop = 
						trip.boardingStopId != null && schedule != null ? 
						schedule.getStopFacility(trip.boardingStopId) : null;
					TransitStopFacility alightingStop = 
						trip.alightingStopId != null && schedule != null ?
						schedule.getStopFacility(trip.alightingStopId) : null;

					values[0] = agent.id; 
					values[1] = Integer.toString(tripIdx);
					values[2] = fromActivity == null ? "" : fromActivity.type;
					values[3] = fromActivity == null ? "" : Double.toString(fromActivity.x);
					values[4] = fromActivity == null ? "" : Double.toString(fromActivity.y);
					values[5] = toActivity == null ? "" : toActivity.type;
					values[6] = toActivity == null ? "" : Double.toString(toActivity.x);
					values[7] = toActivity == null ? "" : Double.toString(toActivity.y);
					// Departure and arrival come from the activities' end and start times, not
					// from the legs.
					values[8] = fromActivity == null ? "" : Time.writeTime(fromActivity.endTime);
					values[9] = toActivity == null ? "" : Time.writeTime(toActivity.startTime);
					// Travel time is destination start minus origin end, e.g. 30600 - 28800 =
					// 1800.
					values[10] = fromActivity == null || toActivity == null ? "" : Time.writeTime(toActivity.startTime - fromActivity.endTime);
					values[11] = trip.mainMode;
					values[12] = trip.modeChain;
					values[13] = Double.toString(beelineDistance);
					values[14] = Double.toString(trip.vehicleDistance);

					values[15] = trip.boardingStopId == null ? "" : trip.boardingStopId.toString();
					values[16] = boardingStop == null ? "" : boardingStop.getName();
					values[17] = boardingStop == null ? "" : Double.toString(boardingStop.getCoord().getX());
					values[18] = boardingStop == null ? "" : Double.toString(boardingStop.getCoord().getY());
					values[19] = trip.alightingStopId == null ? "" : trip.alightingStopId.toString();
					values[20] = alightingStop == null ? "" : alightingStop.getName();
					values[21] = alightingStop == null ? "" : Double.toString(alightingStop.getCoord().getX());
					values[22] = alightingStop == null ? "" : Double.toString(alightingStop.getCoord().getY());
					
					values[23] = Integer.toString(trip.ptStages - 1);
					
					out.writeRecord(values);
					tripIdx++;
				}
			}
		}
	}

	/**
	 * Per-person record; activities and legs are appended in event order, and each leg refers to
	 * the activities on either side of it.
	 */
	private static class TTAgent{
		String id;
		List<TTActivity> activities;
		List<TTLeg> legs;

		public TTAgent(String id) {
			this.id = id;
			this.activities = new ArrayList<>(3);
			this.legs = new ArrayList<>(2);
		}
	}
	
	/**
	 * internal class which represents a matsim vehicle
	 */
	private static class TTVehicle{
		String id;
		List<TTTrajectory> trajectories;
		/**
		 * Running total of the lengths of entered links; it is never reset, so only the difference
		 * between two snapshots gives a leg distance.
		 */
		double currentVehDistance = 0;

		public TTVehicle(String id) {
			this.id = id;
			this.trajectories = new ArrayList<>(2);
		}
		
	}

	/**
	 * A trajectory of a vehicle, given as a list of way points.
	 */
	private static class TTTrajectory{
		String mode;
		List<TTWayPoint> waypoints;
		
		public TTTrajectory(String mode) {
			this.mode = mode;
			this.waypoints = new ArrayList<>();
		}
	}		
	
	private static class TTWayPoint{
		double x, y;
		double time;
		int passengerCount = 0; // for a transit vehicle
		
		public TTWayPoint(double x, double y, double time,
				int passengerCount) {
			super();
			this.x = x;
			this.y = y;
			this.time = time;
			this.passengerCount = passengerCount;
		}

	}
	
	/**
	 * internal class which represents an activity with its location and times.
	 */
	private static class TTActivity{
		String type;
		double x, y;
		/**
		 * The first activity gets start time 0; any activity keeps the undefined end time until
		 * its end event arrives.
		 */
		double startTime, endTime;
		

		public TTActivity(String type, double x, double y, double startTime,
				double endTime) {
			super();
			this.type = type;
			this.x = x;
			this.y = y;
			this.startTime = startTime;
			this.endTime = endTime;
		}

	}
	
	/**
	 * internal class which represents a common mobility leg.
	 */
	private static class TTLeg{
		String mode;
		double startTime = Time.getUndefinedTime(), endTime = Time.getUndefinedTime();
		
		// vehicle related attributes
		String vehicleId;
		double vehicleBoardingTime = Time.getUndefinedTime();
		double vehicleAlightingTime = Time.getUndefinedTime();
		/**
		 * NaN marks a leg that never boarded or alighted a vehicle, and writeToCsvFile tests for
		 * it.
		 */
		double vehicleBoardingDistance = Double.NaN;
		double vehicleAlightingDistance = Double.NaN;
		
		/**
		 * fromActivity is set at departure and toActivity at the next activity start; a leg still
		 * under way when the events end keeps toActivity null.
		 */
		TTActivity fromActivity = null;
		TTActivity toActivity = null;
		
		Id boardingStopId = null;
		Id alightingStopId = null;
		
		public TTLeg(String mode) {
			super();
			this.mode = mode;
		}

	}
	
	/**
	 * internal class which represents a trip, made of one or more legs
	 * between two non-interaction activities.
	 */
	private static class TTTrip{
		TTActivity fromActivity = null;
		TTActivity toActivity = null;
		
		Id boardingStopId = null;
		Id alightingStopId = null;
		
		String mainMode;
		String modeChain;
		int ptStages = 0;
		/**
		 * writeToCsvFile sets this to 0 when it creates a trip, before it adds the leg distances.
		 */
		double vehicleDistance = Double.NaN;
		double startTime = Time.getUndefinedTime();
		double endTime = Time.getUndefinedTime();
		double vehicleBoardingTime = Time.getUndefinedTime();
		double vehicleAlightingTime = Time.getUndefinedTime();

		public TTTrip() {
			super();
		}

	}
	
	/**
	 * Network, activity coordinates and schedule are all loaded before events are streamed,
	 * because the handlers look them up as each event arrives; the table is written only after the
	 * whole event file has been read.
	 */
	public static void main(String[] args) throws IOException {
		String eventsFilename = 
			"/data/data/GeoTwin/runs/paris2030-0001-10pct/it.60/paris2030_0001.60.events.xml.gz";
		String networkFilename = 
			"/data/data/GeoTwin/scenarios/paris2030_2/05_network_withPT.xml.gz";
		String populationFilename = 
			"/data/data/GeoTwin/runs/paris2030-0001-10pct/it.60/paris2030_0001.60.plans.xml.gz";
		String scheduleFilename = 
			"/data/data/GeoTwin/scenarios/paris2030_2/04_transitSchedule.xml.gz";
		
		new MemoryObserver().start(15);
		
		Network network = new MatsimNetworkReader().readFile(networkFilename);
		
		FilePositionReporter reporter = new FilePositionReporter(5000L);
		reporter.addObserver((position, fileLength, isOpen) -> {
			// Progress is an integer percent of the file position, e.g. 250 of 1000 gives 25.
			if (isOpen)
				log.info("pop " + (position * 100L) / fileLength + "%");
		});
		Map<Id, Coord[]> population = new HashMap<>();
		new MatsimPopulationReader().loadSelectedPlanOnly(true).streamFromFile(populationFilename, p -> {
			// One slot per activity: a plan alternates activities and legs, so act-leg-act has 3
			// elements and 3 / 2 + 1 = 2 slots, filled in the same order the handlers count
			// activities.
			Coord[] coords = new Coord[p.getSelectedPlan().getPlanElements().size() / 2 + 1];
			int actIndex = 0;
			for (PlanElement pe: p.getSelectedPlan().getPlanElements()){
				if (pe instanceof Activity){
					coords[actIndex] = ((Activity) pe).getCoord();
					actIndex++;	
				}
			}
			population.put(p.getId(), coords);
		}, reporter);

		TransitSchedule schedule = new MatsimTransitScheduleReader().readFile(scheduleFilename);
		
		TripTable tripTable = new TripTable(network, population, schedule);
		
		EventsDistributor events = new EventsDistributorImpl();
		// The table is registered once and receives each event type it has a handler for.
		events.addEventHandler(tripTable);

		FilePositionReporter reporter2 = new FilePositionReporter(5000L);
		reporter2.addObserver((position, fileLength, isOpen) -> {
			if (isOpen)
				log.info("events " + (position * 100L) / fileLength + "%");
		});
		
		new MatsimEventsReader().streamEventsFromFile(eventsFilename, events, reporter2);

		tripTable.writeToCsvFile(new File("/data/data/GeoTwin/runs/paris2030-0001-10pct/it.60/paris2030_0001.60.triptable.csv.gz"));
	}

}
