package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Builds small networks for the tests. Nodes: "id x y", links: "id from to modes capacity length
 * [freespeed]" (freespeed 10, one lane), entries separated by semicolons.
 */
final class TestNetworks {

	private TestNetworks() {}

	static NetworkImpl build(String nodes, String links) {
		NetworkImpl network = new NetworkImpl();
		for (String n : nodes.split(";")) {
			String[] f = n.trim().split(" ");
			network.addNode(new NodeImpl(Id.create(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])));
		}
		for (String l : links.split(";")) {
			String[] f = l.trim().split(" ");
			network.addLink(new LinkImpl(Id.create(f[0]), network.getNode(Id.create(f[1])), network.getNode(Id.create(f[2])),
					f[3], f.length > 6 ? Double.parseDouble(f[6]) : 10, Double.parseDouble(f[4]),
					Double.parseDouble(f[5]), 1));
		}
		return network;
	}

	static Link link(Network network, String id) {
		return network.getLink(Id.create(id));
	}

	static Node node(Network network, String id) {
		return network.getNode(Id.create(id));
	}

	/** The links sorted by id as "id:from-to[modes]". */
	static String links(Network network) {
		TreeMap<String, String> m = new TreeMap<>();
		for (Link l : network.getLinks()) {
			m.put(l.getId().toString(), l.getFromNode().getId() + "-" + l.getToNode().getId() + "[" + l.getModes() + "]");
		}
		return m.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).toList().toString();
	}

	/** The node ids, sorted. */
	static String nodes(Network network) {
		return Arrays.stream(network.getNodes()).map(n -> n.getId().toString()).sorted().toList().toString();
	}

}
