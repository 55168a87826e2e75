/*
 * Tests NetworkSimplifier, which joins runs of links through pass-through nodes, together with the
 * LinkGeometries helpers that work from its SimplificationData. simplify returns the reduced
 * network, and getSimplificationData maps each original link id to the id of the link that
 * replaced it. LinkGeometries uses that map and the original network to list interior node
 * coordinates and the original links of each joined link. The second test checks the conditions
 * under which a node must stay.
 */
package com.welrania.mistam.network;

import static com.welrania.mistam.network.TestNetworks.link;
import static com.welrania.mistam.network.TestNetworks.nodes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welrania.utils.data.Id;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetworkSimplifierTest {

	/** One-way chain 1-2-3-4-5, two-way road 5-6-7, then 7-8 with another capacity. */
	private static NetworkImpl network() {
		// Link lengths are given explicitly (10, 11, 11, 10), so the joined chain's 42 is their
		// sum, not the straight-line distance; node 3 is lifted to y 5 only to give the geometry a
		// bend. Link 78 has capacity 500 against 1000, which keeps node 7.
		NetworkImpl network = TestNetworks.build("1 0 0; 2 10 0; 3 20 5; 4 30 0; 5 40 0; 6 50 0; 7 60 0; 8 70 0",
				"12 1 2 car 1000 10; 23 2 3 car 1000 11; 34 3 4 car 1000 11; 45 4 5 car 1000 10;"
						+ "56 5 6 car 1000 10; 65 6 5 car 1000 10; 67 6 7 car 1000 12; 76 7 6 car 1000 12;"
						+ "78 7 8 car 500 10");
		// Each of 23 and 34 carries a different attribute, and the joined link is expected to hold
		// both.
		network.getLinkAttributes().putAttribute("23", "a", "x");
		network.getLinkAttributes().putAttribute("34", "b", "y");
		return network;
	}

	@Test
	void simplifyJoinsPassThroughNodesAndKeepsTheirGeometry() {
		NetworkImpl network = network();
		NetworkSimplifier simplifier = new NetworkSimplifier(network);
		Network simple = simplifier.simplify();
		// Node 5 stays where the one-way chain meets the two-way road, and node 7 stays where the
		// capacity changes.
		assertEquals("[1, 5, 7, 8]", nodes(simple));
		assertEquals(4, simple.getLinks().length);

		NetworkSimplifier.SimplificationData data = simplifier.getSimplificationData();
		Id chain = data.get(Id.create("12"));
		for (String id : List.of("23", "34", "45")) {
			assertEquals(chain, data.get(Id.create(id)));
		}
		Link joined = simple.getLink(chain);
		assertSame(TestNetworks.node(network, "1"), joined.getFromNode());
		assertSame(TestNetworks.node(network, "5"), joined.getToNode());
		// The joined length is 10 + 11 + 11 + 10 = 42.
		assertEquals(42.0, joined.getLength());
		assertEquals(Map.of("a", "x", "b", "y"), simple.getLinkAttributes().getAttributes(chain.toString()));

		Id forth = data.get(Id.create("56"));
		Id back = data.get(Id.create("76"));
		assertEquals(forth, data.get(Id.create("67")));
		assertEquals(back, data.get(Id.create("65")));
		// Each direction of 5-6-7 joins into one link of 10 + 12 = 22.
		assertEquals("5-7 22.0 7-5 22.0", line(simple.getLink(forth)) + " " + line(simple.getLink(back)));
		// The unjoined link 78 keeps its own id and equals the original link.
		assertEquals(link(network, "78"), simple.getLink(Id.create("78")));

		// Only joined links get an entry: the chain, 5-7 and 7-5, hence 3. The geometry lists
		// interior nodes in travel order, so 7-5 passes (50, 0).
		Map<Id, String> geometries = LinkGeometries.getLinkGeometries(network, data);
		assertEquals("(10.0,0.0),(20.0,5.0),(30.0,0.0)", geometries.get(chain));
		assertEquals("(50.0,0.0)", geometries.get(back));
		assertEquals(3, geometries.size());
		// The XY form flattens the same interior points into x, y pairs.
		assertArrayEquals(new double[] { 10, 0, 20, 5, 30, 0 },
				LinkGeometries.getLinkGeometriesAsXY(network, data).get(chain));
		// getSimplifiedLinks gives the original links of the chain in travel order.
		assertEquals(List.of(link(network, "12"), link(network, "23"), link(network, "34"), link(network, "45")),
				LinkGeometries.getSimplifiedLinks(network, data).get(chain));
	}

	private static String line(Link link) {
		return link.getFromNode().getId() + "-" + link.getToNode().getId() + " " + link.getLength();
	}

	@Test
	void nodesStayWhereLinksDifferOrAShortcutExists() {
		NetworkSimplifier simplifier = new NetworkSimplifier(network());
		simplifier.setDoNotSimplifyAttributes(List.of("a"));
		// 12 and 23 differ in "a" (none against x), so do 23 and 34; 34 and 45 both lack it
		assertEquals("[1, 2, 3, 5, 7, 8]", nodes(simplifier.simplify()));

		// Each link b differs from link c in exactly one respect: its mode (bus), its freespeed
		// (20 against the default), or its capacity (999). In each case node 2 must stay.
		for (String change : List.of("b 1 2 bus 1000 10", "b 1 2 car 1000 10 20", "b 1 2 car 999 10")) {
			NetworkImpl network = TestNetworks.build("1 0 0; 2 10 0; 3 20 0", change + "; c 2 3 car 1000 10");
			assertEquals("[1, 2, 3]", nodes(new NetworkSimplifier(network).simplify()), change);
		}
		// a direct link 1-3 already exists, or joining would give a loop
		assertEquals("[1, 2, 3]", nodes(new NetworkSimplifier(TestNetworks.build("1 0 0; 2 10 0; 3 20 0",
				"b 1 2 car 1 10; c 2 3 car 1 10; d 1 3 car 1 20")).simplify()));
		assertEquals("[1, 2]", nodes(new NetworkSimplifier(TestNetworks.build("1 0 0; 2 10 0",
				"b 1 2 car 1 10; c 2 1 car 1 10")).simplify()));
	}

}
