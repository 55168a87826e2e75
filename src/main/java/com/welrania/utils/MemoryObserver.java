package com.welrania.utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the heap use at a fixed interval from a daemon thread, so it never keeps the JVM alive.
 */
public class MemoryObserver {

	private static final Logger log = LogManager.getLogger(MemoryObserver.class);

	public void start(int seconds) {
		long interval = seconds * 1000L;
		new Timer("MemoryObserver", true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Runtime rt = Runtime.getRuntime();
				long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
				log.info("used memory: " + usedMB + " MB, total: " + rt.totalMemory() / (1024 * 1024)
						+ " MB, max: " + rt.maxMemory() / (1024 * 1024) + " MB");
			}
		}, interval, interval);
	}
}
