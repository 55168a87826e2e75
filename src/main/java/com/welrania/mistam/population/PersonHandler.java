/*
 * Callback contract for code that processes persons one at a time.
 */
package com.welrania.mistam.population;

public interface PersonHandler {

	public void handlePerson( final Person person );

}
