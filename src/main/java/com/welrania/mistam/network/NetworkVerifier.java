/*
 * Checks a network and reports problems only through the logger, leaving the network unchanged.
 * verify runs three separate checks in order: whether each link's end nodes can be found in the
 * network by id, whether every node has both in-links and out-links, and whether every link has a
 * non-empty modes value.
 */
package com.welrania.mistam.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * verifies a {@link Network}.
 *
 * Currently it does:
 *  - verify that the network contains all Nodes referenced by Links
 *  - verify that Nodes are not exclusively source or sink
 *  - prints out warnings on Links without modes
 */
public class NetworkVerifier {

    private static final Logger log = LogManager.getLogger(NetworkVerifier.class);

    public void verify(Network network) {
        log.info("Verifying Network...");
        verifyContainsAllNodes(network);
        verifyNoSourceOrSink(network);
        verifyHasModes(network);
    }

    /**
     * Looks each end node up by its id, so a link whose end node is not registered under that id
     * is reported. The two ends are checked independently, so one link can log two errors.
     */
    private void verifyContainsAllNodes(Network network) {
        for (Link link : network.getLinks()) {
            Node node = network.getNode(link.getFromNode().getId());
            if (node == null) {
                log.error("FromNode missing. Link: " + link.getId() +
                        "  FromNode: " + link.getFromNode().getId());
            }
            node = network.getNode(link.getToNode().getId());
            if (node == null) {
                log.error("ToNode missing. Link: " + link.getId() +
                        "  ToNode: " + link.getToNode().getId());
            }
        }
    }

    /**
     * Builds in and out link lists keyed by the node objects from getNodes; a link endpoint that
     * is not one of those keys is skipped instead of failing. A node with no links at all only
     * gets a warning, while a node with links in one direction only is logged as an error.
     */
    private void verifyNoSourceOrSink(Network network) {
        Map<Node, List<Link>> allOutLinks = new HashMap<Node, List<Link>>();
        Map<Node, List<Link>> allInLinks = new HashMap<Node, List<Link>>();

        Node [] nodes = network.getNodes();
        for (Node node : nodes) {
            allOutLinks.put(node, new ArrayList<Link>(3));
            allInLinks.put(node, new ArrayList<Link>(3));
        }

        // set the out and in links of all nodes
        List<Link> links;
        for (Link link : network.getLinks()) {
            links = allOutLinks.get(link.getFromNode());
            if (links != null) {
                links.add(link);
            }
            links = allInLinks.get(link.getToNode());
            if (links != null) {
                links.add(link);
            }
        }

        boolean noInLinks;
        boolean noOutLinks;
        for (Node node : nodes) {
            noInLinks = allInLinks.get(node).isEmpty();
            noOutLinks = allOutLinks.get(node).isEmpty();
            // Tested first so that an isolated node is reported once, as unused, rather than as
            // both source and sink.
            if (noInLinks && noOutLinks) {
                log.warn("Unused node: " + node.getId());
            } else if (noInLinks) {
                log.error("Node is source: " + node.getId());
            } else if (noOutLinks) {
                log.error("Node is sink: " + node.getId());
            }
        }
    }

    private void verifyHasModes(Network network) {
        for (Link link : network.getLinks()) {
            // An empty modes value draws a warning, not an error.
            if (link.getModes().isEmpty()) {
                log.warn("Link has no modes. Link: " + link.getId());
            }
        }
    }

}
