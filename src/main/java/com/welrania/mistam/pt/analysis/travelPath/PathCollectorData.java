/*
 * Stores each agent's trips in the order they are added, each trip being an ordered list of
 * stages. A stage has fixed departure time, arrival time and mode, plus activity data that can be
 * set after construction. getAllAgentTrips returns the internal map itself, so caller changes
 * alter the stored data.
 */
package com.welrania.mistam.pt.analysis.travelPath;

import com.welrania.mistam.population.analysis.ActivityLocationData;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the paths (listed in Trips) of agents in the order they are executed.
 * A trip is a list of stages (mode, departure and arrival times)
 * 
 *
 */
public class PathCollectorData {

	private final Map<Id, List<Trip>> agentTrips = new HashMap<>();
	
	public void addTrip(Id agentId, Trip trip) {
		List<Trip> trips = agentTrips.get(agentId);
		if (trips==null) {
			// The capacity of 3 only sizes the list initially; more trips still fit.
			trips = new ArrayList<>(3);
			agentTrips.put(agentId, trips);
		}
		trips.add(trip);
	}
	
	public Map<Id, List<Trip>>getAllAgentTrips(){
		return this.agentTrips;
	}
	
	public static class Trip {
		
		private final List<Stage> stages = new ArrayList<>(2);
		
		public void addStage(Stage stage) {
			stages.add(stage);
		}
		
		public List<Stage> getStages(){
			return this.stages;
		}
		
	}
	
	public static class Stage {
		private final double depTime;
		private final double arrTime;
		private final String transportMode;
		/**
		 * Stays null unless the collector had activity data to attach.
		 */
		private ActivityLocationData.ActivityData depActData = null;
		private ActivityLocationData.ActivityData arrActData = null;
		
		public Stage(double depTime, double arrTime, String transportMode) {
			this.depTime = depTime;
			this.arrTime = arrTime;
			// Interning lets equal mode strings share one instance across many stages; a null mode
			// throws a NullPointerException here.
			this.transportMode = transportMode.intern();
		}
		
		public double getDepTime() {
			return depTime;
		}
		public double getArrTime() {
			return arrTime;
		}
		public String getTransportMode() {
			return transportMode;
		}
		
		public ActivityLocationData.ActivityData getDepActData() {
			return depActData;
		}
		public void setDepActData(ActivityLocationData.ActivityData depActData) {
			this.depActData = depActData;
		}
		public ActivityLocationData.ActivityData getArrActData() {
			return arrActData;
		}
		public void setArrActData(ActivityLocationData.ActivityData arrActData) {
			this.arrActData = arrActData;
		}
		
	}
	
}
