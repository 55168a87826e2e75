/*
 * Collapses pass-through nodes of a road network into longer links and records which source link
 * ended up in which combined link. simplify copies the network's nodes, links and their attributes
 * into a fresh NetworkImpl. It keeps per-node in-link and out-link lists alongside that copy, then
 * visits each source node once, merging either a single pass-through pair or two opposing pairs
 * when canSimplify allows. Each merge writes source-to-combined id entries into the shared
 * SimplificationData, which cleanSimplificationData then flattens and restricts to source links.
 * copyLinkAttributes finally carries the source attributes over.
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
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkSimplifier {
    private static final Logger LOG = LogManager.getLogger(NetworkSimplifier.class);

    /**
     * Source network; the methods here only call getters on it. removeMergedKeys and
     * copyLinkAttributes look up source link ids in it after the merges.
     */
    private final Network network;

    /**
     * Filled during simplify with an entry for each link consumed by a merge; entries for combined
     * links that were merged again stay until cleanSimplificationData removes them.
     */
    private final SimplificationData simplificationData = new SimplificationData();

    /**
     * Names of link attributes whose values must also match on both links of a pair; while the
     * list is empty, only the link properties are compared.
     */
    private List<String> doNotSimplifyAttributes = new ArrayList<>();
    

    public static class SimplificationData {
        /**
         * Keys are ids of links that vanished in a merge, values the id of the link that replaced
         * them.
         */
        Map<Id, Id> data = new HashMap<>();

        /**
         * Builds a new instance holding both maps; HashMap.putAll lets data2's value win when a
         * key appears in both, and neither argument is modified.
         */
        public static SimplificationData combine(SimplificationData data1, SimplificationData data2) {
            SimplificationData result = new SimplificationData();
            result.data.putAll(data1.data);
            result.data.putAll(data2.data);
            return result;
        }

        public void put(Id sourceLink, Id combinedLink) {
            data.put(sourceLink, combinedLink);
        }

        public Id get(Id sourceLink) {
            return data.get(sourceLink);
        }

        /**
         * Returns the live entry view of the map, so later put calls are visible through it.
         */
        public Iterable<? extends Entry<Id, Id>> entrySet() {
            return data.entrySet();
        }
    }

    public NetworkSimplifier(Network network) {
        this.network = network;
    }

    /**
     * Removes nodes and combines their links by using the following rules.
     * <p>
     * <pre>
     *      -> o ->
     * </pre>
     * and
     * <pre>
     *      -> o <->
     * </pre>
     * <p>
     * A node is preserved if the links to combine differ in capacity, freespeed, modes,
     * number of lanes or any of the do-not-simplify attributes, or if a link from the
     * start to the end of the combined link already exists.
     **/
    public Network simplify() {
        // Attributes are keyed by the object's id string, so each copy below moves the entries of
        // one node or link id.
        ObjectAttributes srcLinkAttributes = network.getLinkAttributes();
        ObjectAttributes srcNodeAttributes = network.getNodeAttributes();

        // Copy the full network into a full simple network.
        NetworkImpl simpleNetwork = new NetworkImpl();

        ObjectAttributes destLinkAttributes = simpleNetwork.getLinkAttributes();
        ObjectAttributes destNodeAttributes = simpleNetwork.getNodeAttributes();
        // These lists, not the network, are consulted during merging so links added and removed
        // earlier in the same pass are seen; every node gets a list up front so lookups by a
        // link's end node find one.
        Map<Node,List<Link>> allOutLinks = new HashMap<>();
        Map<Node,List<Link>> allInLinks = new HashMap<>();

        for (Node node : network.getNodes()) {
            simpleNetwork.addNode(node);
            allOutLinks.put(node, new ArrayList<>(3));
            allInLinks.put(node, new ArrayList<>(3));
            ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes, node.getId().toString());
        }
        // Each link is appended to the lists of both end nodes, which requires those nodes to have
        // been added in the loop above.
        for (Link link : network.getLinks()) {
            simpleNetwork.addLink(link);
            allOutLinks.get(link.getFromNode()).add(link);
            allInLinks.get(link.getToNode()).add(link);
            ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, link.getId().toString());
        }


        // Simplify links
        for (Node node : network.getNodes()) {
            // Iteration is over the source nodes, but the lists reflect earlier merges, so a
            // combined link can be merged again. For links ab, bc, cd with b visited first, ab and
            // bc become sab from a to c; at c, sab and cd become ssab from a to d.
            List<Link> inLinks = allInLinks.get(node);
            List<Link> outLinks = allOutLinks.get(node);

            // pass straight
            if (inLinks.size() == 1 && outLinks.size() == 1) {
                Link inLink = inLinks.get(0);
                Link outLink = outLinks.get(0);

                // The combined link takes id prefix "s", modes, freespeed, capacity and lanes from
                // inLink plus the summed length; canSimplify has already required those properties
                // to match outLink.
                if (canSimplify(node, inLink, outLink, destLinkAttributes, allOutLinks)) {
                    // remove entity from all containers
                    simpleNetwork.removeLink(inLink);
                    simpleNetwork.removeLink(outLink);
                    // Only the far ends' lists need updating: inLink and outLink were the node's
                    // only links, so after this no remaining link starts or ends at the node.
                    allOutLinks.get(inLink.getFromNode()).remove(inLink);
                    allInLinks.get(outLink.getToNode()).remove(outLink);
                    

                    // this creates the combined link
                    LinkImpl combinedLink = new LinkImpl(Id.create("s" + inLink.getId()), inLink.getFromNode(),
                        outLink.getToNode(), inLink.getModes(), inLink.getFreespeed(), inLink.getCapacity(),
                        inLink.getLength() + outLink.getLength(), inLink.getNumberOfLanes());

                    // insert the new combined link into all containers
                    simpleNetwork.addLink(combinedLink);
                    allOutLinks.get(inLink.getFromNode()).add(combinedLink);
                    allInLinks.get(outLink.getToNode()).add(combinedLink);
                    
                    
                    simpleNetwork.removeNode(node);
                    destNodeAttributes.removeAllAttributes(node.getId().toString());

                    // The combined link inherits inLink's attributes in the working set, where
                    // canSimplify reads them for later merges; copyLinkAttributes rewrites
                    // attributes from the source links at the end.
                    ObjectAttributeUtils.copyAttributes(destLinkAttributes, inLink.getId().toString(), destLinkAttributes, combinedLink.getId().toString());
                    destLinkAttributes.removeAllAttributes(inLink.getId().toString());
                    destLinkAttributes.removeAllAttributes(outLink.getId().toString());

                    // Both originals point at the new id; if this combined link is merged again,
                    // mergeIndirection resolves the chain.
                    simplificationData.put(inLink.getId(), combinedLink.getId());
                    simplificationData.put(outLink.getId(), combinedLink.getId());
                }
            }

            // U-turn scenario (a node with two in-links and two out-links, that are partially opposing) 

            if (inLinks.size() == 2 && outLinks.size() == 2) {
                // Two in and two out links merge when they form a two-way road through the node:
                // with a->n, b->n in and n->b, n->a out, the results are a->b and b->a.
                Link inLink1 = inLinks.get(0);
                Link inLink2 = inLinks.get(1);

                Link outLink1 = outLinks.get(0);
                Link outLink2 = outLinks.get(1);

                // This tries inLink1 with outLink1 and inLink2 with outLink2; the else branch
                // tries the crossed pairing, since list order does not tell which in-link
                // continues into which out-link.
                if (canSimplify(node, inLink1, outLink1, inLink2, outLink2, destLinkAttributes, allOutLinks)) {
                    simpleNetwork.removeLink(inLink1);
                    simpleNetwork.removeLink(inLink2);
                    simpleNetwork.removeLink(outLink1);
                    simpleNetwork.removeLink(outLink2);
                    allOutLinks.get(inLink1.getFromNode()).remove(inLink1);
                    allInLinks.get(outLink1.getToNode()).remove(outLink1);
                    
                    allOutLinks.get(inLink2.getFromNode()).remove(inLink2);
                    allInLinks.get(outLink2.getToNode()).remove(outLink2);

                    // Each pair is combined exactly as in the pass-through case, with properties
                    // and attributes from its in-link.
                    LinkImpl combinedLink1 = new LinkImpl(Id.create("s" + inLink1.getId()), inLink1.getFromNode(),
                        outLink1.getToNode(), inLink1.getModes(), inLink1.getFreespeed(), inLink1.getCapacity(),
                        inLink1.getLength() + outLink1.getLength(), inLink1.getNumberOfLanes());
                    simpleNetwork.addLink(combinedLink1);
                    allOutLinks.get(combinedLink1.getFromNode()).add(combinedLink1);
                    allInLinks.get(combinedLink1.getToNode()).add(combinedLink1);
                    
                    LinkImpl combinedLink2 = new LinkImpl(Id.create("s" + inLink2.getId()), inLink2.getFromNode(),
                        outLink2.getToNode(), inLink2.getModes(), inLink2.getFreespeed(), inLink2.getCapacity(),
                        inLink2.getLength() + outLink2.getLength(), inLink2.getNumberOfLanes());
                    simpleNetwork.addLink(combinedLink2);
                    allOutLinks.get(combinedLink2.getFromNode()).add(combinedLink2);
                    allInLinks.get(combinedLink2.getToNode()).add(combinedLink2);

                    simpleNetwork.removeNode(node);
                    destNodeAttributes.removeAllAttributes(node.getId().toString());

                    ObjectAttributeUtils.copyAttributes(destLinkAttributes, inLink1.getId().toString(),
                        destLinkAttributes, combinedLink1.getId().toString());
                    destLinkAttributes.removeAllAttributes(inLink1.getId().toString());
                    destLinkAttributes.removeAllAttributes(outLink1.getId().toString());

                    ObjectAttributeUtils.copyAttributes(destLinkAttributes, inLink2.getId().toString(),
                    destLinkAttributes, combinedLink2.getId().toString());
                    destLinkAttributes.removeAllAttributes(inLink2.getId().toString());
                    destLinkAttributes.removeAllAttributes(outLink2.getId().toString());

                    simplificationData.put(inLink1.getId(), combinedLink1.getId());
                    simplificationData.put(outLink1.getId(), combinedLink1.getId());
                    simplificationData.put(inLink2.getId(), combinedLink2.getId());
                    simplificationData.put(outLink2.getId(), combinedLink2.getId());
                
                } else {
                    // Crossed pairing: inLink1 continues into outLink2 and inLink2 into outLink1.
                    if (canSimplify(node, inLink1, outLink2, inLink2, outLink1, destLinkAttributes, allOutLinks)) {
                        // removes links                
                        simpleNetwork.removeLink(inLink1);
                        simpleNetwork.removeLink(inLink2);
                        simpleNetwork.removeLink(outLink1);
                        simpleNetwork.removeLink(outLink2);
                        allOutLinks.get(inLink1.getFromNode()).remove(inLink1);
                        allInLinks.get(outLink1.getToNode()).remove(outLink1);
                        
                        allOutLinks.get(inLink2.getFromNode()).remove(inLink2);
                        allInLinks.get(outLink2.getToNode()).remove(outLink2);
    
                        // add new links
                        LinkImpl combinedLink1 = new LinkImpl(Id.create("s" + inLink1.getId()), inLink1.getFromNode(),
                            outLink2.getToNode(), inLink1.getModes(), inLink1.getFreespeed(), inLink1.getCapacity(),
                            inLink1.getLength() + outLink2.getLength(), inLink1.getNumberOfLanes());
                        simpleNetwork.addLink(combinedLink1);
                        allOutLinks.get(combinedLink1.getFromNode()).add(combinedLink1);
                        allInLinks.get(combinedLink1.getToNode()).add(combinedLink1);
    
                        LinkImpl combinedLink2 = new LinkImpl(Id.create("s" + inLink2.getId()), inLink2.getFromNode(),
                            outLink1.getToNode(), inLink2.getModes(), inLink2.getFreespeed(), inLink2.getCapacity(),
                            inLink2.getLength() + outLink1.getLength(), inLink2.getNumberOfLanes());
                        simpleNetwork.addLink(combinedLink2);
                        allOutLinks.get(combinedLink2.getFromNode()).add(combinedLink2);
                        allInLinks.get(combinedLink2.getToNode()).add(combinedLink2);
                        
                        // remove old node
                        simpleNetwork.removeNode(node);
                        destNodeAttributes.removeAllAttributes(node.getId().toString());

                        ObjectAttributeUtils.copyAttributes(destLinkAttributes, inLink1.getId().toString(),
                            destLinkAttributes, combinedLink1.getId().toString());
                        destLinkAttributes.removeAllAttributes(inLink1.getId().toString());
                        destLinkAttributes.removeAllAttributes(outLink1.getId().toString());
    
                        ObjectAttributeUtils.copyAttributes(destLinkAttributes, inLink2.getId().toString(),
                        destLinkAttributes, combinedLink2.getId().toString());
                        destLinkAttributes.removeAllAttributes(inLink2.getId().toString());
                        destLinkAttributes.removeAllAttributes(outLink2.getId().toString());

                        // The mapping follows the crossed pairing, so outLink2 maps to
                        // combinedLink1 and outLink1 to combinedLink2.
                        simplificationData.put(inLink1.getId(), combinedLink1.getId());
                        simplificationData.put(outLink2.getId(), combinedLink1.getId());
                        simplificationData.put(inLink2.getId(), combinedLink2.getId());
                        simplificationData.put(outLink1.getId(), combinedLink2.getId());
                    }
                }
            }
        }

        // Clean simplification Data
        cleanSimplificationData();

        // Copy and merge the link attributes
        copyLinkAttributes(simpleNetwork);


        // A separate Network instance is returned; the id mapping stays available through
        // getSimplificationData.
        return simpleNetwork;
    }

    /**
     * Decides whether inLink and outLink may become one link through node. All checks use the
     * current working state, so destLinkAttributes and allOutLinks include combined links from
     * earlier merges.
     */
    private boolean canSimplify(Node node, Link inLink, Link outLink, ObjectAttributes destLinkAttributes, Map<Node,List<Link>> allOutLinks) {
        // A pair leading back to its own start would form a loop, so it is refused; this is what
        // rejects the U-turn pair a->n, n->a.
        if (inLink.getFromNode().equals(outLink.getToNode())) {
            return false;
        }

        // Properties must match exactly because the combined link copies them from inLink alone.
        if (inLink.getCapacity() != outLink.getCapacity()) {
            return false;
        }
        if (inLink.getFreespeed() != outLink.getFreespeed()) {
            return false;
        }
        if (!inLink.getModes().equals(outLink.getModes())) {
            return false;
        }
        if (inLink.getNumberOfLanes() != outLink.getNumberOfLanes()) {
            return false;
        }
        // Self-loops at the node are refused.
        if (inLink.getFromNode().equals(node) || outLink.getToNode().equals(node)) {
            return false;
        }
        
        // Do not simplify if the links differ in any of the do-not-simplify attributes.
        for (String attribute: doNotSimplifyAttributes){
            // Values are compared by string form, and an attribute missing on both links counts as
            // equal.
            String attributeInLink = "";
            if (destLinkAttributes.getAttribute(inLink.getId().toString(), attribute) != null) 
                attributeInLink = destLinkAttributes.getAttribute(inLink.getId().toString(), attribute).toString();
            
            String attributeOutLink = "";
            if (destLinkAttributes.getAttribute(outLink.getId().toString(), attribute) != null) 
            attributeOutLink = destLinkAttributes.getAttribute(outLink.getId().toString(), attribute).toString();
           
            if (!attributeInLink.equals(attributeOutLink)){
                return false;               
            }
        }

        // Merging would add a parallel link between fromNode and toNode, so any existing one,
        // combined links included, blocks it.
        Node fromNode = inLink.getFromNode();
        Node toNode = outLink.getToNode();

        // check that there is no link yet from the fromNode to the toNode

        for (Link link : allOutLinks.get(fromNode)) {
            // Nodes are compared by reference here, unlike the equals checks above.
            if (link.getToNode() ==  toNode) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both pairs must pass on their own and together form opposite directions: inLink1 starts
     * where outLink2 ends and outLink1 ends where inLink2 starts.
     */
    private boolean canSimplify(Node node, Link inLink1, Link outLink1, Link inLink2, Link outLink2, ObjectAttributes destLinkAttributes, Map<Node,List<Link>> allOutLinks) {
        if (!canSimplify(node, inLink1, outLink1,destLinkAttributes, allOutLinks)) {
            return false;
        }
        if (!canSimplify(node, inLink2, outLink2,destLinkAttributes, allOutLinks)) {
            return false;
        }
        return inLink1.getFromNode().equals(outLink2.getToNode()) && outLink1.getToNode().equals(inLink2.getFromNode());
    }

    /**
     * Order matters: flattening needs the intermediate keys that removeMergedKeys deletes
     * afterwards.
     */
    private void cleanSimplificationData() {
        mergeIndirection();
        removeMergedKeys();
    }

    /**
     * Repeats until a full pass finds no value that is itself a key, so each key points at its
     * final link; in the chain example ab->sab with sab->ssab becomes ab->ssab.
     */
    private void mergeIndirection() {
        boolean changed;

        do {
            Set<Id> allKeys = new HashSet<>(simplificationData.data.keySet());

            changed = false;
            for (Id id : allKeys) {
                Id mergedInto = simplificationData.get(id);
                // mergedInto is non-null since id is a key; the second lookup returns null once
                // mergedInto is a final link.
                Id mergedMergedInto = simplificationData.get(mergedInto);

                if (mergedMergedInto != null) {
                    changed = true;
                    simplificationData.put(id, mergedMergedInto);
                }
            }
        } while (changed);
    }

    /**
     * Drops keys that are not links of the source network, such as the intermediate sab, leaving
     * only source-link-to-final-link entries.
     */
    private void removeMergedKeys() {
        Set<Id> allKeys = new HashSet<>(simplificationData.data.keySet());

        for (Id id : allKeys) {
            if (network.getLink(id)==null) {
                simplificationData.data.remove(id);
            }
        }
    }
    
    /**
     * Unmerged links get their source entries again under their own id; each merged source link
     * writes its entries onto its final combined id. When several source links share a key, the
     * value kept depends on putAttribute and the order of network.getLinks().
     */
    private void copyLinkAttributes(Network simpleNetwork) {
        ObjectAttributes simpleAttributes = simpleNetwork.getLinkAttributes();
        ObjectAttributes fullAttributes = network.getLinkAttributes();
        for (Link link : network.getLinks()) {
            // Relies on cleanSimplificationData having run, so the value is already the final link
            // id.
            Id mergedLinkId = simplificationData.get(link.getId());
            if (mergedLinkId == null) {
                String id = link.getId().toString();
                
                Map<String,Object> attrs = fullAttributes.getAttributes(id);
                if (attrs!=null) {
                    for (Entry<String,Object> e : attrs.entrySet()) {
                        simpleAttributes.putAttribute(id, e.getKey(), e.getValue());
                    }
                }
            } else {
                String mergedId = mergedLinkId.toString();

                Map<String, Object> attrs = fullAttributes.getAttributes(link.getId().toString());
                if (attrs!=null) {
                    for (Entry<String, Object> e : attrs.entrySet()) {
                        simpleAttributes.putAttribute(mergedId, e.getKey(), e.getValue());
                    }
                }
            }
        }
        
    }

    /**
     * Returns the live instance, which is complete only after simplify has returned.
     */
    public SimplificationData getSimplificationData() {
        return simplificationData;
    }

    /**
     * Stored by reference and read on each canSimplify call, so it must be set before simplify to
     * have an effect.
     */
    public void setDoNotSimplifyAttributes(List<String> doNotSimplifyAttributes) {
        this.doNotSimplifyAttributes = doNotSimplifyAttributes;
    }

}
