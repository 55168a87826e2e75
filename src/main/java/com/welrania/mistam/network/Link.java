/*
 * Declares read access to a directed network link between two nodes, with setters only for free
 * speed and capacity.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

public interface Link {

	public Id getId();

	public Node getFromNode();

	public Node getToNode();

	public String getModes();

	public double getFreespeed();

	public void setFreespeed(double freespeed);

	public double getCapacity();

	public void setCapacity(double capacity);

	public double getLength();

	public double getNumberOfLanes();

}
