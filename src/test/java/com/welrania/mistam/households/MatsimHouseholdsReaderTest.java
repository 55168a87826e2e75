/*
 * Checks that MatsimHouseholdsReader turns a households XML file into a Households object. The
 * test writes a two-household file to a JUnit temporary directory, reads it with readFile and
 * checks each household's members, income, income period and typed attributes. The file has no
 * DOCTYPE and names its schema only through xsi:schemaLocation, so the format has to be recognised
 * from that attribute alone.
 */
package com.welrania.mistam.households;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatsimHouseholdsReaderTest {

	@Test
	void readsHouseholdsNamedBySchemaLocation(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("households.xml");
		// h1 carries every optional part (income with period and both attribute classes), while h2
		// has only members, so the test also covers a household without income or attributes.
		Files.writeString(file, """
				<?xml version="1.0" encoding="UTF-8"?>
				<households xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
					xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/households_v1.0.xsd">
					<household id="h1">
						<members>
							<personId refId="p1"/>
							<personId refId="p2"/>
						</members>
						<income currency="CHF" period="month">5000.5</income>
						<attributes>
							<attribute name="cars" class="java.lang.Integer">2</attribute>
							<attribute name="home" class="org.matsim.api.core.v01.Coord">(1.5;2.5)</attribute>
						</attributes>
					</household>
					<household id="h2">
						<members><personId refId="p3"/></members>
					</household>
				</households>
				""");
		Households households = new MatsimHouseholdsReader().readFile(file.toString());
		assertEquals(2, households.householdCount());
		Household h1 = households.getHousehold(Id.create("h1"));
		assertEquals(Set.of(Id.create("p1"), Id.create("p2")), h1.getMembers());
		// The income text 5000.5 is expected as a double, and period="month" maps to the enum
		// constant MONTH.
		assertEquals(5000.5, h1.getIncome());
		assertEquals(Household.IncomePeriod.MONTH, h1.getIncomePeriod());
		// The class attribute java.lang.Integer must give an Integer, because assertEquals
		// compares the boxed 2 with the stored object.
		assertEquals(2, h1.attributes().getAttribute("cars"));
		// The coordinate written "(1.5;2.5)" is expected to come back as a Coord whose y is 2.5.
		assertEquals(2.5, ((Coord) h1.attributes().getAttribute("home")).getY());
		Household h2 = households.getHousehold(Id.create("h2"));
		assertEquals(Set.of(Id.create("p3")), h2.getMembers());
		// h2 has no attributes element, so looking up "cars" is expected to give null rather than
		// throw.
		assertNull(h2.attributes().getAttribute("cars"));
	}

}
