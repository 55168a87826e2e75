package com.welrania.utils.collections;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * Set of primitive ints.
 */
public class IntSet {

	private final IntOpenHashSet set = new IntOpenHashSet();

	/**
	 * @return true if the value was not yet in the set
	 */
	public boolean add(int value) {
		return this.set.add(value);
	}

	public boolean contains(int value) {
		return this.set.contains(value);
	}

	public void addAll(IntSet other) {
		this.set.addAll(other.set);
	}

	public void retainAll(IntSet other) {
		this.set.retainAll(other.set);
	}

	public int size() {
		return this.set.size();
	}
}
