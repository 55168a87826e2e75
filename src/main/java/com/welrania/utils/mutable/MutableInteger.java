package com.welrania.utils.mutable;

/**
 * An int that can be changed in place, e.g. as a counter stored in a collection.
 */
public class MutableInteger {

	public int value = 0;
}
