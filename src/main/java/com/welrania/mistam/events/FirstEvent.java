package com.welrania.mistam.events;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.progress.ProgressObserver;

/**
 * First event in a series.
 */
public class FirstEvent implements Event {

	/**
	 * The constructor does not check these values, so the getters return exactly what was passed,
	 * null included.
	 */
	private final ProgressObserver progressObserver;
	private final FilePositionReporter reporter;

	/**
	 * Built once at the start of a series so handlers can report progress.
	 */
	public FirstEvent(final ProgressObserver progressObserver, final FilePositionReporter reporter) {
		this.progressObserver = progressObserver;
		this.reporter = reporter;
	}
	
	public ProgressObserver getProgressObserver() {
		return this.progressObserver;
	}

	public FilePositionReporter getFilePositionReporter() {
		return this.reporter;
	}

	@Override
	public double getTime() {
		// Constant value; not meant to be used for this event.
		return 0.0;
	}
}
