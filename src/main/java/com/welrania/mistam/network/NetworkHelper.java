package com.welrania.mistam.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.quadtree.VisualQuadTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A NetworkHelper aids analyzing a network.
 *
 */
public class NetworkHelper {
	private final static Logger log = LogManager.getLogger(NetworkHelper.class);
	private final Network network;
	/**
	 * Adjacency indexes built lazily by analyzeNetwork; null means not built yet. Once built, this
	 * class never rebuilds them, so links added to or removed from the network afterwards are not
	 * seen.
	 */
	private Map<Node, List<Link>> outLinks = null;
	private Map<Node, List<Link>> inLinks = null;

	/**
	 * Spatial indexes built on first use and then kept. There is one link tree per traffic side
	 * because the side bias in calcDistance differs.
	 */
	private VisualQuadTree<Node> nodesQT = null;
	private VisualAreaQuadTree<Link> linksRightHandTrafficQT = null;
	private VisualAreaQuadTree<Link> linksLeftHandTrafficQT = null;


	public NetworkHelper(Network network) {
		this.network = network;
	}

	/**
	 * Passing true builds the adjacency indexes now instead of on the first query.
	 */
	public NetworkHelper(Network network, boolean analyseNetwork) {
		this.network = network;
		if (analyseNetwork) {
			analyzeNetwork();
		}
	}

	/**
	 * Nodes without outgoing (or incoming) links get no map entry, so lookups fall back to an
	 * empty list. A link whose from and to node are the same appears in both lists of that node.
	 */
	private void analyzeNetwork() {
		outLinks = new HashMap<>();
		inLinks = new HashMap<>();

		for (Link l : network.getLinks()) {
			outLinks.computeIfAbsent(l.getFromNode(), k -> new ArrayList<>(2)).add(l);
			inLinks.computeIfAbsent(l.getToNode(), k -> new ArrayList<>(2)).add(l);
		}
	}

	/**
	 * Returns all outgoing links for a given node.
	 */
	public List<Link> getOutLinks(Node node) {
		if (this.outLinks == null) {
			analyzeNetwork();
		}

		// For unindexed nodes this is the immutable shared empty list. Otherwise it is the indexed
		// list itself, so changes made by callers alter the index.
		return this.outLinks.getOrDefault(node, Collections.emptyList());
	}

	/**
	 * Returns all incoming links for a given node.
	 */
	public List<Link> getInLinks(Node node) {
		if (this.inLinks== null) {
			analyzeNetwork();
		}
		return this.inLinks.getOrDefault(node, Collections.emptyList());
	}

	public VisualQuadTree<Node> buildNodeQuadTree() {

		// find boundaries
		BoundingBoxCalculator bbc = new BoundingBoxCalculator();
		Node[] nodes = this.network.getNodes();
		for (Node node : nodes) {
			bbc.addPoint(node.getX(), node.getY());
		}

		// Bounds come from the nodes themselves, so every node put below lies inside the tree.
		VisualQuadTree<Node> qt = new VisualQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new VisualQuadTree.ObjectAdaptor<Node>(){

			@Override
			public double getX(Node node) {
				return node.getX();
			}

			@Override
			public double getY(Node node) {
				return node.getY();
			}

		});

		// put nodes into QuadTree
		for (Node node : nodes) {
			qt.put(node);
		}

