/*
 * Holds public mutable settings for beeline walk connections and minimal transfer time.
 */
package com.welrania.mistam.pt.analysis.raptor;

public class RaptorStaticConfig {
	public double beelineWalkConnectionDistance = 200.0;
	public double beelineWalkSpeed = 0.641025641025641;
	public double minimalTransferTime = 0;
}
