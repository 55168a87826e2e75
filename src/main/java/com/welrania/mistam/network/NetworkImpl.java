/*
 * Keeps a network's links and nodes in hash maps keyed by their ids, and holds one attribute store
 * for links and one for nodes. Lookups, additions and removals all go through the element's id.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.util.HashMap;
import java.util.Map;

public class NetworkImpl implements Network {
	/**
	 * Keyed by each element's getId(), so adding a link or node whose id is already present
	 * replaces the earlier one.
	 */
	private final Map<Id, Link> links = new HashMap<>();
	private final Map<Id, Node> nodes = new HashMap<>();

	private final ObjectAttributes linkAttributes = new ObjectAttributes();
	private final ObjectAttributes nodeAttributes = new ObjectAttributes();

	@Override
	public final Link[] getLinks() {
		// Returns an array snapshot whose order follows the hash map, not insertion order.
		return links.values().toArray(new Link[0]);
	}

	@Override
	public final Link getLink(Id id) {
		return links.get(id);
	}

	@Override
	public final void addLink(Link link) {
		links.put(link.getId(), link);
	}

	@Override
	public final void removeLink(Link link) {
		// Removal matches by id only, so any stored link with that id is removed.
		links.remove(link.getId());
	}

	@Override
	public final Node[] getNodes() {
		return nodes.values().toArray(new Node[0]);
	}

	@Override
	public final Node getNode(Id id) {
		return nodes.get(id);
	}

	@Override
	public final void addNode(Node node) {
		nodes.put(node.getId(), node);
	}

	@Override
	public final void removeNode(Node node) {
		nodes.remove(node.getId());
	}

	@Override
	public ObjectAttributes getNodeAttributes() {
		return nodeAttributes;
	}

	@Override
	public ObjectAttributes getLinkAttributes() {
		return linkAttributes;
	}
}
