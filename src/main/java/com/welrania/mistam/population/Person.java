/*
 * Holds one person's id, attributes and plans, with one plan marked as selected. The first plan
 * added becomes the selected one unless a plan is already selected.
 */
package com.welrania.mistam.population;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

public class Person {

	private final Id id;

	private final List<Plan> plans = new ArrayList<>();

	private Plan selectedPlan = null;

	private Attributes attributes = new Attributes();

	public Person( final Id id ) {
		this.id = id;
	}

	public Id getId() {
		return id;
	}

	public Plan getSelectedPlan() {
		return selectedPlan;
	}

	public void addPlan( final Plan plan ) {
		plans.add( plan );
		// Later additions keep the current choice. If the selection was set back to null, the next
		// added plan takes it.
		if ( selectedPlan == null ) {
			selectedPlan = plan;
		}
	}

	public List<Plan> getPlans() {
		return plans;
	}

	public void setSelectedPlan( final Plan plan ) {
		selectedPlan = plan;
	}

	public Attributes getAttributes() {
		return attributes;
	}
}
