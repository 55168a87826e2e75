/*
 * Tests whether a point lies within a rectangle given by its four bounds.
 */
package com.welrania.mistam.utils;

/**
 * Axis-aligned rectangle; points on its border count as inside.
 */
public class RectangleMatcher implements RegionMatcher {

	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;

	public RectangleMatcher(final double minX, final double maxX, final double minY, final double maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	@Override
	public boolean isInside(final double x, final double y) {
		// The bounds are not checked: if minX exceeds maxX no point matches, and a NaN coordinate
		// makes each comparison false, so that point is outside.
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

}
