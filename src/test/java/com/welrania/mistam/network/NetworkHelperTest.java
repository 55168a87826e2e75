/*
 * Tests NetworkHelper's lookups and segment building on small networks made by TestNetworks.build.
 * Nodes are written as "id x y"; links are written as "id from to modes capacity length",
 * optionally followed by a freespeed. Each test builds its own network, and then either queries
 * links around nodes and the nearest nodes or links to a point, or checks the segments produced by
 * the three identifyNetworkSegments variants. Segments are flattened by describe into sorted
 * strings so that whole lists can be compared.
 */
package com.welrania.mistam.network;

import static com.welrania.mistam.network.TestNetworks.link;
import static com.welrania.mistam.network.TestNetworks.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.coords.CoordImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class NetworkHelperTest {

	/**
	 * Two-way road 1-2-3-4 (3-4 faster and secondary), two-way spur 4-5, one-way loop 4-6-7-8-4,
	 * and an unconnected node 9.
	 */
	private static NetworkImpl network() {
		// Only 34 and 43 carry the extra freespeed 20, which makes 3-4 the faster part of the
		// road.
		NetworkImpl network = TestNetworks.build(
				"1 0 0; 2 100 0; 3 200 0; 4 300 0; 5 300 100; 6 400 0; 7 500 0; 8 600 0; 9 0 500",
				"12 1 2 car 1 100; 21 2 1 car 1 100; 23 2 3 car 1 100; 32 3 2 car 1 100; 34 3 4 car 1 100 20;"
						+ "43 4 3 car 1 100 20; 45 4 5 car 1 100; 54 5 4 car 1 100; 46 4 6 car 1 100;"
						+ "67 6 7 car 1 100; 78 7 8 car 1 100; 84 8 4 car 1 300");
		for (Link l : network.getLinks()) {
			String id = l.getId().toString();
			// 34 and 43 become secondary; ids made only of the digits 1 to 3 (12, 21, 23, 32)
			// become primary; 45, 54, 46, 67, 78 and 84 become residential.
			network.getLinkAttributes().putAttribute(id, "roadType",
					id.contains("3") && id.contains("4") ? "secondary" : id.matches("[123]+") ? "primary" : "residential");
		}
		return network;
	}

	private static List<String> ids(Collection<? extends Object> items) {
		// Items other than Links are cast to Node, so a collection of any other type would fail
		// here.
		return items.stream().map(o -> o instanceof Link l ? l.getId().toString() : ((Node) o).getId().toString())
				.sorted().toList();
	}

	@Test
	void linksOfNodesAndNearestElements() {
		NetworkImpl network = network();
		NetworkHelper helper = new NetworkHelper(network);
		// Node 4 has three out links and three in links; an isolated node gives an empty list, not
		// null.
		assertEquals(List.of("43", "45", "46"), ids(helper.getOutLinks(node(network, "4"))));
		assertEquals(List.of("34", "54", "84"), ids(helper.getInLinks(node(network, "4"))));
		assertEquals(List.of(), helper.getOutLinks(node(network, "9")));
		// The opposite of 34 is the link with from and to swapped, 43. The loop link 46 has no
		// reverse, so the result is null.
		assertEquals(link(network, "43"), helper.findOppositeLink(link(network, "34")));
		assertNull(helper.findOppositeLink(link(network, "46")));

		// From (290, 80), node 5 at (300, 100) is about 22.4 away and node 4 at (300, 0) about
		// 80.6, so node 5 wins.
		assertEquals(node(network, "5"), helper.getNearestNode(new CoordImpl(290, 80)));
		// Within radius 60 of (150, 0), only nodes 2 and 3 qualify, each 50 away; nodes 1 and 4
		// are 150 away.
		assertEquals(List.of("2", "3"), ids(helper.getNearestNodes(new CoordImpl(150, 0), 60)));
		// a two-way pair shares its line; the side of the point and the traffic side pick one
		assertEquals("23", helper.getNearestLink(150, -5, true).getId().toString());
		// With the flag true, a point below the line at y -5 picks 23, which runs toward +x, and a
		// point above picks 32, which runs toward -x. With the flag false, the same point below
		// picks 32.
		assertEquals("32", helper.getNearestLink(150, 5, true).getId().toString());
		assertEquals("32", helper.getNearestLink(150, -5, false).getId().toString());
		// Links 46, 67 and 84 all lie on y 0. The point at (450, 20) is above that line, so, as
		// for 32, the flag true picks 84, the link running toward -x.
		assertEquals("84", helper.getNearestLink(450, 20, true).getId().toString());

		// out links of node 4: 45 is nearest, 43 has the better road type
		Map<String, Double> weights = Map.of("secondary", 1.0, "residential", 5.0);
		// From (295, 10), link 45 is 5 away, 43 is 10 away and 46 about 11.2 away. With the last
		// argument 1 the nearest link, 45, is returned; with 0 the result is 43, whose secondary
		// type has the smaller weight.
		assertEquals(link(network, "45"), helper.getNearestLinkRegardingRoadType(new CoordImpl(295, 10), 20, weights, 1));
		assertEquals(link(network, "43"), helper.getNearestLinkRegardingRoadType(new CoordImpl(295, 10), 20, weights, 0));
	}

	private static List<String> describe(List<NetworkSegment> segments) {
		// Each segment is formatted as "start>end [sorted link ids] length", and the strings are
		// sorted so that subList positions are fixed.
		return segments.stream().map(s -> s.getStartNode().getId() + ">" + s.getEndNode().getId() + " "
				+ ids(s.getSegmentLinks()) + " " + s.getLength()).sorted().toList();
	}

	@Test
	void segmentsEndAtIntersectionsDeadEndsAndChanges() {
		NetworkImpl network = network();
		network.removeNode(node(network, "9"));
		List<String> loopAndSpur = List.of("4>4 [46, 67, 78, 84] 600.0", "4>5 [45] 100.0", "5>4 [54] 100.0");
		List<String> segments = describe(new NetworkHelper(network).identifyNetworkSegments());
		// Nodes 2 and 3 join only two neighbours, so each direction of 1-4 forms one 300 m
		// segment. The loop 4-6-7-8-4 forms a single segment starting and ending at 4 and
		// measuring 100+100+100+300 = 600.
		assertEquals(List.of("1>4 [12, 23, 34] 300.0", "4>1 [21, 32, 43] 300.0"), segments.subList(0, 2));
		assertEquals(loopAndSpur, segments.subList(2, 5));
		// identifyNetworkSegments also stores a segmentId link attribute, and 12 and 34 are
		// expected to share one because they belong to the same segment.
		assertEquals(network.getLinkAttributes().getAttribute("12", "segmentId"),
				network.getLinkAttributes().getAttribute("34", "segmentId"));

		List<String> splitAt3 = List.of("1>3 [12, 23] 200.0", "3>1 [21, 32] 200.0", "3>4 [34] 100.0",
				"4>3 [43] 100.0");
		// Both variants split at node 3, because 34 and 43 differ from 23 and 32 in freespeed (20
		// against 10) and in road type (secondary against primary).
		for (List<String> found : List.of(describe(new NetworkHelper(network).identifyNetworkSegmentsConsideringSpeed()),
				describe(new NetworkHelper(network).identifyNetworkSegmentsConsideringRoadType()))) {
			assertEquals(splitAt3, found.subList(0, 4));
			assertEquals(loopAndSpur, found.subList(4, 7));
		}
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void ringsWithoutBoundaryNodesGiveOneClosedSegmentPerDirection() {
		// a one-way ring a b c and a two-way ring d e f
		NetworkImpl network = TestNetworks.build("a 0 0; b 100 0; c 50 100; d 0 500; e 100 500; f 50 600",
				"ab a b car 1 100; bc b c car 1 100; ca c a car 1 100; de d e car 1 100; ef e f car 1 100;"
						+ "fd f d car 1 100; ed e d car 1 100; fe f e car 1 100; df d f car 1 100");
		for (Link l : network.getLinks()) {
			network.getLinkAttributes().putAttribute(l.getId().toString(), "roadType", "primary");
		}
		NetworkHelper helper = new NetworkHelper(network);
		for (List<NetworkSegment> found : List.of(helper.identifyNetworkSegments(),
				helper.identifyNetworkSegmentsConsideringSpeed(), helper.identifyNetworkSegmentsConsideringRoadType())) {
			// Every ring direction is expected to form one closed 300 m segment. Any segment whose
			// start and end nodes differ would get the "open " prefix and fail the match.
			assertEquals(List.of("[ab, bc, ca] 300.0", "[de, ef, fd] 300.0", "[df, ed, fe] 300.0"), found.stream()
					.map(s -> (s.getStartNode() == s.getEndNode() ? "" : "open ") + ids(s.getSegmentLinks()) + " " + s.getLength())
					.sorted().toList());
		}
	}

}
