/*
 * Checks that the activity location collector stores, for each person, the activities of the
 * selected plan in plan order with their coordinates. It also checks that a load started on an
 * interrupted thread fails with UncheckedInterruptedException.
 */
package com.welrania.mistam.population.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.UncheckedInterruptedException;
import com.welrania.utils.data.Id;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivityLocationCollectorTest {

	@Test
	void collectsActivitiesOfSelectedPlansAndStopsWhenInterrupted(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("plans.xml");
		Files.writeString(file, """
				<?xml version="1.0" encoding="utf-8"?>
				<!DOCTYPE plans SYSTEM "http://www.matsim.org/files/dtd/plans_v4.dtd">
				<plans>
					<person id="1">
						<plan selected="no"><act type="x" x="9" y="9"/></plan>
						<plan selected="yes">
							<act type="h" x="1.5" y="2.5" end_time="07:00"/>
							<leg mode="car"/>
							<act type="w"/>
						</plan>
					</person>
					<person id="2"><plan selected="yes"><act type="s" x="3" y="4"/></plan></person>
				</plans>
				""");
		ActivityLocationData data = new ActivityLocationData();
		new ActivityLocationCollector(data).loadFromFile(file.toString());
		// Index 0 is the first activity of person 1's selected plan. The unselected plan's
		// activity x is skipped, so the plan holds two activities and index 2 gives null.
		ActivityLocationData.ActivityData home = data.getNthActivityForAgent(Id.create("1"), 0);
		assertEquals("h", home.getActType());
		assertEquals(1.5, home.getCoord().getX());
		assertEquals(2.5, home.getCoord().getY());
		assertEquals("w", data.getNthActivityForAgent(Id.create("1"), 1).getActType());
		// Activity w has no x and y, so its coordinate is null rather than a default point.
		assertNull(data.getNthActivityForAgent(Id.create("1"), 1).getCoord());
		assertNull(data.getNthActivityForAgent(Id.create("1"), 2));
		assertEquals(4.0, data.getNthActivityForAgent(Id.create("2"), 0).getCoord().getY());

		// The interrupt flag is set before loading so the collector sees it. Thread.interrupted()
		// in the finally block clears the flag again, so it does not leak into later tests run on
		// the same thread.
		Thread.currentThread().interrupt();
		try {
			assertThrows(UncheckedInterruptedException.class,
					() -> new ActivityLocationCollector(new ActivityLocationData()).loadFromFile(file.toString()));
		} finally {
			Thread.interrupted();
		}
	}

}
