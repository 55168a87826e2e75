/*
 * Simplifies a road network by editing adjacency maps, then builds a new network from whatever
 * those maps still hold. The constructor files every link under its from-node's out list and its
 * to-node's in list. Each public step edits those two maps and returns this, so steps chain, run
 * in call order, and get() can follow any of them. The steps drop loop, low-capacity, dead-end and
 * parallel links, or contract short links so that new nodes and links with prefixed ids are
 * created. Created ids are mapped back to source ids, so get() can copy attributes from the source
 * network's attribute containers.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A class to thin a network, i.e. reduce the number of nodes/links.
 */
public class NetworkThinner {

    /**
     * Working adjacency state: each node still in the network maps to the links leaving it, and a
     * node is removed by deleting its key from both maps. The steps rely on a link listed here
     * under its from-node also being listed in allInLinks under its to-node.
     */
    private Map<Node, List<Link>> allOutLinks = new HashMap<Node, List<Link>>();

    /**
     * Mirror of allOutLinks, keyed by the node a link arrives at; get() also uses it to tell
     * whether a node still has any link at all.
     */
    private Map<Node, List<Link>> allInLinks = new HashMap<Node, List<Link>>();


    /**
     * Every node starts with empty lists, then each link is appended under its two endpoints. Each
     * link's end nodes must be among network.getNodes(), since get(...) on the maps returns null
     * for any other node.
     */
    public NetworkThinner(Network network) {
        // Kept so get() can copy attributes, looked up by source ids, onto the thinned network.
        srcNodeAttributes = network.getNodeAttributes();
        srcLinkAttributes = network.getLinkAttributes();
        for (Node node : network.getNodes()) {
            allOutLinks.put(node, new ArrayList<Link>(3));
            allInLinks.put(node, new ArrayList<Link>(3));
        }
        for (Link link : network.getLinks()) {
            allOutLinks.get(link.getFromNode()).add(link);
            allInLinks.get(link.getToNode()).add(link);
        }
    }

    /**
     * Builds a fresh NetworkImpl from the current maps without altering them, so it can be called
     * between steps as well as at the end. Nodes with neither in- nor out-links are left out.
     * Attributes are copied from the source by first turning created ids back into source ids
     * through originalNodeId and originalLinkId.
     */
    public Network get() {
        NetworkImpl thinnedNetwork = new NetworkImpl();
        ObjectAttributes destNodeAttributes = thinnedNetwork.getNodeAttributes();
        ObjectAttributes destLinkAttributes = thinnedNetwork.getLinkAttributes();
        for (Map.Entry<Node, List<Link>> e : allOutLinks.entrySet()) {
            Node node = e.getKey();
            // A node that lost all its links, for example after removeLowCapacityLinks, is dropped
            // rather than kept as an isolated node.
            if (e.getValue().isEmpty() && allInLinks.get(node).isEmpty()) {
                continue;
            }
            thinnedNetwork.addNode(node);
            // Ids made by removeShortLinks, such as m0_3, map to a source id; an id absent from
            // the map is already a source id and is used as it is.
            Id originalNodeId = this.originalNodeId.get(node.getId());
            if (originalNodeId == null) {
                originalNodeId = node.getId();
            }
            ObjectAttributeUtils.copyAttributes(srcNodeAttributes, originalNodeId.toString(),
                    destNodeAttributes, node.getId().toString());
        }
        for (List<Link> linkList : allOutLinks.values()) {
            for (Link link : linkList) {
                thinnedNetwork.addLink(link);
                // Same lookup as for nodes: a created link copies the attributes of the source
                // link it came from, even after it was rerouted over several passes.
                Id originalLinkId = this.originalLinkId.get(link.getId());
                if (originalLinkId == null) {
                    originalLinkId = link.getId();
                }
                ObjectAttributeUtils.copyAttributes(srcLinkAttributes, originalLinkId.toString(),
                        destLinkAttributes, link.getId().toString());
            }
        }
        for (List<Link> linkList : allInLinks.values()) {
            for (Link link : linkList) {
                thinnedNetwork.addLink(link);
                Id originalLinkId = this.originalLinkId.get(link.getId());
                if (originalLinkId == null) {
                    originalLinkId = link.getId();
                }
                ObjectAttributeUtils.copyAttributes(srcLinkAttributes, originalLinkId.toString(),
                        destLinkAttributes, link.getId().toString());
            }
        }
        return thinnedNetwork;
    }

