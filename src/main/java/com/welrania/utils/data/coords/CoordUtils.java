package com.welrania.utils.data.coords;

/**
 * Plane geometry on x and y; z is ignored.
 */
public class CoordUtils {

	public static double calcDistance(Coord a, Coord b) {
		return calcDistance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	public static double calcDistance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Distance from point p to the closest point of the segment from (x1, y1) to (x2, y2). A
	 * segment of length 0 is treated as a point.
	 */
	public static double calcDistanceToLineSegment(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double lengthSq = dx * dx + dy * dy;
		if (lengthSq == 0)
			return calcDistance(px, py, x1, y1);
		double t = ((px - x1) * dx + (py - y1) * dy) / lengthSq;
		t = Math.max(0, Math.min(1, t));
		return calcDistance(px, py, x1 + t * dx, y1 + t * dy);
	}

	/**
	 * Length of the vector; 0 for the zero vector.
	 */
	public static double length(Coord c) {
		return Math.hypot(c.getX(), c.getY());
	}

	public static Coord scalarMult(double factor, Coord c) {
		return new CoordImpl(factor * c.getX(), factor * c.getY());
	}

	public static Coord plus(Coord a, Coord b) {
		return new CoordImpl(a.getX() + b.getX(), a.getY() + b.getY());
	}
}
