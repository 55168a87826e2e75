/*
 * Holds one household: a set of member person ids, an income amount paired with the period it is
 * counted over, and an attribute container. The households reader fills it while parsing and then
 * hands it on, and Households stores it keyed by its id.
 */
package com.welrania.mistam.households;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.HashSet;
import java.util.Set;

public class Household {

	public static enum IncomePeriod {

		YEAR("year"), MONTH("month"), WEEK("week"), DAY("day"), HOUR("hour"), MINUTE("minute"), SECOND("second");

		String name;

		private IncomePeriod(String name) { this.name = name; }

		public String getName() { return name; }

		/**
		 * Matches the exact, case-sensitive period name such as "month". Any other string,
		 * including null, yields null rather than an exception.
		 */
		public static IncomePeriod fromName(String name) {
			for (IncomePeriod ip : values()) {
				if (ip.name.equals(name)) { return ip; }
			}
			return null;
		}

	}

	private final Id id;
	private final Set<Id> memberIds = new HashSet<>();

	private double income;
	/**
	 * Stays YEAR until setIncome runs, which may replace it with null when the reader meets an
	 * unknown period name.
	 */
	private IncomePeriod incomePeriod = IncomePeriod.YEAR;
	private Attributes attributes = new Attributes();

	public Household(Id id) { this.id = id; }

	public Id getId() { return id; }

	public void addMember(Id personId) { memberIds.add(personId); }

	public void removeMember(Id personId) { memberIds.remove(personId); }

	public boolean containsMember(Id personId) { return memberIds.contains(personId); }

	/**
	 * Returns the live backing set, so changes made through it alter this household's membership.
	 */
	public Set<Id> getMembers() { return memberIds; }

	public int membersCount() { return memberIds.size(); }

	public void setIncome(double income, IncomePeriod incomePeriod) {
		this.income = income;
		this.incomePeriod = incomePeriod;
	}

	public double getIncome() { return income; }

	public IncomePeriod getIncomePeriod() { return incomePeriod; }

	public Attributes attributes() { return attributes; }

}
