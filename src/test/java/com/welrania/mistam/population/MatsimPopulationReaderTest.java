/*
 * Reads files in the older plans format and in the v5/v6 population format through the population
 * reader, keeping either all plans or only the selected one, and checks the persons, plans,
 * activities, legs, routes and attributes it builds. A round trip then writes the persons with the
 * population writer and reads them back for comparison. Each test writes its XML into the shared
 * temporary directory and streams the persons into a list in file order. The act and leg helpers
 * cast a plan element by its index.
 */
package com.welrania.mistam.population;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.mistam.routes.GenericRoute;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatsimPopulationReaderTest {

	@TempDir
	Path dir;

	/**
	 * The sample mixes time formats: clock times with seconds, an hh:mm travel time, plain seconds
	 * (3600) and a time past midnight. The last activity of the selected plan has no coordinates.
	 */
	private static final String V4 = """
			<?xml version="1.0" encoding="utf-8"?>
			<!DOCTYPE plans SYSTEM "http://www.matsim.org/files/dtd/plans_v4.dtd">
			<plans>
				<person id="1">
					<plan selected="no">
						<act type="h" x="1.0" y="2.0" link="l1" end_time="07:00:00"/>
						<leg mode="car" trav_time="00:10"/>
						<act type="w" x="3.0" y="4.0" dur="08:00:00"/>
					</plan>
					<plan selected="yes">
						<act type="h" x="1.0" y="2.0" end_time="3600"/>
						<leg mode="pt"/>
						<act type="s" start_time="25:30:00"/>
					</plan>
				</person>
				<person id="2"><plan selected="yes"><act type="h" x="7" y="8"/></plan></person>
			</plans>
			""";

	/** The body of a v5/v6 file; %s is the DTD name. */
	private static final String V6 = """
			<?xml version="1.0" encoding="utf-8"?>
			<!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/%s">
			<population>
				<person id="p&amp;1">
					<attributes>
						<attribute name="age" class="java.lang.Integer">42</attribute>
						<attribute name="note" class="java.lang.String">a &amp; b &lt; "c"</attribute>
					</attributes>
					<plan selected="no">
						<activity type="h" x="1" y="2" end_time="07:00:00"/>
						<leg mode="walk"/>
						<activity type="w" x="3" y="4"/>
					</plan>
					<plan selected="yes">
						<activity type="a&amp;b&lt;&quot;c&#9;" x="1" y="2" link="a" end_time="07:30:00"/>
						<leg mode="car" trav_time="00:20:00">
							<route type="links">a b
								c d</route>
						</leg>
						<activity type="w" x="3" y="4" link="d" max_dur="08:00:00"/>
						<leg mode="car"><route type="links">d</route></leg>
						<activity type="w2" x="3" y="4" link="d"/>
						<leg mode="pt" trav_time="00:15:00">
							<route type="experimentalPt1">PT1===s1===l1===r1===s2</route>
						</leg>
						<activity type="h" x="1" y="2" start_time="25:00:00"/>
					</plan>
				</person>
			</population>
			""";

	/**
	 * A fixed file name in the per-test directory is overwritten on each call, so one test can
	 * read the same content twice.
	 */
	private List<Person> read(String xml, String name, boolean selectedOnly) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, xml);
		return read(file, selectedOnly);
	}

	private static List<Person> read(Path file, boolean selectedOnly) {
		List<Person> persons = new ArrayList<>();
		// With loadSelectedPlanOnly(true), each person keeps only the plan marked selected="yes".
		// Persons go to the consumer one by one as they are parsed.
		new MatsimPopulationReader().loadSelectedPlanOnly(selectedOnly).streamFromFile(file.toString(), persons::add);
		return persons;
	}

	private static Activity act(Plan plan, int i) {
		return (Activity) plan.getPlanElements().get(i);
	}

	private static Leg leg(Plan plan, int i) {
		return (Leg) plan.getPlanElements().get(i);
	}

	@Test
	void readsPlansV4AllOrSelectedPlanOnly() throws Exception {
		List<Person> all = read(V4, "plans.xml", false);
		assertEquals(2, all.size());
		Person p1 = all.get(0);
		assertEquals(Id.create("1"), p1.getId());
		assertEquals(2, p1.getPlans().size());
		// The selected plan is the second in file order. It is checked by identity, so
		// getSelectedPlan must return an element of getPlans.
		assertSame(p1.getPlans().get(1), p1.getSelectedPlan());
		Plan first = p1.getPlans().get(0);
		assertEquals("h", act(first, 0).getType());
		assertEquals(2.0, act(first, 0).getCoord().getY());
		assertEquals(Id.create("l1"), act(first, 0).getLinkId());
		assertEquals(7 * 3600, act(first, 0).getEndTime());
		assertEquals("car", leg(first, 1).getMode());
		// The trav_time "00:10" is read as hours and minutes: 10 minutes = 600 s.
		assertEquals(600, leg(first, 1).getDuration());
		Plan selected = p1.getSelectedPlan();
		assertEquals(3600, act(selected, 0).getEndTime());
		// A leg without trav_time has a NaN duration. assertEquals on doubles treats NaN as equal
		// to NaN.
		assertEquals(Double.NaN, leg(selected, 1).getDuration());
		assertNull(act(selected, 2).getCoord());
		// Times past 24 h are kept as they are: 25:30:00 = 25.5 * 3600 = 91800 s.
		assertEquals(25.5 * 3600, act(selected, 2).getStartTime());

		List<Person> sel = read(V4, "plans.xml", true);
		assertEquals(1, sel.get(0).getPlans().size());
		assertSame(sel.get(0).getPlans().get(0), sel.get(0).getSelectedPlan());
		assertEquals("s", act(sel.get(0).getSelectedPlan(), 2).getType());
		// Person 2 has only one plan, and it is kept in selected-only mode.
		assertEquals(1, sel.get(1).getPlans().size());
	}

	@Test
	void readsPopulationV5AndV6WithAttributesAndRoutes() throws Exception {
		// Entity references are resolved, so the id "p&amp;1" becomes "p&1". Attribute values are
		// converted by their class attribute: "42" with java.lang.Integer becomes an Integer,
		// which equals the boxed int 42.
		Person p = read(V6.formatted("population_v6.dtd"), "v6.xml", false).get(0);
		assertEquals("p&1", p.getId().toString());
		assertEquals(42, p.getAttributes().getAttribute("age"));
		assertEquals("a & b < \"c\"", p.getAttributes().getAttribute("note"));
		assertEquals(2, p.getPlans().size());
		Plan plan = p.getSelectedPlan();
		assertSame(p.getPlans().get(1), plan);
		assertEquals(1200, leg(plan, 1).getDuration());
		// The route text "a b c d" spans a line break and is split on whitespace. The first id
		// becomes the start link, the last id the end link, and b and c the link list.
		NetworkRoute route = assertInstanceOf(NetworkRoute.class, leg(plan, 1).getRoute());
		assertEquals(Id.create("a"), route.getStartLinkId());
		assertEquals(List.of(Id.create("b"), Id.create("c")), route.getLinkIds());
		assertEquals(Id.create("d"), route.getEndLinkId());
		// A route of the single id d starts and ends on d with no links in between.
		NetworkRoute stay = assertInstanceOf(NetworkRoute.class, leg(plan, 3).getRoute());
		assertEquals(Id.create("d"), stay.getStartLinkId());
		assertEquals(Id.create("d"), stay.getEndLinkId());
		assertEquals(0, stay.getLinkIds().size());
		// The experimentalPt1 route type is read as a GenericRoute, not a NetworkRoute.
		assertInstanceOf(GenericRoute.class, leg(plan, 5).getRoute());
		assertEquals(25 * 3600, act(plan, 6).getStartTime());

		List<Person> sel = read(V6.formatted("population_v6.dtd"), "v6.xml", true);
		assertEquals(1, sel.get(0).getPlans().size());
		// The selected plan has seven elements: four activities and three legs.
		assertEquals(7, sel.get(0).getSelectedPlan().getPlanElements().size());

		// v5 files go through the same handler
		assertEquals(2, read(V6.formatted("population_v5.dtd"), "v5.xml", false).get(0).getPlans().size());
	}

	@Test
	void writesPopulationThatReadsBackTheSame() throws Exception {
		List<Person> persons = read(V6.formatted("population_v6.dtd"), "in.xml", false);
		File out = dir.resolve("out.xml.gz").toFile();
		// Try-with-resources closes the writer before the file is read back below.
		try (MatsimPopulationWriter writer = new MatsimPopulationWriter(out)) {
			persons.forEach(writer::writePerson);
		}
		Person orig = persons.get(0);
		Person back = read(out.toPath(), false).get(0);
		// The whole file is joined into one string so that the (?s) pattern can check that a
		// single attributes element, holding every attribute element, comes right before the
		// person's first plan.
		try (BufferedReader r = IOUtils.getBufferedReader(out.getPath(), null)) {
			// the v6 schema wants the person's attribute elements inside one attributes element
			assertTrue(r.lines().collect(Collectors.joining()).matches(
					"(?s).*<person [^>]*>\\s*<attributes>\\s*<attribute .*</attribute>\\s*</attributes>\\s*<plan.*"));
		}
		assertEquals(orig.getId(), back.getId());
		assertEquals(42, back.getAttributes().getAttribute("age"));
		assertEquals("a & b < \"c\"", back.getAttributes().getAttribute("note"));
		assertEquals(2, back.getPlans().size());
		assertSame(back.getPlans().get(1), back.getSelectedPlan());
		for (int p = 0; p < 2; p++) {
			List<PlanElement> expected = orig.getPlans().get(p).getPlanElements();
			List<PlanElement> actual = back.getPlans().get(p).getPlanElements();
			assertEquals(expected.size(), actual.size());
			for (int i = 0; i < expected.size(); i++) {
				// X and y are compared on every activity, which holds only because each activity
				// in the sample has coordinates. Legs are compared by mode and duration; routes
				// are not compared.
				if (expected.get(i) instanceof Activity a) {
					Activity b = (Activity) actual.get(i);
					assertEquals(a.getType(), b.getType());
					assertEquals(a.getCoord().getX(), b.getCoord().getX());
					assertEquals(a.getCoord().getY(), b.getCoord().getY());
					assertEquals(a.getLinkId(), b.getLinkId());
					assertEquals(a.getStartTime(), b.getStartTime());
					assertEquals(a.getEndTime(), b.getEndTime());
				} else {
					assertEquals(((Leg) expected.get(i)).getMode(), ((Leg) actual.get(i)).getMode());
					assertEquals(((Leg) expected.get(i)).getDuration(), ((Leg) actual.get(i)).getDuration());
				}
			}
		}
		// The activity type with &, <, a quote and the tab from &#9; comes back unchanged after
		// writing and reading.
		assertEquals("a&b<\"c\t", act(back.getSelectedPlan(), 0).getType());
	}

}
