package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

/**
 * A node of a network
 * 
 *
 */
public interface Node {
	
	/**
	 * @return the x coordinate
	 */
	double getX();
	
	/**
	 * @return the y coordinate
	 */
	double getY();
	
	/**
	 * @return the z coordinate (if any - check hasZ())
	 */
	double getZ();
	
	/**
	 * Overwrites the value returned by getZ(); read getZ() only when hasZ() is true.
	 */
	void setZ(double z);
	
	/**
	 * @return true iff this node has a z coordinate
	 */
	boolean hasZ();
	
	/**
	 * @return the id of the node
	 */
	Id getId();

}