    /**
     * With recursive, passes repeat until one removes no node, because removing a dead end can
     * turn its neighbour into a new one. Example: with x↔y↔z where z links only to y, one pass may
     * remove z, leaving y with a single link each way to x, so a later pass can remove y.
     */
    public NetworkThinner removeDeadends(double maxLength, boolean recursive) {
        int nodesRemoved = removeDeadends(maxLength);
        if (recursive) {
            while (nodesRemoved > 0) {
                nodesRemoved = removeDeadends(maxLength);
            }
        }
        return this;
    }

    /**
     * One pass over a snapshot of the node keys, because entries are removed while iterating. A
     * node is a dead end only with exactly one out-link and one in-link, both to and from the same
     * other node, and both no longer than maxLength (inclusive). Returns the number of nodes
     * removed.
     */
    private int removeDeadends(double maxLength) {
        int removedNodesCount = 0;
        List<Node> nodes = new ArrayList<Node>(allOutLinks.keySet());
        for (Node node : nodes) {
            List<Link> outLinks = allOutLinks.get(node);
            if (outLinks.size() == 1) {
                List<Link> inLinks = allInLinks.get(node);
                if (inLinks.size() == 1) {
                    Link outLink = outLinks.get(0);
                    Link inLink = inLinks.get(0);
                    Node otherNode = outLink.getToNode();
                    // Example with maxLength 50: node n with only n→m of length 40 and m→n of
                    // length 45 is removed; if either link were 60 long, or the in-link came from
                    // a third node, n would stay.
                    if (otherNode.equals(inLink.getFromNode())
                            && outLink.getLength() <= maxLength
                            && inLink.getLength() <= maxLength) {
                        // inLink leaves otherNode and outLink enters it, so the next two calls
                        // take them out of otherNode's out and in lists; node's own lists go away
                        // with its keys.
                        removedNodesCount++;
                        // remove opposite in and out links at the other node
                        allOutLinks.get(otherNode).remove(inLink);
                        allInLinks.get(otherNode).remove(outLink);
                        // remove the node
                        allOutLinks.remove(node);
                        allInLinks.remove(node);
                    }
                }
            }
        }
        return removedNodesCount;
    }

    /**
     * With recursive, passes repeat until one contracts no link. Each pass gets its own prefix
     * (m0_, m1_, ...) because the id counters restart at zero per pass, so ids from different
     * passes cannot collide.
     */
    public NetworkThinner removeShortLinks(double maxLength, boolean recursive) {
        int counter = 0;
        // Without recursive the loop body never runs, so exactly one pass is made, with m0_; with
        // recursive, counter is raised before each further pass.
        for (int removed = removeShortLinks(maxLength, "m0_"); recursive && removed > 0; removed = removeShortLinks(maxLength, "m" + counter + "_")) {
            counter++;
        }
        return this;
    }

