/*
 * Keeps x, y and z in final fields. The two-argument and string constructors set z to NaN, and
 * hasZ reports such a z as absent.
 */
package com.welrania.utils.data.coords;

/**
 * Immutable coordinate; a z of NaN means it has none.
 */
public class CoordImpl implements Coord {

	private final double x;
	private final double y;
	private final double z;

	public CoordImpl(double x, double y) {
		this(x, y, Double.NaN);
	}

	public CoordImpl(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Double.parseDouble throws NumberFormatException on text that is not a number.
	 */
	public CoordImpl(String x, String y) {
		this(Double.parseDouble(x), Double.parseDouble(y));
	}

	@Override
	public double getX() {
		return this.x;
	}

	@Override
	public double getY() {
		return this.y;
	}

	@Override
	public double getZ() {
		return this.z;
	}

	@Override
	public boolean hasZ() {
		// A z passed in explicitly as NaN also counts as no z.
		return !Double.isNaN(this.z);
	}
}
