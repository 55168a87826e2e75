/*
 * Holds a network node with an id and fixed x and y; z can be set or cleared afterwards.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

/**
 * A z of NaN means the node has none. Equality is by identity.
 */
public class NodeImpl implements Node {

	private final Id id;
	private final double x;
	private final double y;
	private double z;

	public NodeImpl(Id id, double x, double y) {
		// Passes NaN so that a node built from two coordinates reports hasZ() as false.
		this(id, x, y, Double.NaN);
	}

	public NodeImpl(Id id, double x, double y, double z) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getZ() {
		return z;
	}

	@Override
	public void setZ(double z) {
		this.z = z;
	}

	@Override
	public boolean hasZ() {
		// NaN never equals itself, so isNaN is used instead of a comparison; setZ(Double.NaN)
		// makes the node have no z again.
		return !Double.isNaN(z);
	}

	@Override
	public Id getId() {
		return id;
	}

}
