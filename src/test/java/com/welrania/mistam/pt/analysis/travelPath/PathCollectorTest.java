/*
 * Checks that the path collector turns the events of a test resource into per-person trips of
 * stages. Each stage is labelled with the types of the activities at its ends, taken from the
 * selected plans loaded beforehand into activity location data. The collector is fed through an
 * events distributor. The stream is then repeated after reset and again with a person filter.
 */
package com.welrania.mistam.pt.analysis.travelPath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.population.analysis.ActivityLocationCollector;
import com.welrania.mistam.population.analysis.ActivityLocationData;
import com.welrania.utils.data.IdCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PathCollectorTest {

	@TempDir
	Path dir;

	/** The stages of a trip run from one non-"pt interaction" activity to the next. */
	@Test
	void collectsStagesOfEachTripWithTheirActivities() throws Exception {
		Path plans = dir.resolve("plans.xml");
		Files.writeString(plans, """
				<?xml version="1.0" encoding="utf-8"?>
				<!DOCTYPE plans SYSTEM "http://www.matsim.org/files/dtd/plans_v4.dtd">
				<plans>
					<person id="p1">
						<plan selected="no"><act type="other" x="9" y="9"/></plan>
						<plan selected="yes">
							<act type="home" x="0" y="0"/><leg mode="walk"/>
							<act type="car interaction" x="10" y="0"/><leg mode="car"/>
							<act type="car interaction" x="2990" y="0"/><leg mode="walk"/>
							<act type="work" x="3000" y="0"/><leg mode="walk"/>
							<act type="pt interaction" x="2900" y="0"/><leg mode="pt"/>
							<act type="pt interaction" x="100" y="0"/><leg mode="walk"/>
							<act type="home" x="0" y="0"/>
						</plan>
					</person>
				</plans>
				""");
		ActivityLocationData actData = new ActivityLocationData();
		// Activity data is loaded before the collector is built and the events are streamed; the
		// unselected plan's "other" activity shows up in no stage.
		new ActivityLocationCollector(actData).loadFromFile(plans.toString());
		PathCollectorData data = new PathCollectorData();
		PathCollector collector = new PathCollector(data, actData);
		EventsDistributorImpl events = new EventsDistributorImpl();
		events.addEventHandler(collector);
		// The events come from a classpath resource, turned into a file path for the reader.
		String eventsFile = Path.of(getClass().getResource("/com/welrania/mistam/pt/events.xml").toURI()).toString();
		new MatsimEventsReader().streamEventsFromFile(eventsFile, events);

		// Four trips are expected: the "car interaction" activities split the morning into three
		// one-stage trips, while the evening's three stages, joined by "pt interaction", form one.
		List<String> trips = trips(data);
		// "car interaction" ends a trip here: only "pt interaction" continues one.
		assertEquals(List.of("walk 28800-28860 home>car interaction; ", "car 28860-29061 car interaction>car interaction; ",
				"walk 29061-29100 car interaction>work; ",
				"walk 61200-61230 work>pt interaction; pt 61230-61510 pt interaction>pt interaction; walk 61510-61600 pt interaction>home; "),
				trips);
		assertEquals(Set.of(IdCache.get("p1")), data.getAllAgentTrips().keySet());

		// The next iteration after reset gets the same stages and activities again.
		collector.reset();
		new MatsimEventsReader().streamEventsFromFile(eventsFile, events);
		// reset leaves the data object alone: the second stream appends four more trips, so the
		// list holds eight and its last four must equal the first four.
		assertEquals(trips, trips(data).subList(4, 8));

		// Only the persons of the filter are collected.
		PathCollectorData filtered = new PathCollectorData();
		// Built without activity data; with a filter holding only p2, nothing at all is collected
		// from these events.
		PathCollector onlyP2 = new PathCollector(filtered);
		onlyP2.setPersonIdFilter(Set.of(IdCache.get("p2")));
		events = new EventsDistributorImpl();
		events.addEventHandler(onlyP2);
		new MatsimEventsReader().streamEventsFromFile(eventsFile, events);
		assertEquals(0, filtered.getAllAgentTrips().size());
	}

	private static List<String> trips(PathCollectorData data) {
		List<String> trips = new ArrayList<>();
		for (PathCollectorData.Trip trip : data.getAllAgentTrips().get(IdCache.get("p1"))) {
			StringBuilder sb = new StringBuilder();
			// Times are cut to whole seconds, and each trip becomes one string of its stages in
			// order.
			for (PathCollectorData.Stage s : trip.getStages())
				sb.append(s.getTransportMode()).append(' ').append((int) s.getDepTime()).append('-').append((int) s.getArrTime())
						.append(' ').append(s.getDepActData().getActType()).append('>').append(s.getArrActData().getActType()).append("; ");
			trips.add(sb.toString());
		}
		return trips;
	}
}
