package com.welrania.utils.progress;

/**
 * Receives progress updates of a long running task.
 */
public interface ProgressObserver {

	/**
	 * @param count number of items processed so far
	 * @param total total number of items, or NaN if unknown
	 */
	void statusUpdate(long count, double total);
}
