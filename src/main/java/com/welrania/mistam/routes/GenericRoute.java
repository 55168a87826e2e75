package com.welrania.mistam.routes;

/**
 * A route of any type other than "links", kept as its type and raw text.
 */
public class GenericRoute implements Route {

	private final String routeType;
	private final String content;
	/**
	 * NaN until setDistance is called, so an unset distance differs from zero.
	 */
	private double distance = Double.NaN;

	public GenericRoute(final String routeType, final String content) {
		this.routeType = routeType;
		this.content = content;
	}

	@Override
	public void setDistance(final double distance) {
		this.distance = distance;
	}

	@Override
	public double getDistance() {
		return this.distance;
	}

}
