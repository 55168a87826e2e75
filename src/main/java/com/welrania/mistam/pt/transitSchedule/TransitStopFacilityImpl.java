/*
 * Holds a stop's fixed position, id, name, stop area and blocking flag. linkId is the only field
 * that setLinkId can change, and the attributes are edited in place through getAttributes.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public class TransitStopFacilityImpl implements TransitStopFacility {

	private final Attributes attributes = new Attributes();
	private final Coord coord;
	private final Id id;
	private final String name;
	private Id linkId;
	private final Id stopAreaId;
	private final boolean isBlockingLane;

	/**
	 * linkId, name and stopAreaId may be null, and the writer then omits them. The writer
	 * dereferences coord, so a null coord throws NullPointerException only at write time.
	 */
	public TransitStopFacilityImpl(Id id, Coord coord, boolean isBlockingLane, Id linkId, String name, Id stopAreaId) {
		this.coord = coord;
		this.id = id;
		this.name = name;
		this.linkId = linkId;
		this.stopAreaId = stopAreaId;
		this.isBlockingLane = isBlockingLane;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public Coord getCoord() {
		return coord;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Id getLinkId() {
		return linkId;
	}
	
	@Override
	public void setLinkId(Id linkId) {
		this.linkId = linkId;
	}
	
	@Override
	public Id getStopAreaId() {
		return stopAreaId;
	}

	@Override
	public boolean getIsBlockingLane() {
		return isBlockingLane;
	}

}
