/*
 * incCounter logs and doubles the nextCounter threshold together, so the log lines grow only with
 * the logarithm of the count; printCounter can also be called at any time to log the current
 * count.
 */
package com.welrania.utils.data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts items and logs the count each time it reaches 1, 2, 4, 8, ...
 */
public class Counter {

	private static final Logger log = LogManager.getLogger(Counter.class);

	private final String prefix;
	private long counter = 0;
	private long nextCounter = 1;

	public Counter(String prefix) {
		this.prefix = prefix;
	}

	public void incCounter() {
		this.counter++;
		if (this.counter == this.nextCounter) {
			printCounter();
			// For example, a million calls log twenty lines, at 1, 2, 4 and so on up to 524288.
			this.nextCounter *= 2;
		}
	}

	public void printCounter() {
		log.info(this.prefix + this.counter);
	}
}
