/*
 * Collects each agent's activities in the order they are added, keyed by the agent id string.
 * Callers can fetch an agent's n-th activity, getting null when the agent is unknown or n is past
 * the end.
 */
package com.welrania.mistam.population.analysis;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityLocationData {

	private final Map<String, List<ActivityData>> dataPerAgent = new HashMap<>();

	public ActivityLocationData() {

	}

	public void addActivity( final String agentId, final String actType, final Coord coord ) {
		List<ActivityData> data = this.dataPerAgent.get( agentId );
		if ( data == null ) {
			// Most agents are assumed to have few activities; the list still grows beyond 6 as
			// needed.
			data = new ArrayList<>( 6 );
			this.dataPerAgent.put( agentId , data );
		}
		// Interning makes repeated type strings share one instance. A null actType fails here.
		data.add( new ActivityData( actType.intern() , coord ) );
	}

	public ActivityData getNthActivityForAgent( final Id agentId , final int n ) {
		// Matches only when agentId.toString() equals the string given to addActivity.
		List<ActivityData> data = this.dataPerAgent.get( agentId.toString() );
		if ( data == null ) {
			return null;
		}
		// Only the upper bound is checked; a negative n reaches get and throws
		// IndexOutOfBoundsException.
		if ( n >= data.size() ) {
			return null;
		}
		return data.get( n );
	}

	public static class ActivityData {
		private final String actType;
		private final Coord coord;

		public ActivityData(final String actType,
				final Coord coord) {
			this.actType = actType;
			this.coord = coord;
		}

		public String getActType() {
			return actType;
		}

		public Coord getCoord() {
			return coord;
		}
	}
}
