package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public interface TransitStopFacility {

	public abstract Attributes getAttributes();
	public abstract Coord getCoord();
	public abstract Id getId();
	public abstract String getName();
	/**
	 * May be null; the writer then omits linkRefId.
	 */
	public abstract Id getLinkId(); 
	/**
	 * Sets the id of the link where this stop facility is located. Can be null.
	 *
	 * @param linkId link id of a network link to which this stop facility belongs to, or null
	 */
	public abstract void setLinkId(Id linkId);
	/**
	 * May be null; the writer then omits stopAreaId.
	 */
	public abstract Id getStopAreaId();
	public abstract boolean getIsBlockingLane();

}
