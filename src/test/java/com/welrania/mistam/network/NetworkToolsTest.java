/*
 * Tests the network tools NetworkCleaner, MultimodalNetworkCleaner, NetworkModeFilter,
 * MergeNetwork, NetworkVerifier and ReprojectNetwork, mostly on one shared six-node network with
 * mixed modes. Results are compared through the sorted id strings that TestNetworks.nodes and
 * links produce, and assertAttributesKept checks that node and link attributes survive each
 * transformation. Verifier output is captured by attaching a temporary Log4j appender to its
 * logger.
 */
package com.welrania.mistam.network;

import static com.welrania.mistam.network.TestNetworks.link;
import static com.welrania.mistam.network.TestNetworks.links;
import static com.welrania.mistam.network.TestNetworks.node;
import static com.welrania.mistam.network.TestNetworks.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class NetworkToolsTest {

	/** 1, 2, 3 form a car cycle; 4 is reached from 3 only; 5 and 6 form a pt island. */
	private static NetworkImpl network() {
		// Links 12 and 21 carry car and bus, 23 and 32 car only, and 34 runs one way into node 4.
		// Link 46 carries busway, and 56 and 65 carry pt.
		NetworkImpl network = TestNetworks.build("1 0 0; 2 100 0; 3 200 0; 4 300 0; 5 0 100; 6 100 100",
				"12 1 2 car,bus 1000 100; 21 2 1 car,bus 1000 100; 23 2 3 car 1000 100; 32 3 2 car 1000 100;"
						+ "34 3 4 car,bus 1000 100; 56 5 6 pt 1000 100; 65 6 5 pt 1000 100; 46 4 6 busway 1000 100");
		network.getNodeAttributes().putAttribute("1", "k", "n1");
		network.getLinkAttributes().putAttribute("12", "k", "l12");
		return network;
	}

	private static void assertAttributesKept(Network network) {
		assertEquals("n1", network.getNodeAttributes().getAttribute("1", "k"));
		assertEquals("l12", network.getLinkAttributes().getAttribute("12", "k"));
	}

	@Test
	void networkCleanerKeepsBiggestStronglyConnectedPart() {
		// Nodes 1, 2 and 3 can reach each other both ways. Node 4 can be entered from 3 but never
		// left back, and 5-6 cannot be reached, so all three are dropped.
		Network clean = new NetworkCleaner(network()).clean();
		assertEquals("[1, 2, 3]", nodes(clean));
		assertEquals("[12:1-2[car,bus], 21:2-1[car,bus], 23:2-3[car], 32:3-2[car]]", links(clean));
		assertAttributesKept(clean);
	}

	@Test
	void multimodalCleanerStripsCleaningModesOutsideTheCluster() {
		NetworkImpl network = network();
		// Only car is cleaned: 34 loses car because node 4 has no car way back but keeps bus, and
		// links of other modes stay as they were.
		Network clean = new MultimodalNetworkCleaner(network).clean(Set.of("car"));
		assertEquals("[12:1-2[car,bus], 21:2-1[car,bus], 23:2-3[car], 32:3-2[car], 34:3-4[bus], 46:4-6[busway],"
				+ " 56:5-6[pt], 65:6-5[pt]]", links(clean));
		assertAttributesKept(clean);

		// bus is connected through car links; a link left without modes goes with its unused nodes
		clean = new MultimodalNetworkCleaner(network).clean(Set.of("bus", "pt", "busway"), Set.of("car"));
		// With car as the connecting mode, 34 keeps only car. Links 46, 56 and 65 carried only
		// cleaned modes, so they are removed together with nodes 5 and 6.
		assertEquals("[12:1-2[car,bus], 21:2-1[car,bus], 23:2-3[car], 32:3-2[car], 34:3-4[car]]", links(clean));
		assertEquals("[1, 2, 3, 4]", nodes(clean));
	}

	@Test
	void modeFilterKeepsLinksWithTheWholeModeName() {
		// Each kept link holds only the bus mode, and busway on 46 does not match "bus".
		Network bus = new NetworkModeFilter(network()).filter("bus");
		assertEquals("[12:1-2[bus], 21:2-1[bus], 34:3-4[bus]]", links(bus));
		assertEquals("[1, 2, 3, 4]", nodes(bus));
		assertAttributesKept(bus);

		// Node 4 stays because it is the from node of 46.
		Network multi = new NetworkModeFilter(network()).filterMultipleModes(Set.of("pt", "busway"));
		assertEquals("[46:4-6[busway], 56:5-6[pt], 65:6-5[pt]]", links(multi));
		assertEquals("[4, 5, 6]", nodes(multi));
	}

	@Test
	void mergeNetworksPrefixesIdsAndLinksTheMergedNodes() {
		// Both networks use the ids 1, 2 and a; node 1 of the car network has z 4.
		NetworkImpl car = TestNetworks.build("1 0 0; 2 100 0", "a 1 2 car 1800 100 13.5");
		node(car, "1").setZ(4);
		NetworkImpl pt = TestNetworks.build("1 5 5; 2 90 5", "a 1 2 pt 9999 85");
		// Only ids from the third argument get the "pt_" prefix; the car ids stay as they are.
		Network merged = MergeNetwork.mergeNetworks(car, null, pt, "pt_");
		assertEquals("[1, 2, pt_1, pt_2]", nodes(merged));
		assertEquals("[a:1-2[car], pt_a:pt_1-pt_2[pt]]", links(merged));
		Link ptA = link(merged, "pt_a");
		assertSame(node(merged, "pt_1"), ptA.getFromNode());
		// The pt link keeps its x (5), capacity (9999) and length (85), and the car link keeps its
		// freespeed of 13.5.
		assertEquals(List.of(5.0, 9999.0, 85.0, 13.5), List.of(ptA.getFromNode().getX(), ptA.getCapacity(),
				ptA.getLength(), link(merged, "a").getFreespeed()));
		// Node 1 had z 4 in the car network, but the merged node 1 has no z.
		assertFalse(node(merged, "1").hasZ());
	}

	@Test
	void verifierReportsMissingNodesSourcesSinksAndModelessLinks() {
		NetworkImpl network = TestNetworks.build("x 0 0; y 1 0; z 2 0; iso 5 5", "xy x y car 1 1; xz x z car 1 1");
		// Removing node y leaves link xy pointing at a node that no longer exists, which the
		// verifier reports as an ERROR.
		network.removeNode(node(network, "y"));
		// Link zx is given empty modes, and node iso has no links at all.
		network.addLink(new LinkImpl(Id.create("zx"), node(network, "z"), node(network, "x"), "", 1, 1, 1, 1));
		assertEquals(List.of("ERROR ToNode missing. Link: xy  ToNode: y", "WARN Link has no modes. Link: zx",
				"WARN Unused node: iso"), verify(network));
		network.removeLink(link(network, "zx"));
		network.removeLink(link(network, "xy"));
		network.removeNode(node(network, "iso"));
		// Only xz is left, so x has only an out link (source) and z only an in link (sink).
		assertEquals(List.of("ERROR Node is sink: z", "ERROR Node is source: x"), verify(network));
		// A two-way pair produces no lines after the first one.
		assertEquals(List.of(), verify(TestNetworks.build("1 0 0; 2 1 0", "12 1 2 car 1 1; 21 2 1 car 1 1")));
	}

	/** The verifier's log lines after its first, sorted. */
	private static List<String> verify(Network network) {
		List<String> lines = new ArrayList<>();
		// Records each event as "LEVEL message", so the assertions can compare plain strings.
		AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// The cast to the core Logger works only when log4j-core is the active implementation;
		// addAppender needs it.
		Logger logger = (Logger) LogManager.getLogger(NetworkVerifier.class);
		logger.addAppender(appender);
		try {
			new NetworkVerifier().verify(network);
		} finally {
			// The appender is removed in finally so that later verifier runs do not keep writing
			// into this list.
			logger.removeAppender(appender);
		}
		// The first line must be the start message; it is dropped and the rest are sorted so that
		// their order does not matter.
		assertEquals("INFO Verifying Network...", lines.remove(0));
		lines.sort(null);
		return lines;
	}

	@Test
	void reprojectUsesTheGivenTransformation() {
		NetworkImpl network = network();
		// The transformation writes its result into out rather than returning it.
		Network moved = ReprojectNetwork.reproject((x, y, out) -> {
			out.x = 2600000 + x * 1.23456789;
			out.y = 47.1 - y;
		}, network);
		assertEquals(links(network), links(moved));
		// large values are cut to centimetres, small ones (degrees) are kept
		Node n2 = node(moved, "2");
		// For node 2, x = 2600000 + 100 × 1.23456789 = 2600123.456789, which is cut (not rounded)
		// to 2600123.45; y = 47.1 - 0 stays 47.1.
		assertEquals(List.of(2600123.45, 47.1), List.of(n2.getX(), n2.getY()));
		// Links point at the reprojected node objects.
		assertSame(n2, link(moved, "23").getFromNode());
		assertAttributesKept(moved);
		// an easting with a zone prefix is cut to centimetres too
		moved = ReprojectNetwork.reproject((x, y, out) -> {
			out.x = 32500000.129 + x;
			out.y = y;
		}, network);
		// 32500000.129 + 100 = 32500100.129, which is cut to 32500100.12.
		assertEquals(32500100.12, node(moved, "2").getX());
	}

}
