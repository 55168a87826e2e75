/*
 * Builds a reduced copy of the wrapped network that holds only the links whose mode string
 * includes a requested mode, together with those links' end nodes. Both filter methods first
 * gather the matching links and their end nodes into sets. They then add the nodes and fresh link
 * copies to a new NetworkImpl, copying each element's attributes by its id string. The single-mode
 * variant narrows each copied link to that one mode. The multi-mode variant keeps whatever
 * getLinkFilteredLinkModes returns.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class NetworkModeFilter {
	/**
	 * Source network that both filter methods read from.
	 */
	private final Network network;

	public NetworkModeFilter(Network network) {
		this.network = network;
	}

	public Network filter(String mode) {
		ObjectAttributes srcLinkAttributes = network.getLinkAttributes();
		ObjectAttributes srcNodeAttributes = network.getNodeAttributes();		

		NetworkImpl modeNetwork = new NetworkImpl();
		ObjectAttributes destLinkAttributes = modeNetwork.getLinkAttributes();
		ObjectAttributes destNodeAttributes = modeNetwork.getNodeAttributes();

		// Sets keep a node shared by several matching links from being added twice.
		Set<Node> usedNodes = new HashSet<Node>();
		Set<Link> usedLinks = new HashSet<Link>();
		for (Link link: network.getLinks()) {
			TreeSet<String> modes = new TreeSet<String>(CollectionUtils.stringToSet(link.getModes()));
			if (modes.contains(mode)) {
				usedLinks.add(link);
				usedNodes.add(link.getFromNode());
				usedNodes.add(link.getToNode());
			}
		}

		// Nodes are added before any link that refers to them.
		for (Node node: usedNodes) {
			modeNetwork.addNode(node);
			ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes, node.getId().toString());
		}
		for (Link link: usedLinks) {
			// The copy carries only the requested mode as its mode string; id, end nodes, speed,
			// capacity, length and lanes are taken over unchanged.
			LinkImpl modeLink = new LinkImpl(link.getId(), link.getFromNode(), link.getToNode(), mode, link.getFreespeed(),
					link.getCapacity(), link.getLength(), link.getNumberOfLanes());
			modeNetwork.addLink(modeLink);
			ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, modeLink.getId().toString());
		}

		return modeNetwork;
	}

	/**
	 * Returns multi-mode network for the given mode subset. Keeps links if they have any overlap
	 * with the given mode subset. (Link mode names are kept unchanged.)
	 * @param modes set of mode names to filter
	 * @return multi-mode network
	 */
	public Network filterMultipleModes(Set<String> modes) {
		ObjectAttributes srcLinkAttributes = network.getLinkAttributes();
		ObjectAttributes srcNodeAttributes = network.getNodeAttributes();		

		NetworkImpl modeNetwork = new NetworkImpl();
		ObjectAttributes destLinkAttributes = modeNetwork.getLinkAttributes();
		ObjectAttributes destNodeAttributes = modeNetwork.getNodeAttributes();

		Set<Node> usedNodes = new HashSet<Node>();
		Set<Link> usedLinks = new HashSet<Link>();
		for (Link link: network.getLinks()) {
			TreeSet<String> linkModes = new TreeSet<String>(CollectionUtils.stringToSet(link.getModes()));
			// A link is kept if at least one requested mode appears among its own modes.
			if (containsAnyOf(linkModes, modes)) {
				usedLinks.add(link);
				usedNodes.add(link.getFromNode());
				usedNodes.add(link.getToNode());
			}
		}

		for (Node node: usedNodes) {
			modeNetwork.addNode(node);
			ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes, node.getId().toString());
		}
		for (Link link: usedLinks) {
			LinkImpl modeLink = new LinkImpl(link.getId(), link.getFromNode(), link.getToNode(),
					getLinkFilteredLinkModes(link.getModes()),
					link.getFreespeed(),
					link.getCapacity(), link.getLength(), link.getNumberOfLanes());
			modeNetwork.addLink(modeLink);
			ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, modeLink.getId().toString());
		}

		return modeNetwork;
	}

	/**
	 * Stops at the first filter mode found in the link's modes; an empty filter set matches no
	 * link.
	 */
	private boolean containsAnyOf(Set<String> linkModes, Set<String> filterModes) {
		for (String mode: filterModes) {
			if (linkModes.contains(mode))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the input unchanged, so multi-mode copies keep every original mode of the link.
	 */
	private String getLinkFilteredLinkModes(String modes) {
		return modes;
	}

}
