/*
 * Holds a directed link between two nodes, with its allowed modes, free speed, capacity, length
 * and lane count. Everything is fixed at construction except free speed and capacity, which
 * setters can change later.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

/**
 * Equality is by identity.
 */
public class LinkImpl implements Link {

	private final Id id;
	private final Node fromNode;
	private final Node toNode;
	private final String modes;
	/**
	 * Not final, because setFreespeed can change it after construction; every holder of this link
	 * sees the new value.
	 */
	private double freespeed;
	private double capacity;
	private final double length;
	private final double numberOfLanes;

	/**
	 * Values are stored as given, with no check for null nodes, negative length or zero lanes.
	 */
	public LinkImpl(Id id, Node fromNode, Node toNode, String modes, double freespeed, double capacity,
			double length, double numberOfLanes) {
		this.id = id;
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.modes = modes;
		this.freespeed = freespeed;
		this.capacity = capacity;
		this.length = length;
		this.numberOfLanes = numberOfLanes;
	}

	@Override
	public Id getId() {
		return id;
	}

	@Override
	public Node getFromNode() {
		return fromNode;
	}

	@Override
	public Node getToNode() {
		return toNode;
	}

	/**
	 * The modes are kept as one string exactly as passed in; splitting it into single modes is
	 * left to the callers.
	 */
	@Override
	public String getModes() {
		return modes;
	}

	@Override
	public double getFreespeed() {
		return freespeed;
	}

	@Override
	public void setFreespeed(double freespeed) {
		this.freespeed = freespeed;
	}

	@Override
	public double getCapacity() {
		return capacity;
	}

	@Override
	public void setCapacity(double capacity) {
		this.capacity = capacity;
	}

	@Override
	public double getLength() {
		return length;
	}

	@Override
	public double getNumberOfLanes() {
		return numberOfLanes;
	}

}
