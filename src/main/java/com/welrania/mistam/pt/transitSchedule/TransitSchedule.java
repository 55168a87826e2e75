/*
 * Contract for the whole schedule. Lines and stop facilities are added, looked up and deleted by
 * id, minimal transfer times are added and removed by their stop pair, and the schedule carries
 * its own attributes; a writer reads it through the Iterable getters.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

public interface TransitSchedule {
	
	public abstract Attributes getAttributes();
	
	public abstract Iterable<TransitLine> getTransitLines();
	
	public abstract int getNumberOfTransitLines();

	public abstract void addTransitLine(TransitLine transitLine);
	
	public abstract TransitLine getTransitLine(Id transitLineId);

	public abstract TransitLine deleteTransitLine(Id lineId);
	
	public abstract void addStopFacility(final TransitStopFacility stopFacility);
	
	public abstract TransitStopFacility getStopFacility(Id id);
	
	public abstract TransitStopFacility deleteStopFacility(Id id);
	
	public abstract Iterable<TransitStopFacility> getStopFacilities();

	public abstract int getNumberOfStopFacilities();
	
	public abstract void addMinimalTransferTime(MinimalTransferTime mtt);
	
	public abstract void removeMinimalTransferTime(Id fromStop, Id toStop);
	
	public abstract Iterable<MinimalTransferTime> getMinimalTransferTimes();
}
