/*
 * Builds a new network that keeps only the largest set of nodes in which every node can reach
 * every other along directed links, plus the links running between them. clean first calls init,
 * which indexes nodes by array position and turns links into per-node successor and predecessor
 * index lists. findBiggestNodeCluster then runs findCluster, a forward and a backward search, from
 * each node not yet visited. The same Node and Link instances go into the result, and their
 * attributes are copied by id string.
 */
package com.welrania.mistam.network;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntStack;

import java.util.HashMap;
import java.util.Map;

public final class NetworkCleaner {

    private Network network;

    private Node[] nodes;

    private Link[] links;

    private int[][] outNodes;

    private int[][] inNodes;


    public NetworkCleaner(Network network) {
        this.network = network;
    }


    public Network clean() {

        // Rebuilds every index array from the network's current state, so repeated calls see nodes
        // or links changed since the last one.
        init();

        IntSet biggestNodeCluster = findBiggestNodeCluster();
        ObjectAttributes srcLinkAttributes = network.getLinkAttributes();
        ObjectAttributes srcNodeAttributes = network.getNodeAttributes();

        NetworkImpl cleanNet = new NetworkImpl();
        ObjectAttributes destLinkAttributes = cleanNet.getLinkAttributes();
        ObjectAttributes destNodeAttributes = cleanNet.getNodeAttributes();

        // create nodes which are part of the biggest cluster
        int nodesLength = nodes.length;
        for (int i = 0; i < nodesLength; i++) {
            if (biggestNodeCluster.contains(i)) {
                Node node = nodes[i];
                cleanNet.addNode(node);
                ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes, node.getId().toString());
            }
        }

        // add links whose from and to nodes are both part of the biggest cluster
        for (Link link : links) {
            // Membership is checked by id in the new network, which at this point holds exactly
            // the cluster nodes.
            boolean hasFromNode = cleanNet.getNode(link.getFromNode().getId()) != null;
            boolean hasToNode = cleanNet.getNode(link.getToNode().getId()) != null;

            if (hasFromNode && hasToNode) {
                cleanNet.addLink(link);
                ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, link.getId().toString());
            }
        }

        return cleanNet;
    }


    private IntSet findBiggestNodeCluster() {

        IntSet visitedNodes = new IntSet();
        int nodesCount = nodes.length;
        IntSet biggestCluster = new IntSet();

        for (int i = 0; i < nodesCount; i++) {

            // Nodes already inside an earlier cluster are skipped, since starting from them would
            // yield that same cluster again.
            if (!visitedNodes.contains(i)) {
                IntSet cluster = findCluster(i);
                visitedNodes.addAll(cluster);

                // Clusters are disjoint, so one holding more than half the nodes cannot be beaten;
                // e.g. with 9 nodes, 9 / 2 = 4, and a cluster of 5 returns at once.
                if (cluster.size() > nodesCount / 2)
                    return cluster;

                // The strict comparison keeps the first cluster found among equal sizes; an empty
                // network returns the empty set.
                if (cluster.size() > biggestCluster.size())
                    biggestCluster = cluster;
            }
        }

        return biggestCluster;
    }


    /**
     * Neither set starts with startNode, so it ends up in the result only if it lies on a cycle;
     * otherwise the result is empty. Example: links 0->1, 1->0 and 1->2, started from 0, give
     * forward {1, 0, 2} and backward {1, 0}, so the cluster is {0, 1}.
     */
    private IntSet findCluster(int startNode) {

        // nodes reachable from startNode
        IntSet forwardReached = new IntSet();
        // nodes from which startNode is reached
        IntSet backwardReached = new IntSet(); 
        
        IntStack pendingNodes = new IntArrayList();

        // add nodes that are reachable
        pendingNodes.push(startNode);
        while (!pendingNodes.isEmpty()) {
            int nodeIdx = pendingNodes.popInt();

            int[] nodes = outNodes[nodeIdx];

            if (nodes == null) {
                System.out.println("No outNodes for nodeIdx=" + nodeIdx + " nodeId=" + this.nodes[nodeIdx].getId());
            }
            else {
                for (int nodeOut : nodes) {
                    // add returns false for a node seen before, so each node is pushed at most
                    // once and parallel links add no extra work.
                    if (forwardReached.add(nodeOut))
                        pendingNodes.push(nodeOut);
                }
            }
        }

        // add nodes from which startNode can be reached
        pendingNodes.push(startNode);
        // The forward pass leaves the stack empty, so the same stack serves the backward search.
        while (!pendingNodes.isEmpty()) {
            int nodeIdx = pendingNodes.popInt();

            int[] nodes = inNodes[nodeIdx];
            for (int nodeIn : nodes) {
                if (backwardReached.add(nodeIn))
                    pendingNodes.push(nodeIn);
            }
        }

        // only nodes reachable in both directions are part of the cluster
        forwardReached.retainAll(backwardReached);
        return forwardReached;
    }


    private void init() {
        nodes = network.getNodes();
        links = network.getLinks();
        int nodesCount = nodes.length;
        int linksCount = links.length;

        int[][] outLinks = new int[nodesCount][];
        int[][] inLinks = new int[nodesCount][];
        outNodes = new int[nodesCount][];
        inNodes = new int[nodesCount][];

        Map<Node, Integer> nodeIndices = new HashMap<>();

        for (int i = 0; i < nodesCount; i++) {
            Node node = nodes[i];
            nodeIndices.put(node, i);
        }

        // The shared empty array is never written into, since each append below allocates a fresh
        // array.
        int[] EMPTY = new int[0];
        for (int i = 0; i < nodesCount; i++) {
            outLinks[i] = EMPTY;
            inLinks[i] = EMPTY;
        }

        for (int i = 0; i < linksCount; i++) {
            Link link = links[i];
            // Every link end must be one of getNodes(); a missing map entry makes the int unboxing
            // throw NullPointerException.
            int fromNodeIndex = nodeIndices.get(link.getFromNode());
            int toNodeIndex = nodeIndices.get(link.getToNode());

            // Appends link index i by copying into an array one element longer, which keeps each
            // node's links in getLinks() order.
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

        // Create outNodes/inNodes arrays
        for (int i = 0; i < nodesCount; i++) {
            int[] links = outLinks[i];
            int[] nodes = new int[links.length];

            for (int j = 0; j < links.length; j++) {
                // Turns each outgoing link into its target node index; outNodes and inNodes are
                // the only adjacency findCluster reads.
                nodes[j] = nodeIndices.get(this.links[links[j]].getToNode());
            }
            this.outNodes[i] = nodes;

            links = inLinks[i];
            nodes = new int[links.length];

            for (int j = 0; j < links.length; j++) {
                nodes[j] = nodeIndices.get(this.links[links[j]].getFromNode());
            }
            this.inNodes[i] = nodes;
        }
    }
}
