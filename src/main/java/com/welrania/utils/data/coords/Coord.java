package com.welrania.utils.data.coords;

public interface Coord {

	double getX();

	double getY();

	/**
	 * @return the z coordinate; only meaningful when {@link #hasZ()} is true
	 */
	double getZ();

	boolean hasZ();
}