		return qt;
	}

	public VisualAreaQuadTree<Link> buildLinkQuadTree(boolean rightHandTraffic) {
		BoundingBoxCalculator bbc = new BoundingBoxCalculator();

		Node[] nodes = this.network.getNodes();
		for (Node node : nodes) {
			bbc.addPoint(node.getX(), node.getY());
		}

		VisualAreaQuadTree<Link> qt = new VisualAreaQuadTree<>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new VisualAreaQuadTree.ObjectAdaptor<Link>() {

			@Override
			public VisualAreaQuadTree.Rect getBounds(Link link) {
				double fromX = link.getFromNode().getX();
				double fromY = link.getFromNode().getY();
				double toX = link.getToNode().getX();
				double toY = link.getToNode().getY();

				// Axis-aligned box of the straight segment; e.g. from (4,1) to (2,3) gives
				// (2,1)-(4,3).
				return new VisualAreaQuadTree.Rect(Math.min(fromX, toX), Math.min(fromY, toY), Math.max(fromX, toX), Math.max(fromY, toY));
			}

			@Override
			public double calcDistance(double x, double y, Link link) {
				double fromX = link.getFromNode().getX();
				double fromY = link.getFromNode().getY();
				double toX = link.getToNode().getX();
				double toY = link.getToNode().getY();

				// Sign of the 2D cross product of the link direction and the vector to the point.
				// Negative means right of the direction of travel, with x to the right and y up.
				// Example: link (0,0)->(1,0), point (0.5,-1): 1*(-1) - 0*0.5 = -1, so the point is
				// on the right side.
				boolean isOnRightSide = (toX - fromX) * (y - fromY) - (toY - fromY) * (x - fromX) < 0;

				double factor = 1.0;
				// A two-way pair shares one geometry, so plain distances tie; the 0.01 % bias
				// makes the link on the driving side win. At distance 10 the same-side link scores
				// 9.999 and its opposite 10.001.
				if ((rightHandTraffic && isOnRightSide) || (!rightHandTraffic && !isOnRightSide)) {
					// the point and the links are on the same side. make the distance smaller than for the opposite link
					factor -= 0.0001;
				} else {
					factor += 0.0001;
				}

				double distance = CoordUtils.calcDistanceToLineSegment(x, y, fromX, fromY, toX, toY);
				return factor * distance;
			}

		}, 50);

		for (Link link : this.network.getLinks()) {
			qt.put(link);
		}

		return qt;
	}

	public Link findOppositeLink(Link link) {
		if (this.outLinks == null) {
			analyzeNetwork();
		}

		Node fromNode = link.getFromNode();
		Node toNode = link.getToNode();

		List<Link> outLinks = this.outLinks.getOrDefault(toNode, Collections.emptyList());
		for (Link l : outLinks) {
			if (l.getToNode().equals(fromNode)) {
				return l;
			}
		}

		return null;
	}

	/**
	 * Each traffic side gets its own tree, built on the first request for that side and reused
	 * afterwards.
	 */
	public Link getNearestLink(double x, double y, boolean rightHandTraffic) {
		VisualAreaQuadTree<Link> qt;
		if (rightHandTraffic) {
			if (this.linksRightHandTrafficQT == null) {
				this.linksRightHandTrafficQT = buildLinkQuadTree(rightHandTraffic);
			}
			qt = this.linksRightHandTrafficQT;
		} else {
			if (this.linksLeftHandTrafficQT == null) {
				this.linksLeftHandTrafficQT = buildLinkQuadTree(rightHandTraffic);
			}
			qt = this.linksLeftHandTrafficQT;
		}

		return qt.getNearest(x, y);
	}

	/**
	 * Among the outgoing links of all nodes within the nearest-node distance plus distanceBuffer,
	 * picks the one with the lowest weight. Links reachable only from nodes outside that radius
	 * are never considered. Returns null when no node or no candidate link exists.
	 */
	public Link getNearestLinkRegardingRoadType(Coord coord, double distanceBuffer, Map<String, Double> roadTypeWeights, double distanceWeight) {
		Link nearestLink = null;
		Node nearestNode = getNearestNode(coord);
		if (nearestNode == null) {
			log.warn("[nearestNode not found.  Will probably crash eventually. Maybe run NetworkCleaner?  Also may mean that network for mode is not defined.]" +	network);
			return null;
		}

		double distanceToNearestNode = CoordUtils.calcDistance(coord, new CoordImpl(nearestNode.getX(), nearestNode.getY()));
		List<Node> nearestNodes = getNearestNodes(coord, distanceToNearestNode + distanceBuffer);

		double minLinkWeight = Double.POSITIVE_INFINITY;
		for (Node node : nearestNodes) {
			for (Link link : getOutLinks(node)) {
				String roadType = (String) network.getLinkAttributes().getAttribute(link.getId().toString(), "roadType");

				double roadTypeWeight;
				if (roadTypeWeights.containsKey(roadType)) {
					roadTypeWeight = roadTypeWeights.get(roadType);
				} else {
					// Road types missing from the map weigh 10.0. This includes links without a
					// roadType attribute, unless the map holds a null key.
					roadTypeWeight = 10.0;
				}

				double dist = CoordUtils.calcDistanceToLineSegment(coord.getX(), coord.getY(), link.getFromNode().getX(), link.getFromNode().getY(), link.getToNode().getX(), link.getToNode().getY());
				// Example: nearest node 20 away, link 25 away, distanceWeight 2, road type weight
				// 3 gives (25 - 20) * 2 + 3 = 13.
				double linkWeight = (dist - distanceToNearestNode) * distanceWeight + roadTypeWeight;
				if (linkWeight < minLinkWeight) {
					minLinkWeight = linkWeight;
					nearestLink = link;
				}
			}
		}

		if (nearestLink == null) {
			log.warn(network + "[nearestLink not found.  Will probably crash eventually ...  Maybe run NetworkCleaner?]");
		}
		return nearestLink;

	}

	public Node getNearestNode(Coord coord) {
		if (this.nodesQT == null) {
			this.nodesQT = buildNodeQuadTree();
		}

		return this.nodesQT.getNearest(coord.getX(), coord.getY());
	}

	public List<Node> getNearestNodes(Coord coord, double distance) {
		if (this.nodesQT == null) {
			this.nodesQT = buildNodeQuadTree();
		}

		// The cast requires the quad tree to return an ArrayList; any other List type throws
		// ClassCastException.
		return (ArrayList<Node>) this.nodesQT.getNearest(coord.getX(), coord.getY(), distance);
	}

	/**
	 * Splits the network into segments by nodes.   Nodes will either be dead ends or intersections.
	 */
	public List<NetworkSegment> identifyNetworkSegments() {
		// might be also necessary to consider a change of the road type or something else, because a traffic light on a link is for example also a bottleneck

		List<NetworkSegment> segments = new ArrayList<>();
		// Links already swept into an earlier segment are skipped by the outer loop, so no chain
		// is collected twice.
		Set<Link> processedLinks = new HashSet<>();
		// Counts from 0 on every call, so the "segmentId" attributes written below overwrite those
		// of any earlier segmentation of the same network.
		long segmentId = 0;

		// start with the links, since also links can be segments
		for (Link link : this.network.getLinks()) {
			if (!processedLinks.contains(link)) {

				// 1. search for a starting node and build the first part of the segment of links

				Node startNode = link.getFromNode();
				List<Link> segmentLinks = new ArrayList<>();

				// must be checked in the other direction as well!
				Link link1 = link;
				boolean searchingBackward = true;
				// Walks upstream to the segment start. A node that is neither an intersection nor
				// a dead end has either one in and one out link, or two in and two out links
				// paired as two-way roads, so the branches below always find an in link. On a ring
				// with no such boundary the walk stops at link's to node, one step before it would
				// come back to link.
				while(searchingBackward){
					// search backwards
					List<Link> inlinks = this.getInLinks(startNode);
					// No opposite means the one-way pass-through case with a single in link. In
					// the two-way case the link continuing upstream is the in link that is not
					// link1's opposite.
					Link oppositeLink = this.findOppositeLink(link1);
					if (this.isIntersection(startNode) || this.isDeadEnd(startNode) || startNode.equals(link.getToNode())){
						// start node found, stop search
						searchingBackward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link
						Link link2 = inlinks.get(0);
						startNode = link2.getFromNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : inlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								startNode = link2.getFromNode();
								link1 = link2;
							}
						}
					}
				}

				// link1 should now be the outgoing link from the starting node
				// however, if the start node is also an intersection, for consistency reasons only the link itself gets counted as segment
				segmentLinks.add(link1);
				processedLinks.add(link1);

				// 2. search for a ending node, adding further links to the segment

				Node endNode = link1.getToNode();
				boolean searchingForward = true;
				while (searchingForward){
					List<Link> outlinks = this.getOutLinks(endNode);
					Link oppositeLink = this.findOppositeLink(link1);
					// Uses the same boundary test as the backward walk, so the links from link1
					// onward span the whole chain between two boundary nodes, or once round a ring
					// back to its start node. Opposite links are skipped, so the reverse direction
					// of a two-way chain becomes a segment of its own.
					if (this.isIntersection(endNode) || this.isDeadEnd(endNode) || endNode.equals(startNode)){
						// end node found, stop search
						searchingForward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link. TODO: CHECK HERE
						Link link2 = outlinks.get(0);
						segmentLinks.add(link2);
						processedLinks.add(link2);

						endNode = link2.getToNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : outlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								segmentLinks.add(link2);
								processedLinks.add(link2);

								endNode = link2.getToNode();
								link1 = link2;
							}
						}
					}
				}

				NetworkSegment segment = new NetworkSegment(Id.create(segmentId), segmentLinks, startNode, endNode);

				// add the unique segment ID to the segment links as attributes
				for (Link link2: segmentLinks) {
					// Stored as a boxed long; the same number was passed to Id.create above.
					this.network.getLinkAttributes().putAttribute(link2.getId().toString(), "segmentId", segmentId);
				}

				segments.add(segment);
				segmentId++;
			}
		}

		return segments;
	}

	/**
	 * Splits the network into segments by nodes.  Nodes will be dead ends, intersections, or nodes with a speed change.
	 */
	public List<NetworkSegment> identifyNetworkSegmentsConsideringSpeed() {
		List<NetworkSegment> segments = new ArrayList<>();
		Set<Link> processedLinks = new HashSet<>();
		long segmentId = 0;

		// start with the links, since also links can be segments
		for (Link link : this.network.getLinks()) {
			if (!processedLinks.contains(link)) {

				// 1. search for a starting node and build the first part of the segment of links

				Node startNode = link.getFromNode();
				List<Link> segmentLinks = new ArrayList<>();

				// must be checked in the other direction as well!
				Link link1 = link;
				boolean searchingBackward = true;
				while(searchingBackward){
					// search backwards
					List<Link> inlinks = this.getInLinks(startNode);
					Link oppositeLink = this.findOppositeLink(link1);
					// Speed changes count as boundaries too. hasSpeedChange is only reached for
					// nodes that passed the dead-end test, so it always has an in link to compare
					// against.
					if (this.isIntersection(startNode) || this.isDeadEnd(startNode) || startNode.equals(link.getToNode()) || this.hasSpeedChange(startNode)){
						// start node found, stop search
						searchingBackward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link
						Link link2 = inlinks.get(0);
						startNode = link2.getFromNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : inlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								startNode = link2.getFromNode();
								link1 = link2;
							}
						}
					}
				}

				// link1 should now be the outgoing link from the starting node
				// however, if the start node is also an intersection, for consistency reasons only the link itself gets counted as segment
				segmentLinks.add(link1);
				processedLinks.add(link1);

				// 2. search for a ending node, adding further links to the segment

				Node endNode = link1.getToNode();
				boolean searchingForward = true;
				while (searchingForward){
					List<Link> outlinks = this.getOutLinks(endNode);
					Link oppositeLink = this.findOppositeLink(link1);
					if (this.isIntersection(endNode) || this.isDeadEnd(endNode) || endNode.equals(startNode) || this.hasSpeedChange(endNode)){
						// end node found, stop search
						searchingForward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link. TODO: CHECK HERE
						Link link2 = outlinks.get(0);
						segmentLinks.add(link2);
						processedLinks.add(link2);

						endNode = link2.getToNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : outlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								segmentLinks.add(link2);
								processedLinks.add(link2);

								endNode = link2.getToNode();
								link1 = link2;
							}
						}
					}
				}

				NetworkSegment segment = new NetworkSegment(Id.create(segmentId), segmentLinks, startNode, endNode);

				// add the unique segment ID to the segment links as attributes
				for (Link link2: segmentLinks) {
					this.network.getLinkAttributes().putAttribute(link2.getId().toString(), "segmentId", segmentId);
				}

				segments.add(segment);
				segmentId++;
			}
		}

		return segments;
	}

	/**
	 * Splits the network into segments by nodes.  Nodes will be dead ends, intersections, or nodes with a change in road type.
	 */
	public List<NetworkSegment> identifyNetworkSegmentsConsideringRoadType() {
		ObjectAttributes linkAttributes = this.network.getLinkAttributes();
		List<NetworkSegment> segments = new ArrayList<>();
		Set<Link> processedLinks = new HashSet<>();
		long segmentId = 0;

		// start with the links, since also links can be segments
		for (Link link : this.network.getLinks()) {
			if (!processedLinks.contains(link)) {

				// search for a starting node and build the first part of the segment of links
				Node startNode = link.getFromNode();
				List<Link> segmentLinks = new ArrayList<>();

				// must be checked in the other direction as well!
				Link link1 = link;
				boolean searchingBackward = true;
				while(searchingBackward){
					// search backwards
					List<Link> inlinks = this.getInLinks(startNode);
					Link oppositeLink = this.findOppositeLink(link1);
					// hasRoadTypeChange is checked last because it logs an error and returns true
					// for dead ends and intersections; short-circuiting keeps that path silent
					// here.
					if (this.isIntersection(startNode) || this.isDeadEnd(startNode) || startNode.equals(link.getToNode()) || this.hasRoadTypeChange(startNode, linkAttributes)){
						// start node found, stop search
						searchingBackward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link
						Link link2 = inlinks.get(0);
						startNode = link2.getFromNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : inlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								startNode = link2.getFromNode();
								link1 = link2;
							}
						}
					}
				}

				// link1 should now be the outgoing link from the starting node
				// however, if the start node is also an intersection, for consistency reasons only the link itself gets counted as segment
				segmentLinks.add(link1);
				processedLinks.add(link1);

				// search for a ending node, adding further links to the segment
				Node endNode = link1.getToNode();
				boolean searchingForward = true;
				while (searchingForward){
					List<Link> outlinks = this.getOutLinks(endNode);
					Link oppositeLink = this.findOppositeLink(link1);
					if (this.isIntersection(endNode) || this.isDeadEnd(endNode) || endNode.equals(startNode) || this.hasRoadTypeChange(endNode, linkAttributes)){
						// end node found, stop search
						searchingForward = false;
					} else if (oppositeLink == null) { // there is no opposite link, only one incoming link. TODO: CHECK HERE
						Link link2 = outlinks.get(0);
						segmentLinks.add(link2);
						processedLinks.add(link2);

						endNode = link2.getToNode();
						link1 = link2;
					} else { // the node has a usual degree of 2, since one is the opposite link
						for (Link link2 : outlinks) {
							if (!link2.getId().equals(oppositeLink.getId())){
								segmentLinks.add(link2);
								processedLinks.add(link2);

								endNode = link2.getToNode();
								link1 = link2;
							}
						}
					}
				}

				NetworkSegment segment = new NetworkSegment(Id.create(segmentId), segmentLinks, startNode, endNode);

				// add the unique segment ID to the segment links as attributes
				for (Link link2: segmentLinks) {
					this.network.getLinkAttributes().putAttribute(link2.getId().toString(), "segmentId", segmentId);
				}

				segments.add(segment);
				segmentId++;
			}
		}

		return segments;
	}





	/* CHECK NODE PROPERTIES */


	public boolean hasSpeedChange(Node node){
		if (this.outLinks == null || this.inLinks == null) {
			analyzeNetwork();
		}
		List<Link> inLinks = this.getInLinks(node);
		List<Link> outLinks = this.getOutLinks(node);
		// The reference speed is the first in link's; any in or out link differing under exact
		// double comparison counts as a change. Needs at least one in link, otherwise get(0)
		// throws.
		double freeSpeed = inLinks.get(0).getFreespeed();

		for(Link link : inLinks){
			if(link.getFreespeed() != freeSpeed){
				return true;
			}
		}
		for(Link link : outLinks){
			if(link.getFreespeed() != freeSpeed){
				return true;
			}
		}
		return false;
	}


	/**
	 * Checks whether node is intersection, i.e. it has more than two in- or outgoing links,
	 * or its links do not form a simple one-way or two-way passage.
	 *
	 * @param node Node to check.
	 * @return Whether node is intersection.
	 */
	private boolean isIntersection(Node node){
		if (this.outLinks == null || this.inLinks == null) {
			analyzeNetwork();
		}
		List<Link> inLinks = this.getInLinks(node);
		List<Link> outLinks = this.getOutLinks(node);

		// Pass-through shapes are (1 in, 1 out), and (2 in, 2 out) with both out links paired to
		// an in link, e.g. A->N, N->A, B->N, N->B. Two links on one side against fewer on the
		// other is a merge or split and counts as an intersection; more than two on either side
		// always does.
		if(inLinks.size() <= 2 && outLinks.size() <= 2){
			if (inLinks.size() == 2 && outLinks.size() == 2){
				boolean outLink1HasOpposite = false;
				boolean outLink2HasOpposite = false;
				Link outLink1 = outLinks.get(0);
				Link outLink2 = outLinks.get(1);
				for (Link inLink : inLinks) {
					if (inLink.equals(findOppositeLink(outLink1))) {
						outLink1HasOpposite = true;
						break;
					}
				}
				for (Link inLink : inLinks) {
					if (inLink.equals(findOppositeLink(outLink2))) {
						outLink2HasOpposite = true;
						break;
					}
				}
				if(outLink1HasOpposite && outLink2HasOpposite) {
					return false;
				}else {
					return true;
				}
			}
			if (outLinks.size() == 2 && inLinks.size() < 2) {
				return true;
			}
			if (inLinks.size() == 2 && outLinks.size() < 2) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks whether there is a road type change at a node.
	 * @param node Node to check.
	 * @return Whether the road type changes at the node.
	 */
	public boolean hasRoadTypeChange(Node node, ObjectAttributes linkAttributes){
		if (this.outLinks == null || this.inLinks == null) {
			analyzeNetwork();
		}
		List<Link> inLinks = this.getInLinks(node);
		List<Link> outLinks = this.getOutLinks(node);

		// Dead ends and intersections are already segment boundaries, so true keeps callers
		// splitting there.
		if (this.isDeadEnd(node) || this.isIntersection(node)) {
			log.error("Error for node " + node.getId() + ": Road type changes should only be determined with this method if the node is no intersection or dead end.");
			return true; // No further determination if there is a change needed, since there is even a dead end or intersection.
		} else {
			// Every in and out link needs a roadType attribute, since toString on a missing one
			// throws. All links are compared with the first in link's type, and steps versus
			// footway, in any letter case, is not a change.
			String roadType = linkAttributes.getAttribute(inLinks.get(0).getId().toString(), "roadType").toString();
			for(Link link : inLinks){
				String roadType2 = linkAttributes.getAttribute(link.getId().toString(), "roadType").toString();
				if(!roadType2.equals(roadType)) {
					if (("steps".equalsIgnoreCase(roadType) && "footway".equalsIgnoreCase(roadType2)) || ("steps".equalsIgnoreCase(roadType2) && "footway".equalsIgnoreCase(roadType))) {
						continue; // for steps and normal footways, there should be no split
					}

					return true;
				}
			}
			for(Link link : outLinks){
				String roadType2 = linkAttributes.getAttribute(link.getId().toString(), "roadType").toString();
				if(!roadType2.equals(roadType)) {
					if (("steps".equalsIgnoreCase(roadType) && "footway".equalsIgnoreCase(roadType2)) || ("steps".equalsIgnoreCase(roadType2) && "footway".equalsIgnoreCase(roadType))) {
						continue; // for steps and normal footways, there should be no split
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether node is dead end. Hence it either has no in- or no outgoing links, or exactly one
	 * incoming and one outgoing link that are opposite to each other.
	 *
	 * @param node Node to check.
	 * @return Whether node is dead end.
	 */
	private boolean isDeadEnd(Node node) {
		if (this.outLinks == null || this.inLinks == null) {
			analyzeNetwork();
		}
		List<Link> inLinks = this.getInLinks(node);
		List<Link> outLinks = this.getOutLinks(node);
		// An in/out pair that is mutually opposite is the tip of a two-way road, where travel can
		// only turn back.
		if (inLinks == null || outLinks == null || inLinks.size() == 0 || outLinks.size() == 0 ) {
			return true;
		} else if ((inLinks.size() == 1) && (outLinks.size() == 1) && outLinks.get(0).equals(this.findOppositeLink(inLinks.get(0)))) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Nucleus is the mean node position; nodes (0,0) and (2,4) give (1,2). With no nodes the
	 * bounds stay infinite and the mean is 0/0, i.e. NaN.
	 */
	public static BoundingBoxSummary getBoundingBoxSummary(Network network){
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double sumX = 0;
		double sumY = 0;
		for(Node node : network.getNodes()){
			if(node.getX() > maxX){
				maxX = node.getX();
			}
			if(node.getY() > maxY){
				maxY = node.getY();
			}
			if(node.getX() < minX){
				minX = node.getX();
			}
			if(node.getY() < minY){
				minY = node.getY();
			}
			sumX += node.getX();
			sumY += node.getY();
		}
		int nodeCount = network.getNodes().length;
		return new BoundingBoxSummary(maxX, maxY, minX, minY, sumX / nodeCount, sumY / nodeCount);
	}

	public static class BoundingBoxSummary{
		public final double maxX;
		public final double maxY;
		public final double minX;
		public final double minY;
		public final double nucleusX;
		public final double nucleusY;

		private BoundingBoxSummary(double maxX, double maxY, double minX, double minY, double nucleusX, double nucleusY) {
			this.maxX = maxX;
			this.maxY = maxY;
			this.minX = minX;
			this.minY = minY;
			this.nucleusX = nucleusX;
			this.nucleusY = nucleusY;
		}
	}

}
