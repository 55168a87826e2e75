/*
 * Keeps a plan's elements in insertion order. getPlanElements hands out the live list, so changes
 * through it alter the plan.
 */
package com.welrania.mistam.population;

import java.util.ArrayList;
import java.util.List;

public class Plan {

	private final List<PlanElement> planElements = new ArrayList<PlanElement>();

	public void addPlanElement( final PlanElement pe ) {
		planElements.add( pe );
	}

	public List<PlanElement> getPlanElements() {
		return planElements;
	}
}
