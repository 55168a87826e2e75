package com.welrania.mistam.network;

import static com.welrania.mistam.network.TestNetworks.links;
import static com.welrania.mistam.network.TestNetworks.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetworkThinnerTest {

	/** "from-to=length/capacity/freespeed" of each link, sorted. */
	private static String describe(Network network) {
		return List.of(network.getLinks()).stream().map(l -> l.getFromNode().getId() + "-" + l.getToNode().getId() + "="
				+ l.getLength() + "/" + l.getCapacity() + "/" + l.getFreespeed()).sorted().toList().toString();
	}

	@Test
	void removeDeadendsStripsShortTwoWayTips() {
		// triangle A B C with the two-way tail A - Y - Z
		NetworkImpl network = TestNetworks.build("A 0 0; B 100 0; C 50 100; Y -50 0; Z -100 0",
				"AB A B car 1 100; BC B C car 1 100; CA C A car 1 100;"
						+ "AY A Y car 1 50; YA Y A car 1 50; YZ Y Z car 1 50; ZY Z Y car 1 50");
		assertEquals("[A, B, C]", nodes(new NetworkThinner(network).removeDeadends(60, true).get()));
		assertEquals("[A, B, C, Y, Z]", nodes(new NetworkThinner(network).removeDeadends(49, true).get()));
		assertEquals(7, network.getLinks().length);
	}

	@Test
	void parallelLowCapacityAndLoopLinks() {
		NetworkImpl network = TestNetworks.build("1 0 0; 2 100 0; 3 200 0",
				"p 1 2 car 1000 100 10; q 1 2 car 800 120 20; r 2 1 car 500 100; l 1 1 car 900 5; s 2 3 car 100 50");
		for (String id : List.of("p", "r", "l", "s")) {
			network.getLinkAttributes().putAttribute(id, "roadType", "residential");
		}
		network.getLinkAttributes().putAttribute("q", "roadType", "primary");
		network.getLinkAttributes().putAttribute("q", "lanes", "2");

		// capacities add up, lengths and speeds are averaged
		Network merged = new NetworkThinner(network).mergeParallelLinks().get();
		assertEquals("[1-1=5.0/900.0/10.0, 1-2=110.0/1800.0/15.0, 2-1=100.0/500.0/10.0, 2-3=50.0/100.0/10.0]",
				describe(merged));
		// the link of the better road type gives its values and attributes
		Network byRoadType = new NetworkThinner(network).mergeParallelLinksConsideringRoadTypes().get();
		assertEquals("[1-1=5.0/900.0/10.0, 1-2=110.0/800.0/20.0, 2-1=100.0/500.0/10.0, 2-3=50.0/100.0/10.0]",
				describe(byRoadType));
		assertEquals(Map.of("roadType", "primary", "lanes", "2"), byRoadType.getLinkAttributes().getAttributes("q"));

		Network thinned = new NetworkThinner(network).removeLowCapacityLinks(800).removeLoopLinks().get();
		assertEquals("[p:1-2[car], q:1-2[car]]", links(thinned));
		assertEquals("[1, 2]", nodes(thinned));
		assertEquals("residential", thinned.getLinkAttributes().getAttribute("p", "roadType"));
	}

	@Test
	void removeShortLinksMergesIntoTheBusierNode() {
		// a carries more capacity than b, so b is merged into a
		NetworkImpl network = TestNetworks.build("X -100 0; a 0 0; b 20 0; Y 120 0",
				"Xa X a car 2000 100; aX a X car 2000 100; ab a b car 500 20; ba b a car 500 30;"
						+ "bY b Y car 1000 100; Yb Y b car 1000 100");
		network.getLinkAttributes().putAttribute("bY", "k", "v");
		Network thinned = new NetworkThinner(network).removeShortLinks(25, true).get();
		assertEquals("[X, Y, a]", nodes(thinned));
		assertEquals("[Xa:X-a[car], aX:a-X[car], m0_0:a-Y[car], m0_1:Y-a[car]]", links(thinned));
		assertEquals("[X-a=100.0/2000.0/10.0, Y-a=130.0/1000.0/10.0, a-X=100.0/2000.0/10.0, a-Y=120.0/1000.0/10.0]",
				describe(thinned));
		assertEquals("v", thinned.getLinkAttributes().getAttribute("m0_0", "k"));

		// a tie puts a new node halfway, with a's attributes; links on each side take half the length
		// of the contracted link in their direction; links longer than the limit stay
		network = TestNetworks.build("X -100 0; a 0 0; b 30 10; Y 130 0",
				"Xa X a car 1000 100; aX a X car 1000 100; ab a b car 500 30; ba b a car 500 40;"
						+ "bY b Y car 1000 100; Yb Y b car 1000 100");
		network.getNodeAttributes().putAttribute("a", "k", "v");
		thinned = new NetworkThinner(network).removeShortLinks(35, true).get();
		assertEquals("[X, Y, m0_0]", nodes(thinned));
		Node c = TestNetworks.node(thinned, "m0_0");
		assertEquals(List.of(15.0, 5.0, "v"), List.of(c.getX(), c.getY(), thinned.getNodeAttributes().getAttribute("m0_0", "k")));
		assertEquals("[X-m0_0=120.0/1000.0/10.0, Y-m0_0=115.0/1000.0/10.0, m0_0-X=115.0/1000.0/10.0,"
				+ " m0_0-Y=120.0/1000.0/10.0]", describe(thinned));
		assertEquals(6, new NetworkThinner(network).removeShortLinks(29, true).get().getLinks().length);
	}

	@Test
	void removeShortLinksWithoutRecursionMakesOnePass() {
		// contracting a-b or b-c leaves a 20 m link a-c, which only a second pass contracts
		NetworkImpl network = TestNetworks.build("X -100 0; a 0 0; b 10 0; c 20 0; Y 120 0",
				"Xa X a car 2000 100; ab a b car 100 10; bc b c car 100 10; cY c Y car 2000 100");
		assertEquals("[X-a=100.0/2000.0/10.0, a-c=20.0/100.0/10.0, c-Y=100.0/2000.0/10.0]",
				describe(new NetworkThinner(network).removeShortLinks(25, false).get()));
		assertEquals("[X, Y, m1_0]", nodes(new NetworkThinner(network).removeShortLinks(25, true).get()));
	}

}
