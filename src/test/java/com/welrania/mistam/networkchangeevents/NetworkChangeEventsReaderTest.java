/*
 * Checks that the change events reader returns the events of an XML file sorted by start time
 * rather than in file order. Each event keeps its link ids in file order and holds one typed
 * change per attribute, and attributes that the event does not set read as null.
 */
package com.welrania.mistam.networkchangeevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.ChangeType;
import com.welrania.utils.data.Id;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkChangeEventsReaderTest {

	@Test
	void readsChangeEventsSortedByStartTime(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("changeEvents.xml");
		// The evening event comes first in the file, so the order of the result shows that the
		// reader sorts. In the file, the change types scaleFactor, offset and absolute map to
		// FACTOR, OFFSET and ABSOLUTE.
		Files.writeString(file, """
				<?xml version="1.0" encoding="UTF-8"?>
				<networkChangeEvents xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
					xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/networkChangeEvents.xsd">
					<networkChangeEvent startTime="17:00:00">
						<link refId="2"/>
						<freespeed type="absolute" value="5.0"/>
					</networkChangeEvent>
					<networkChangeEvent startTime="07:30:00">
						<link refId="1"/>
						<link refId="3"/>
						<flowCapacity type="scaleFactor" value="0.5"/>
						<lanes type="offset" value="-1"/>
					</networkChangeEvent>
				</networkChangeEvents>
				""");
		List<NetworkChangeEvent> events = new ArrayList<>();
		// The result of events() is only iterated, so it is copied into a list to allow a size
		// check and access by index.
		new NetworkChangeEventsReader().readFile(file.toString()).events().forEach(events::add);
		assertEquals(2, events.size());
		NetworkChangeEvent morning = events.get(0);
		// 07:30:00 is read as seconds since midnight: 7.5 * 3600 = 27000.
		assertEquals(7.5 * 3600, morning.getStartTime());
		assertEquals(List.of(Id.create("1"), Id.create("3")), morning.getLinkIds());
		// The morning event sets no freespeed, so its freespeed change is null rather than a
		// neutral value.
		assertNull(morning.getFreespeedChange());
		assertEquals(ChangeType.FACTOR, morning.getFlowCapacityChange().type);
		assertEquals(0.5, morning.getFlowCapacityChange().value);
		assertEquals(ChangeType.OFFSET, morning.getLanesChange().type);
		assertEquals(-1.0, morning.getLanesChange().value);
		NetworkChangeEvent evening = events.get(1);
		assertEquals(List.of(Id.create("2")), evening.getLinkIds());
		assertEquals(ChangeType.ABSOLUTE, evening.getFreespeedChange().type);
		assertEquals(5.0, evening.getFreespeedChange().value);
		assertNull(evening.getFlowCapacityChange());
	}

}
