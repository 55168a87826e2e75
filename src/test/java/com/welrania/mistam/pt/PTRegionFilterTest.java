package com.welrania.mistam.pt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.IdCache;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class PTRegionFilterTest {

	@Test
	void keepsRoutesServingTheRegionWithAllTheirStops() throws Exception {
		TransitSchedule schedule = new MatsimTransitScheduleReader()
				.readFile(Path.of(getClass().getResource("schedule.xml").toURI()).toString());
		// Only sB (100,0), sE on the border (150,10) and the unserved sF lie inside; the box is
		// narrow in x and flat in y, so swapped bounds select nothing.
		TransitSchedule result = PTRegionFilter.filterRegion(schedule, 0, -10, 150, 10);

		Set<String> stops = new TreeSet<>();
		result.getStopFacilities().forEach(f -> stops.add(f.getId().toString()));
		assertEquals(Set.of("sA", "sB", "sD", "sE"), stops);
		assertEquals(2, result.getNumberOfTransitLines());
		TransitLine l1 = result.getTransitLine(IdCache.get("L1"));
		TransitLine l2 = result.getTransitLine(IdCache.get("L2"));
		assertEquals(2, l1.getNumberOfRoutes());
		assertEquals(1, l2.getNumberOfRoutes());
		assertSame(schedule.getTransitLine(IdCache.get("L2")).getRoute(IdCache.get("R4")), l2.getRoute(IdCache.get("R4")));
		assertSame(schedule.getStopFacility(IdCache.get("sD")), result.getStopFacility(IdCache.get("sD")));

		// Lines without a route in the region are left out.
		result = PTRegionFilter.filterRegion(schedule, 4900, 4900, 5050, 5050);
		assertEquals(1, result.getNumberOfTransitLines());
		assertEquals(1, result.getTransitLine(IdCache.get("L2")).getNumberOfRoutes());
		assertEquals(0, PTRegionFilter.filterRegion(schedule, -50, -50, -1, -1).getNumberOfStopFacilities());
	}
}
