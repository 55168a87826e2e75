/*
 * Tests whether a coordinate pair lies inside some region.
 */
package com.welrania.mistam.utils;

public interface RegionMatcher {

    public boolean isInside(final double x, final double y);

}
