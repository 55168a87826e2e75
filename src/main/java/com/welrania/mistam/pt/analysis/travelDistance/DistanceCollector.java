/*
 * Declares a class that has no fields or methods.
 */
package com.welrania.mistam.pt.analysis.travelDistance;

public class DistanceCollector {

}
