/*
 * Stores times and elements in two parallel lists, appended in non-decreasing time order. Lookups
 * use binary search on the time list, with extra scans to settle equal times.
 */
package com.welrania.mistam.pt.analysis;

import gnu.trove.list.array.TDoubleArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A sorted map of values. Optimized for inserting last value and sequential picking based on times.
 */
public class TimeObjects<T> {
	private TDoubleArrayList times = new TDoubleArrayList();
	private List<T> objects = new ArrayList<T>();
	private int size = 0;

	public void put(final double time, final T element) {
		// Equal times are accepted, so duplicates can sit next to each other.
		if(size > 0 && time < times.get(size-1)) {
			throw new IllegalArgumentException("Values must be sorted upon insertion.");
		}
		times.add(time);
		objects.add(element);
		size++;
	}

	public int size() {
		return size;
	}

	Entry<T> floorEntry(final double time) {
		if(size == 0) {
			return null;
		}
		// A miss returns -(insertion point)-1, and the formula below turns it into the index just
		// before the insertion point. Example: times [10,20,30], searching 25 returns -3, giving
		// index 1 (time 20). Searching 5 returns -1, giving -1, and so null.
		int idx = times.binarySearch(time);
		if(idx < 0) {
			idx = -(idx + 1) - 1;
		}
		if(idx < 0) {
			return null;
		}

		// Resolve duplicates: Search towards last values starting at idx
		for(int i=idx; i < size && times.get(i) <= time; i++) {
			idx = i;
		}

		return new Entry<T>(times.get(idx), objects.get(idx));
	}

	/**
	 * Returns the entry with the greatest time strictly below the given time. With times
	 * [10,20,20,30], lowerEntry(20) first lands on some 20, steps back to index 1, then decrements
	 * to index 0 (time 10). On an empty list the search returns -1, which ends as -1 and null.
	 */
	Entry<T> lowerEntry(final double time) {
		int idx = times.binarySearch(time);
		if(idx < 0) {
			idx = -(idx + 1);
		}
		// Resolve duplicates: step back to the first entry with this time
		while(idx > 0 && times.get(idx - 1) == time) {
			idx--;
		}

		if(--idx < 0) {
			return null;
		}

		return new Entry<T>(times.get(idx), objects.get(idx));
	}

	public Iterable<Entry<T>> entrySet() {
		return new Iterable<Entry<T>>() {

			@Override
			public Iterator<Entry<T>> iterator() {
				return new Iterator<Entry<T>>() {
					// The size is captured when the iterator is created, so elements put
					// afterwards are not visited.
					int max = size;
					int nextIdx = 0;

					@Override
					public boolean hasNext() {
						return nextIdx < max;
					}

					@Override
					public Entry<T> next() {
						Entry<T> e = new Entry<T>(times.get(nextIdx), objects.get(nextIdx));
						nextIdx++;
						return e;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	public static class Entry<T> {
		public final double time;
		public final T element;

		public Entry(final double time, final T element) {
			this.time = time;
			this.element = element;
		}
	}
}
