package com.welrania.utils.data;

/**
 * Immutable identifier. Equality and order are those of the id string. Instances are not shared;
 * use {@link IdCache} for one instance per distinct string.
 */
public final class Id implements Comparable<Id> {

	private final String id;

	private Id(String id) {
		this.id = id;
	}

	public static Id create(String id) {
		return new Id(id);
	}

	public static Id create(long id) {
		return new Id(Long.toString(id));
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof Id && this.id.equals(((Id) obj).id));
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public int compareTo(Id o) {
		return this.id.compareTo(o.id);
	}

	@Override
	public String toString() {
		return this.id;
	}
}