    /**
     * One contraction pass over a snapshot of all links. Each link a→b no longer than maxLength
     * (inclusive) is contracted: its endpoints merge into one node, every other link of both
     * endpoints is rerouted to that node with its length adjusted, and the link and any reverse
     * b→a are dropped. Returns the number of contractions; a link and its reverse count as one.
     */
    private int removeShortLinks(double maxLength, String prefix) {
        int nodeCounter = 0;
        int linkCounter = 0;
        int removedCounter = 0;
        List<Link> links = new ArrayList<Link>(1000);
        for (List<Link> outLinks : allOutLinks.values()) {
            links.addAll(outLinks);
        }

        // Links already replaced by a rerouted copy, or used up as the reverse of a contracted
        // link, are put here so that their stale snapshot entries are skipped. Newly created links
        // are not in the snapshot, so they are only considered by the next pass.
        HashSet<Link> handledLinks = new HashSet<Link>();

        for (Link link : links) {
            if (handledLinks.contains(link)) {
                continue;
            }
            if (link.getLength() <= maxLength) {
                final Node a = link.getFromNode();
                final Node b = link.getToNode();
                final List<Link> aOutLinks = allOutLinks.get(a);
                final List<Link> aInLinks = allInLinks.get(a);
                final List<Link> bOutLinks = allOutLinks.get(b);
                final List<Link> bInLinks = allInLinks.get(b);

                // Weight used to pick the merge target: the total capacity and the count of all
                // links at a, in both directions; the same sums are then taken for b. The
                // contracted link and its reverse are counted on both sides.
                double aCapacitySum = 0;
                int aLinkCount = 0;
                for (Link aLink : aInLinks) {
                    aLinkCount++;
                    aCapacitySum += aLink.getCapacity();
                }
                for (Link aLink : aOutLinks) {
                    aLinkCount++;
                    aCapacitySum += aLink.getCapacity();
                }

                double bCapacitySum = 0;
                int bLinkCount = 0;
                for (Link bLink : bInLinks) {
                    bLinkCount++;
                    bCapacitySum += bLink.getCapacity();
                }
                for (Link bLink : bOutLinks) {
                    bLinkCount++;
                    bCapacitySum += bLink.getCapacity();
                }

                // Reverse of the contracted link, searched for among a's in-links that come from
                // b; only the first match is taken. Marking it handled keeps the snapshot loop
                // from contracting it again later in this pass.
                Link counterLink = null;
                //    counter link: b -> a
                for (Link inLink : aInLinks) {
                    if (b.equals(inLink.getFromNode())) {
                        counterLink = inLink;
                        handledLinks.add(counterLink);
                        break;
                    }
                }
                removedCounter++;
                // Merge into the endpoint with the larger capacity sum, or, when the sums are
                // equal, into the one with more links. Example: sums 3000 vs 2000 merge into a;
                // sums 2000 and 2000 with 5 vs 4 links also merge into a; equal sums and counts
                // set neither flag, and a new midpoint node is made.
                boolean useA = aCapacitySum > bCapacitySum || (!(aCapacitySum < bCapacitySum) && aLinkCount > bLinkCount);
                boolean useB = bCapacitySum > aCapacitySum || (!(bCapacitySum < aCapacitySum) && bLinkCount > aLinkCount);
                // Length of the b→a direction; when there is no reverse link, the forward link's
                // length is used instead.
                double counterLength = counterLink == null ? link.getLength() : counterLink.getLength();

                if (useA) {
                    // merge b into a
                    //   new out Links:
                    for (Link outLink : bOutLinks) {
                        if (outLink != counterLink) {
                            // The path a→b→x becomes a→x, so the new length is the old b→x length
                            // plus the contracted length; for example 100 + 20 gives 120. Speed,
                            // capacity, modes and lanes are copied from the old link.
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), a,
                                    outLink.getToNode(), outLink.getModes(),
                                    outLink.getFreespeed(), outLink.getCapacity(),
                                    outLink.getLength() + link.getLength(), outLink.getNumberOfLanes());
                            // The far node's in list swaps the old link for the new one, so both
                            // maps stay consistent; the old b→x link disappears along with b's
                            // keys.
                            List<Link> inlinks = allInLinks.get(outLink.getToNode());
                            inlinks.remove(outLink);
                            inlinks.add(newLink);

                            aOutLinks.add(newLink);
                            handledLinks.add(outLink);
                            // Follows the chain back to the root source id, so a link rerouted in
                            // several passes still gets the source link's attributes in get().
                            Id originalLinkId = this.originalLinkId.get(outLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = outLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    //   new in Links:
                    for (Link inLink : bInLinks) {
                        if (inLink != link) {
                            // The path x→b→a becomes x→a, so the reverse length is added: x→b of
                            // length 70 with b→a of length 25 becomes x→a of length 95.
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), inLink.getFromNode(),
                                    a, inLink.getModes(), inLink.getFreespeed(), inLink.getCapacity(),
                                    inLink.getLength() + counterLength, inLink.getNumberOfLanes());
                            List<Link> outlinks = allOutLinks.get(inLink.getFromNode());
                            outlinks.remove(inLink);
                            outlinks.add(newLink);

                            aInLinks.add(newLink);
                            handledLinks.add(inLink);
                            Id originalLinkId = this.originalLinkId.get(inLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = inLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    // Drop the contracted link from a's out list and its reverse from a's in list,
                    // then discard b, whose lists held only links that were replaced or dropped.
                    aOutLinks.remove(link);
                    if (counterLink != null) {
                        aInLinks.remove(counterLink);
                    }
                    allOutLinks.remove(b);
                    allInLinks.remove(b);
                } else if (useB) {
                    // merge a into b
                    //   new out Links:
                    for (Link outLink : aOutLinks) {
                        if (outLink != link) {
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), b,
                                    outLink.getToNode(), outLink.getModes(),
                                    outLink.getFreespeed(), outLink.getCapacity(),
                                    outLink.getLength() + counterLength, outLink.getNumberOfLanes());
                            List<Link> inlinks = allInLinks.get(outLink.getToNode());
                            inlinks.remove(outLink);
                            inlinks.add(newLink);

                            bOutLinks.add(newLink);
                            handledLinks.add(outLink);
                            Id originalLinkId = this.originalLinkId.get(outLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = outLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    //   new in Links:
                    for (Link inLink : aInLinks) {
                        if (inLink != counterLink) {
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), inLink.getFromNode(),
                                    b, inLink.getModes(), inLink.getFreespeed(), inLink.getCapacity(),
                                    inLink.getLength() + link.getLength(), inLink.getNumberOfLanes());
                            List<Link> outlinks = allOutLinks.get(inLink.getFromNode());
                            outlinks.remove(inLink);
                            outlinks.add(newLink);

                            bInLinks.add(newLink);
                            handledLinks.add(inLink);
                            Id originalLinkId = this.originalLinkId.get(inLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = inLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    bInLinks.remove(link);
                    if (counterLink != null) {
                        bOutLinks.remove(counterLink);
                    }
                    allOutLinks.remove(a);
                    allInLinks.remove(a);

                } else {
                    // Tie: both endpoints are replaced by a new node c halfway between them. Each
                    // rerouted link gains half of the contracted length in its direction of
                    // travel.
                    Node c = new NodeImpl(Id.create(prefix + nodeCounter++), (a.getX() + b.getX()) / 2,
                            (a.getY() + b.getY()) / 2);
                    List<Link> cOutLinks = new ArrayList<Link>(3);
                    List<Link> cInLinks = new ArrayList<Link>(3);

                    allOutLinks.put(c, cOutLinks);
                    allInLinks.put(c, cInLinks);
                    // c takes a's attributes in get(), since its id maps to a's root source id.
                    Id originalNodeId = this.originalNodeId.get(a.getId());
                    if (originalNodeId == null) {
                        originalNodeId = a.getId();
                    }
                    this.originalNodeId.put(c.getId(), originalNodeId);
                    // move outlinks of a to c
                    for (Link outLink : aOutLinks) {
                        if (outLink != link) {
                            // Example with a→b of length 20: a→x of length 100 becomes c→x of
                            // length 110.
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), c,
                                    outLink.getToNode(), outLink.getModes(),
                                    outLink.getFreespeed(), outLink.getCapacity(),
                                    outLink.getLength() + (link.getLength() / 2), outLink.getNumberOfLanes());
                            List<Link> inlinks = allInLinks.get(outLink.getToNode());
                            inlinks.remove(outLink);
                            inlinks.add(newLink);

                            cOutLinks.add(newLink);
                            handledLinks.add(outLink);
                            Id originalLinkId = this.originalLinkId.get(outLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = outLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    // move inlinks of a to c
                    for (Link inLink : aInLinks) {
                        if (inLink != counterLink) {
                            // With b→a of length 30, an in-link x→a of length 50 becomes x→c of
                            // length 65.
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), inLink.getFromNode(),
                                    c, inLink.getModes(), inLink.getFreespeed(), inLink.getCapacity(),
                                    inLink.getLength() + (counterLength / 2), inLink.getNumberOfLanes());
                            List<Link> outlinks = allOutLinks.get(inLink.getFromNode());
                            outlinks.remove(inLink);
                            outlinks.add(newLink);

                            cInLinks.add(newLink);
                            handledLinks.add(inLink);
                            Id originalLinkId = this.originalLinkId.get(inLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = inLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }

                    // move outlinks of b to c
                    for (Link outLink : bOutLinks) {
                        if (outLink != counterLink) {
                            // b's links take the opposite halves: b→x gains half of the b→a
                            // length, and x→b gains half of the a→b length.
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), c,
                                    outLink.getToNode(), outLink.getModes(),
                                    outLink.getFreespeed(), outLink.getCapacity(),
                                    outLink.getLength() + (counterLength / 2), outLink.getNumberOfLanes());
                            List<Link> inlinks = allInLinks.get(outLink.getToNode());
                            inlinks.remove(outLink);
                            inlinks.add(newLink);

                            cOutLinks.add(newLink);
                            handledLinks.add(outLink);
                            Id originalLinkId = this.originalLinkId.get(outLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = outLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }
                    // move inlinks of b to c
                    for (Link inLink : bInLinks) {
                        if (inLink != link) {
                            Link newLink = new LinkImpl(Id.create(prefix + linkCounter++), inLink.getFromNode(),
                                    c, inLink.getModes(), inLink.getFreespeed(), inLink.getCapacity(),
                                    inLink.getLength() + (link.getLength() / 2), inLink.getNumberOfLanes());
                            List<Link> outlinks = allOutLinks.get(inLink.getFromNode());
                            outlinks.remove(inLink);
                            outlinks.add(newLink);

                            cInLinks.add(newLink);
                            handledLinks.add(inLink);
                            Id originalLinkId = this.originalLinkId.get(inLink.getId());
                            if (originalLinkId == null) {
                                originalLinkId = inLink.getId();
                            }
                            this.originalLinkId.put(newLink.getId(), originalLinkId);
                        }
                    }

                    // Both endpoints go. The contracted link and its reverse vanish with their
                    // lists, because the loops above skipped them.
                    allOutLinks.remove(a);
                    allInLinks.remove(a);
                    allOutLinks.remove(b);
                    allInLinks.remove(b);
                }
            }
        }
        return removedCounter;
    }

    /**
     * Replaces each group of links that share both from-node and to-node with one link. The member
     * with the lowest road-type priority number supplies the id, capacity, speed, lanes, modes and
     * road type, and the length is the mean over the group. Road types are read from the source
     * link attributes by each link's current id.
     */
    public NetworkThinner mergeParallelLinksConsideringRoadTypes() {
        List<Link> links = new ArrayList<Link>(1000);
        for (List<Link> outLinks : allOutLinks.values()) {
            links.addAll(outLinks);
        }

        HashSet<Link> handledLinks = new HashSet<Link>();

        List<Link> candidates = new ArrayList<>();
        for (Link link : links) {
            if (handledLinks.contains(link)) {
                continue;
            }
            Node fromNode = link.getFromNode();
            Node toNode = link.getToNode();
            candidates.clear();
            Id linkId = link.getId();
            double capacity = link.getCapacity();
            double sumLength = link.getLength();
            double freespeed = link.getFreespeed();
            double numberOfLanes = link.getNumberOfLanes();
            String modes = link.getModes();
            String roadType = srcLinkAttributes.getAttribute(linkId.toString(), "roadType").toString();
            int roadTypePriority = getRoadTypPriority(roadType);
            //are there other links between the same nodes?
            for (Link oLink : allOutLinks.get(fromNode)) {
                if (oLink != link && oLink.getToNode().equals(toNode)) {
                    candidates.add(oLink);
                    String oRoadType = srcLinkAttributes.getAttribute(oLink.getId().toString(), "roadType").toString();
                    int oRoadTypePriority = getRoadTypPriority(oRoadType);
                    // Only a strictly lower number wins, so among equal priorities the earlier
                    // link keeps its values. Example: a primary link (5) with a parallel motorway
                    // link (1) yields the motorway link's id and values.
                    if (oRoadTypePriority < roadTypePriority) {
                        linkId = oLink.getId();
                        capacity = oLink.getCapacity();
                        freespeed = oLink.getFreespeed();
                        numberOfLanes = oLink.getNumberOfLanes();
                        modes = oLink.getModes();
                        roadType = oRoadType;
                        roadTypePriority = oRoadTypePriority;
                    }
                    // Length is summed over every group member, whichever one supplies the other
                    // values.
                    sumLength += oLink.getLength();

                }
            }
            if (! candidates.isEmpty()) {
                // Marks the other members so the outer loop skips them when it reaches them in the
                // snapshot; link itself needs no mark, since each snapshot entry is visited once.
                handledLinks.addAll(candidates);
                candidates.add(link);
                // Example: parallel lengths 100 and 120 give a merged length of 110.
                int linkCount = candidates.size();
                allOutLinks.get(fromNode).removeAll(candidates);
                allInLinks.get(toNode).removeAll(candidates);
                Link newLink = new LinkImpl(linkId, fromNode,
                        toNode, modes,
                        freespeed, capacity,
                        sumLength / linkCount, numberOfLanes);
                // Writes the winning road type back to the source attributes under the chosen id,
                // so get() copies it onto the merged link.
                srcLinkAttributes.putAttribute(linkId.toString(), "roadType", roadType);
                allOutLinks.get(fromNode).add(newLink);
                allInLinks.get(toNode).add(newLink);

            }

        }
        return this;
    }

    /**
     * Replaces each group of parallel links with one link that keeps the first-seen link's id,
     * modes and lanes, sums the capacities and averages freespeed and length. Example: capacities
     * 1000 and 1500, speeds 10 and 20 and lengths 100 and 120 give 2500, 15 and 110.
     */
    public NetworkThinner mergeParallelLinks() {
        List<Link> links = new ArrayList<Link>(1000);
        for (List<Link> outLinks : allOutLinks.values()) {
            links.addAll(outLinks);
        }

        HashSet<Link> handledLinks = new HashSet<Link>();

        List<Link> candidates = new ArrayList<>();
        for (Link link : links) {
            if (handledLinks.contains(link)) {
                continue;
            }
            Node fromNode = link.getFromNode();
            Node toNode = link.getToNode();
            candidates.clear();

            double sumCapacity = link.getCapacity();
            double sumLength = link.getLength();
            double sumFreespeed = link.getFreespeed();
            //are there other links between the same nodes?
            for (Link oLink : allOutLinks.get(fromNode)) {
                if (oLink != link && oLink.getToNode().equals(toNode)) {
                    candidates.add(oLink);
                    sumCapacity += oLink.getCapacity();
                    sumLength += oLink.getLength();
                    sumFreespeed += oLink.getFreespeed();
                }
            }
            if (! candidates.isEmpty()) {
                handledLinks.addAll(candidates);
                candidates.add(link);
                int linkCount = candidates.size();
                allOutLinks.get(fromNode).removeAll(candidates);
                allInLinks.get(toNode).removeAll(candidates);

                Link newLink = new LinkImpl(link.getId(), fromNode,
                        toNode, link.getModes(),
                        sumFreespeed / linkCount, sumCapacity,
                        sumLength / linkCount, link.getNumberOfLanes());
                allOutLinks.get(fromNode).add(newLink);
                allInLinks.get(toNode).add(newLink);

            }
        }
        return this;
    }

    /**
     * Drops links whose capacity is strictly below minCapacity; a link exactly at the limit stays.
     * Nodes are not removed here, but get() leaves out any node that ends up with no links.
     */
    public NetworkThinner removeLowCapacityLinks(double minCapacity) {
        List<Link> links = new ArrayList<Link>(1000);
        for (List<Link> outLinks : allOutLinks.values()) {
            links.addAll(outLinks);
        }

        for (Link link : links) {
            if (link.getCapacity() < minCapacity) {
                allOutLinks.get(link.getFromNode()).remove(link);
                allInLinks.get(link.getToNode()).remove(link);
            }
        }
        return this;
    }

    /**
     * Drops self-loops. From-node and to-node are the same, so the in and out lists touched both
     * belong to that node.
     */
    public NetworkThinner removeLoopLinks() {
        List<Link> links = new ArrayList<Link>(1000);
        for (List<Link> outLinks : allOutLinks.values()) {
            links.addAll(outLinks);
        }

        for (Link link : links) {
            if (link.getFromNode().equals(link.getToNode())) {
                allInLinks.get(link.getFromNode()).remove(link);
                allOutLinks.get(link.getToNode()).remove(link);
            }
        }
        return this;
    }

    /**
     * Ranks a road type string; a lower number wins in mergeParallelLinksConsideringRoadTypes.
     * Exact names get 1 to 17, and their c_ forms get 31 to 47, which is 30 higher; unknown gets
     * 60, c_unknown 61, any other string starting with proposed 98, and everything else 99. A null
     * argument throws NullPointerException at the first equals call.
     */
    public int getRoadTypPriority(String roadType) {
        if (roadType.equals("motorway")) {
            return 1;
        }
        if (roadType.equals("motorway_link")) {
            return 2;
        }
        if (roadType.equals("trunk")) {
            return 3;
        }
        if (roadType.equals("trunk_link")) {
            return 4;
        }
        if (roadType.equals("primary")) {
            return 5;
        }
        if (roadType.equals("secondary")) {
            return 6;
        }
        if (roadType.equals("primary_link")) {
            return 7;
        }
        if (roadType.equals("tertiary")) {
            return 8;
        }
        if (roadType.equals("secondary_link")) {
            return 9;
        }
        if (roadType.equals("ferry")) {
            return 10;
        }
        if (roadType.equals("residential")) {
            return 11;
        }
        if (roadType.equals("living_street")) {
            return 12;
        }
        if (roadType.equals("service")) {
            return 13;
        }
        if (roadType.equals("footcycleway")) {
            return 14;
        }
        if (roadType.equals("cycleway")) {
            return 15;
        }
        if (roadType.equals("steps")) {
            return 16;
        }
        if (roadType.equals("footway")) {
            return 17;
        }
        if (roadType.equals("c_motorway")) {
            return 31;
        }
        if (roadType.equals("c_motorway_link")) {
            return 32;
        }
        if (roadType.equals("c_trunk")) {
            return 33;
        }
        if (roadType.equals("c_trunk_link")) {
            return 34;
        }
        if (roadType.equals("c_primary")) {
            return 35;
        }
        if (roadType.equals("c_secondary")) {
            return 36;
        }
        if (roadType.equals("c_primary_link")) {
            return 37;
        }
        if (roadType.equals("c_tertiary")) {
            return 38;
        }
        if (roadType.equals("c_secondary_link")) {
            return 39;
        }
        if (roadType.equals("c_ferry")) {
            return 40;
        }
        if (roadType.equals("c_residential")) {
            return 41;
        }
        if (roadType.equals("c_living_street")) {
            return 42;
        }
        if (roadType.equals("c_service")) {
            return 43;
        }
        if (roadType.equals("c_footcycleway")) {
            return 44;
        }
        if (roadType.equals("c_cycleway")) {
            return 45;
        }
        if (roadType.equals("c_steps")) {
            return 46;
        }
        if (roadType.equals("c_footway")) {
            return 47;
        }
        if (roadType.equals("unknown")) {
            return 60;
        }
        if (roadType.equals("c_unknown")) {
            return 61;
        }
        // Tested after all exact names, so it only catches strings not matched above.
        if (roadType.startsWith("proposed")) {
            return 98;
        }
        return 99;
    }

    // ids of newly created nodes/links mapped to the ids they were derived from, used to copy attributes
    private Map<Id, Id> originalNodeId = new HashMap<>();
    private Map<Id, Id> originalLinkId = new HashMap<>();
    /**
     * Attribute containers of the source network, read by get(); srcLinkAttributes is also written
     * by mergeParallelLinksConsideringRoadTypes.
     */
    private ObjectAttributes srcNodeAttributes;
    private ObjectAttributes srcLinkAttributes;

}
