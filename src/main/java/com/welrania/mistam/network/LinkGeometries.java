/*
 * Rebuilds the shape of links produced by network simplification. Each public method first groups
 * the original links under the surviving link they were merged into. It then looks those originals
 * up in the given network and orders them head to tail. The result comes back as coordinate text,
 * a flat x/y array or the ordered links themselves.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class LinkGeometries {

	private LinkGeometries() {}

	public static Map<Id, String> getLinkGeometries(Network originalNetwork,
			NetworkSimplifier.SimplificationData simplificationData) {
		Map<Id, List<Id>> containedLinkIds = getContainedLinks(simplificationData);

		Map<Id, String> linkDetails = new HashMap<>();
		for (Entry<Id, List<Id>> entry : containedLinkIds.entrySet()) {
			Id destLinkId = entry.getKey();
			List<Id> linkIds = entry.getValue();
			List<Link> links = getLinks(originalNetwork, linkIds);
			List<Link> sortedLinks = sortLinks(links);
			StringBuilder geometry = new StringBuilder(35 * sortedLinks.size());
			int linkCount = sortedLinks.size();
			// Starting at index 1 emits only the from-nodes of the second and later links, which
			// are the interior vertices. Links A→B, B→C, C→D give "(Bx,By),(Cx,Cy)", and a single
			// link gives an empty string.
			for (int i = 1; i < linkCount; ++i) {
				Link link = sortedLinks.get(i);
				if (geometry.length() > 0) { geometry.append(','); }
				geometry.append('(');
				Node fromNode = link.getFromNode();
				geometry.append(fromNode.getX());
				geometry.append(',');
				geometry.append(fromNode.getY());
				geometry.append(')');
			}
			linkDetails.put(destLinkId, geometry.toString());
		}
		return linkDetails;

	}

	public static Map<Id, double[]> getLinkGeometriesAsXY(Network network,
			NetworkSimplifier.SimplificationData simplificationData) {
		Map<Id, List<Id>> containedLinkIds = getContainedLinks(simplificationData);

		Map<Id, double[]> linkDetails = new HashMap<>();
		for (Entry<Id, List<Id>> entry : containedLinkIds.entrySet()) {
			Id destLinkId = entry.getKey();
			List<Id> linkIds = entry.getValue();
			List<Link> links = getLinks(network, linkIds);
			List<Link> sortedLinks = sortLinks(links);
			// Holds two slots per interior vertex, x then y. For three links the length is 4: i=1
			// fills slots 0 and 1, and i=2 fills slots 2 and 3. A single link gives an empty
			// array.
			double[] xys = new double[sortedLinks.size() * 2 - 2];
			int linkCount = sortedLinks.size();
			for (int i = 1; i < linkCount; ++i) {
				Link link = sortedLinks.get(i);
				Node fromNode = link.getFromNode();
				xys[i * 2 - 2] = fromNode.getX();
				xys[i * 2 - 1] = fromNode.getY();
			}
			linkDetails.put(destLinkId, xys);
		}
		return linkDetails;
	}

	public static Map<Id, List<Link>> getSimplifiedLinks(Network network,
			NetworkSimplifier.SimplificationData simplificationData) {
		Map<Id, List<Id>> containedLinkIds = getContainedLinks(simplificationData);

		Map<Id, List<Link>> linkDetails = new HashMap<>();
		for (Entry<Id, List<Id>> entry : containedLinkIds.entrySet()) {
			Id destLinkId = entry.getKey();
			List<Id> linkIds = entry.getValue();
			List<Link> links = getLinks(network, linkIds);
			List<Link> sortedLinks = sortLinks(links);
			linkDetails.put(destLinkId, sortedLinks);
		}
		return linkDetails;
	}

	private static Map<Id, List<Id>> getContainedLinks(NetworkSimplifier.SimplificationData simplificationData) {
		// Ids that are the target of some merge are intermediate links. Skipping them as sources
		// leaves only original links in the groups.
		Set<Id> mergedLinkIds = new HashSet<>(simplificationData.data.values());

		Map<Id, List<Id>> containedLinkIds = new HashMap<>();
		for (Entry<Id, Id> entry : simplificationData.data.entrySet()) {
			Id srcLinkId = entry.getKey();
			if (mergedLinkIds.contains(srcLinkId)) { continue; }
			Id targetLinkId = entry.getValue();
			// follow the merge chain to the link that remains in the simplified network
			while (true) {
				// The chain ends when get returns null for the current id. Example: with a→x, x→y
				// and c→y, both a and c are grouped under y, while x is skipped as a source.
				Id nextLinkId = simplificationData.get(targetLinkId);
				if (nextLinkId == null) { break; }
				targetLinkId = nextLinkId;
			}
			containedLinkIds.computeIfAbsent(targetLinkId, key -> new ArrayList<>()).add(srcLinkId);
		}
		return containedLinkIds;
	}

	private static List<Link> getLinks(Network network, List<Id> linkIds) {
		List<Link> links = new ArrayList<>(linkIds.size());
		for (Id linkId : linkIds) {
			links.add(network.getLink(linkId));
		}
		return links;
	}

	/**
	 * The list must not be empty. The first link seeds the chain. The chain grows forward with
	 * links whose from-node equals its current end node, then backward, by prepending, with links
	 * whose to-node equals its current start node. Links not connected to the chain are left out
	 * of the result. Each removal inside a for-each is followed at once by break, so iteration
	 * never continues over the changed list.
	 */
	private static List<Link> sortLinks(List<Link> links) {
		List<Link> availableLinks = new ArrayList<>(links);
		List<Link> sortedList = new ArrayList<>(links.size());

		Link firstLink = availableLinks.remove(0);
		sortedList.add(firstLink);
		Node currentNode = firstLink.getToNode();

		boolean foundMatch = true;
		while (foundMatch) {
			foundMatch = false;
			for (Link candidate : availableLinks) {
				if (candidate.getFromNode().equals(currentNode)) {
					sortedList.add(candidate);
					currentNode = candidate.getToNode();
					availableLinks.remove(candidate);
					foundMatch = true;
					break;
				}
			}
		}

		currentNode = firstLink.getFromNode();
		foundMatch = true;
		while (foundMatch) {
			foundMatch = false;
			for (Link candidate : availableLinks) {
				if (candidate.getToNode().equals(currentNode)) {
					sortedList.add(0, candidate);
					currentNode = candidate.getFromNode();
					availableLinks.remove(candidate);
					foundMatch = true;
					break;
				}
			}
		}

		return sortedList;
	}

}
