/*
 * The common contract for any route type: a distance that can be written and read back.
 */
package com.welrania.mistam.routes;

public interface Route {
    
    public void setDistance(final double distance);
   
    public double getDistance();
    
}
