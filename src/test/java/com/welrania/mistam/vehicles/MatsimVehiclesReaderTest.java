/*
 * Checks that the vehicles reader accepts both the v1.0 and v2.0 vehicle definition layouts, and
 * that what the writer produces reads back to the same values. Each XML text is saved to a
 * temporary file, read, written to a .gz path and read again. Both the first read and the reread
 * go through the same assertions.
 */
package com.welrania.mistam.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.Id;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatsimVehiclesReaderTest {

	/**
	 * The single %s takes the schema version, so both layouts share one root element.
	 */
	private static final String HEAD = """
			<?xml version="1.0" encoding="UTF-8"?>
			<vehicleDefinitions xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
				xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_%s.xsd">
			""";

	/**
	 * Seats and standing room are child elements here, and there are also description, length,
	 * width and velocity; the &amp; entity must decode to a plain & in the description.
	 */
	private static final String V1 = HEAD.formatted("v1.0") + """
				<vehicleType id="bus">
					<description>Bus &amp; "co"</description>
					<capacity><seats persons="40"/><standingRoom persons="30"/></capacity>
					<length meter="18.0"/>
					<width meter="2.5"/>
					<maximumVelocity meterPerSecond="22.2"/>
					<passengerCarEquivalents pce="2.8"/>
				</vehicleType>
				<vehicleType id="tram"><capacity><seats persons="80"/></capacity></vehicleType>
				<vehicle id="v1" type="bus"/>
				<vehicle id="v2" type="tram"/>
			</vehicleDefinitions>
			""";

	/**
	 * Capacity is given as attributes of one element, plus an attributes block, and there is no
	 * description, length, width or velocity.
	 */
	private static final String V2 = HEAD.formatted("v2.0") + """
				<vehicleType id="bus">
					<attributes><attribute name="x" class="java.lang.String">y</attribute></attributes>
					<capacity seats="40" standingRoomInPersons="30"/>
					<passengerCarEquivalents pce="2.8"/>
				</vehicleType>
				<vehicleType id="tram"><capacity seats="80"/></vehicleType>
				<vehicle id="v1" type="bus"/>
				<vehicle id="v2" type="tram"/>
			</vehicleDefinitions>
			""";

	@Test
	void readsV1AndV2AndWritesWhatReadsBackTheSame(@TempDir Path dir) throws Exception {
		for (String xml : new String[] { V1, V2 }) {
			Path in = dir.resolve("in.xml");
			Files.writeString(in, xml);
			Vehicles read = MatsimVehiclesReader.readFile(in.toFile());
			File out = dir.resolve("out.xml.gz").toFile();
			new MatsimVehiclesWriter(read).writeFile(out);
			for (Vehicles vehicles : List.of(read, MatsimVehiclesReader.readFile(out))) {
				List<VehicleType> types = new ArrayList<>();
				vehicles.getVehicleTypes().forEach(types::add);
				assertEquals(2, types.size());
				VehicleType bus = vehicles.getVehicleType(Id.create("bus"));
				assertEquals(40, bus.getSeats());
				assertEquals(30, bus.getStandingRoom());
				assertEquals(2.8, bus.getPce());
				VehicleType tram = vehicles.getVehicleType(Id.create("tram"));
				assertEquals(80, tram.getSeats());
				assertFalse(tram.hasStandingRoom());
				// Neither layout gives the tram a pce, so getPce yields NaN; JUnit's double
				// assertEquals counts NaN as equal to NaN.
				assertEquals(Double.NaN, tram.getPce());
				assertEquals(Id.create("tram"), vehicles.getVehicle(Id.create("v2")).vehicleType);
				// A reference comparison is enough, since xml iterates over these same constants.
				if (xml == V1) {
					assertEquals("Bus & \"co\"", bus.getDescription());
					assertEquals(18.0, bus.getLength());
					assertEquals(2.5, bus.getWidth());
					assertEquals(22.2, bus.getMaxVelocity());
				} else {
					// The V2 text has no description, so it must stay null after the round trip
					// too.
					assertNull(bus.getDescription());
				}
			}
		}
	}

}
