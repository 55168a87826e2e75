package com.welrania.mistam.network;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntStack;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Specialisation of {@link NetworkCleaner} to be used in multimodal setups.
 * 
 * Main task: to remove modes from the network links which cannot be followed to/from the main component of the network. 
 * If finally the link does not have any mode attached, the link is removed from the network.
 */
public final class MultimodalNetworkCleaner {

    private final Network network;

    /**
     * These arrays are rebuilt by init() on every clean() call. All ints are indices into nodes
     * and links.
     */
    private Node[] nodes;

    private Link[] links;

    /**
     * outLinks[i] holds the indices of links leaving node i, and inLinks[i] those entering it.
     * Every entry is at least an empty array.
     */
    private int[][] outLinks;

    private int[][] inLinks;

    private Map<Node, Integer> nodeIndices;


    public MultimodalNetworkCleaner(Network network) {
        this.network = network;
    }
    
    public Network clean(Set<String> cleaningModes) {
        return clean(cleaningModes, Set.of());
    }
    
    /**
     * 
     * @param cleaningModes modes which are removed from links outside the biggest cluster
     * @param connectivityModes modes which will be considered when checking the network connectivity,
     *                          but no modes will be removed from the links based on these modes.
     * @return a new network containing the cleaned links and the nodes they use
     */
    public Network clean(Set<String> cleaningModes, Set<String> connectivityModes) {

        // Reading the network again on each call means changes made since the last call are picked
        // up.
        init();

        Set<String> combinedModes = new HashSet<>(cleaningModes);
        combinedModes.addAll(connectivityModes);
        // Connectivity uses the union of modes, so a link carrying only a connectivity mode still
        // joins nodes into the cluster. Only cleaningModes are ever stripped.
        IntSet biggestNodeCluster = findBiggestNodeCluster(combinedModes);
        ObjectAttributes srcLinkAttributes = network.getLinkAttributes();
        ObjectAttributes srcNodeAttributes = network.getNodeAttributes();

        NetworkImpl cleanNet = new NetworkImpl();
        ObjectAttributes destLinkAttributes = cleanNet.getLinkAttributes();
        ObjectAttributes destNodeAttributes = cleanNet.getNodeAttributes();

        // copy each link, dropping cleaningModes where it leaves the biggest cluster
        for (Link link : links) {
            boolean allowedFromNode = biggestNodeCluster.contains(nodeIndices.get(link.getFromNode()));
            boolean allowedToNode = biggestNodeCluster.contains(nodeIndices.get(link.getToNode()));

            String linkModes = link.getModes();

            // One end outside the cluster is enough to strip the link. Example: "car,bus" with
            // cleaningModes {car} becomes "bus". The surviving modes follow HashSet order, not
            // their original order.
            if (!allowedFromNode || !allowedToNode) {
                // from or to node is outside the biggest cluster => remove all cleaningModes from the link
                Set<String> modes = new HashSet<>();
                // Modes are compared exactly as split. Whitespace is not trimmed, so " bus" does
                // not match "bus".
                Collections.addAll(modes, linkModes.split(","));
                modes.removeAll(cleaningModes);
                linkModes = "";
                for (String mode : modes) {
                    if (linkModes.length() > 0)
                        linkModes += ",";
                    linkModes += mode;
                }
            }

            // only keep links that still have at least one mode
            if (linkModes.length() > 0) {
                boolean hasFromNode = cleanNet.getNode(link.getFromNode().getId()) != null;
                boolean hasToNode = cleanNet.getNode(link.getToNode().getId()) != null;

                // add the nodes if they are not yet part of the clean network
                if (!hasFromNode) {
                    cleanNet.addNode(link.getFromNode());
                    ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes,
                            link.getFromNode().getId().toString());
                }
                if (!hasToNode) {
                    cleanNet.addNode(link.getToNode());
                    ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes,
                            link.getToNode().getId().toString());
                }

                // The link is rebuilt because its mode string may have changed. Id, nodes, speed,
                // capacity, length and lanes are kept.
                Link copy = new LinkImpl(link.getId(), link.getFromNode(), link.getToNode(), linkModes,
                        link.getFreespeed(), link.getCapacity(), link.getLength(), link.getNumberOfLanes());
                cleanNet.addLink(copy);
                ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, link.getId().toString());
            }
        }

        return cleanNet;
    }


    /**
     * A cluster holding more than half of all nodes must be the biggest, so it is returned at
     * once. Example: with 10 nodes, a cluster of 6 ends the search. On ties the first cluster
     * found wins. An empty network gives an empty set.
     */
    private IntSet findBiggestNodeCluster(Set<String> modes) {

        IntSet visitedNodes = new IntSet();
        int nodesCount = nodes.length;
        IntSet biggestCluster = new IntSet();

        for (int i = 0; i < nodesCount; i++) {

            if (!visitedNodes.contains(i)) {
                IntSet cluster = findCluster(i, modes);
                visitedNodes.addAll(cluster);

                if (cluster.size() > nodesCount / 2)
                    return cluster;

                if (cluster.size() > biggestCluster.size())
                    biggestCluster = cluster;
            }
        }

        return biggestCluster;
    }


    /**
     * Returns the strongly connected set of startNode over links carrying at least one of the
     * modes. startNode is included only if it lies on a cycle, so an isolated node gives an empty
     * set.
     */
    private IntSet findCluster(int startNode, Set<String> modes) {

        IntStack pendingNodes = new IntArrayList();

        // nodes reachable from startNode
        IntSet forwardReached = new IntSet(); 
        // nodes from which startNode is reachable
        IntSet backwardReached = new IntSet(); 

        // collect nodes reachable from startNode via links with one of the modes
        pendingNodes.push(startNode);
        while (!pendingNodes.isEmpty()) {
            int nodeIdx = pendingNodes.popInt();

            int[] links = outLinks[nodeIdx];

            if (links == null) {
                System.out.println("No outLinks for nodeIdx=" + nodeIdx + " nodeId=" + nodes[nodeIdx].getId());
            }
            else {
                for (int linkIdx : links) {
                    Link link = this.links[linkIdx];
                    String[] linkModes = link.getModes().split(",");
                    boolean useLink = false;
                    for (String linkMode : linkModes)
                        if (modes.contains(linkMode)) {
                            useLink = true;
                            break;
                        }

                    if (useLink) {
                        int node = nodeIndices.get(link.getToNode());
                        if (forwardReached.add(node))
                            pendingNodes.push(node);
                    }
                }
            }
        }

        // collect nodes from which startNode can be reached via links with one of the modes
        pendingNodes.push(startNode);
        while (!pendingNodes.isEmpty()) {
            int nodeIdx = pendingNodes.popInt();

            int[] links = inLinks[nodeIdx];
            if (links == null) {
                System.out.println("No inLinks for nodeIdx=" + nodeIdx + " nodeId=" + nodes[nodeIdx].getId());
            }
            else {
                for (int linkIdx : links) {
                    Link link = this.links[linkIdx];
                    String[] linkModes = link.getModes().split(",");
                    boolean useLink = false;
                    for (String linkMode : linkModes)
                        if (modes.contains(linkMode)) {
                            useLink = true;
                            break;
                        }

                    if (useLink) {
                        int node = nodeIndices.get(link.getFromNode());
                        if (backwardReached.add(node))
                            pendingNodes.push(node);
                    }
                }
            }
        }

        // only nodes reachable in both directions are part of the cluster
        forwardReached.retainAll(backwardReached);
        return forwardReached;
    }


    /**
     * Each new link index copies its node's array plus one slot. The cost grows with the square of
     * a node's degree, and indices stay in link order. The shared EMPTY array is never written to.
     */
    private void init() {

        nodes = network.getNodes();
        links = network.getLinks();
        int nodesCount = nodes.length;
        int linksCount = links.length;

        outLinks = new int[nodesCount][];
        inLinks = new int[nodesCount][];
        nodeIndices = new HashMap<>();

        for (int i = 0; i < nodesCount; i++) {
            Node node = nodes[i];
            nodeIndices.put(node, i);
        }

        int[] EMPTY = new int[0];
        for (int i = 0; i < nodesCount; i++) {
            outLinks[i] = EMPTY;
            inLinks[i] = EMPTY;
        }

        for (int i = 0; i < linksCount; i++) {
            Link link = links[i];
            // Every link's nodes must be in getNodes(). Otherwise get returns null and unboxing
            // throws a NullPointerException.
            int fromNodeIndex = nodeIndices.get(link.getFromNode());
            int toNodeIndex = nodeIndices.get(link.getToNode());

            int[] tmp = outLinks[fromNodeIndex];
            int[] fromOutLinks = new int[tmp.length + 1];
            System.arraycopy(tmp, 0, fromOutLinks, 0, tmp.length);
            fromOutLinks[tmp.length] = i;
            outLinks[fromNodeIndex] = fromOutLinks;

            tmp = inLinks[toNodeIndex];
            int[] toInLinks = new int[tmp.length + 1];
            System.arraycopy(tmp, 0, toInLinks, 0, tmp.length);
            toInLinks[tmp.length] = i;
            inLinks[toNodeIndex] = toInLinks;
        }
    }
}
