/*
 * Holds mutable per-query routing settings with defaults. Raptor reads the search radius,
 * extension radius, walk speed and walking utility when picking and pricing stops, and the whole
 * object goes on to the core.
 */
package com.welrania.mistam.pt.analysis.raptor;

public class RaptorParameters {
	/**
	 * Stops within this radius of a coordinate are taken first.
	 */
	private double searchRadius = 1000.0;
    /**
     * Used only when the search radius finds no stop; it is added to the distance of the nearest
     * stop.
     */
    private double extensionRadius = 200.0;
    /**
     * Divides distances into walk times; setters do no checks, so a speed of zero makes those
     * divisions yield infinity or NaN.
     */
    private double beelineWalkSpeed = 0.641025641025641;
    /**
     * Negative utility per unit time; Raptor negates it to get a positive walking cost.
     */
    private double marginalUtilityOfWalking = -0.0033333333333333335;
    private double marginalUtilityOfPt = -0.0033333333333333335;
    private double marginalUtilityOfWaiting = -0.0033333333333333335;
    private double transferPenalty = 0.0;
    
    public double getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public double getExtensionRadius() {
        return extensionRadius;
    }

    public void setExtensionRadius(double extensionRadius) {
        this.extensionRadius = extensionRadius;
    }

    public double getBeelineWalkSpeed() {
        return beelineWalkSpeed;
    }

    public void setBeelineWalkSpeed(double beelineWalkSpeed) {
        this.beelineWalkSpeed = beelineWalkSpeed;
    }

    public double getMarginalUtilityOfWalking() {
        return marginalUtilityOfWalking;
    }

    public void setMarginalUtilityOfWalking(double marginalUtility) {
    	this.marginalUtilityOfWalking = marginalUtility;
    }
    
    public double getMarginalUtilityOfPt(){
    	return marginalUtilityOfPt;
    }
    
    public void setMarginalUtilityOfPt(double marginalUtility) {
    	this.marginalUtilityOfPt = marginalUtility;
    }

    public double getMarginalUtilityOfWaiting(){
    	return marginalUtilityOfWaiting;
    }
    
    public void setMarginalUtilityOfWaiting(double marginalUtilityOfWaiting) {
		this.marginalUtilityOfWaiting = marginalUtilityOfWaiting;
	}
    
    public double getTransferPenalty() {
		return transferPenalty;
	}
    
    public void setTransferPenalty(double transferPenalty) {
		this.transferPenalty = transferPenalty;
	}
}
