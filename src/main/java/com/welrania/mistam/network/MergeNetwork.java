/*
 * Combines two networks into a new NetworkImpl, optionally prefixing every id of each source so
 * the two sides can be told apart. The nodes of a source are copied before its links, because each
 * copied link looks up its end nodes in the merged network by the prefixed id. Node and link
 * attributes are not carried over.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

import java.io.File;

public class MergeNetwork {

    /**
     * A null prefix keeps the original Id object; otherwise the prefix is prepended to the id
     * text, e.g. prefix "pt_" and id 12 give pt_12.
     */
    private static Id prefixId(String prefix, Id id) {
        if (prefix == null)
            return id;
        else
            return Id.create(prefix + id.toString());
    }

    public static Network mergeNetworks(Network network1, String prefix1, Network network2, String prefix2) {
        NetworkImpl network = new NetworkImpl();

        for (Node n : network1.getNodes()) {
            network.addNode(new NodeImpl(prefixId(prefix1, n.getId()), n.getX(), n.getY()));
        }

        for (Link l : network1.getLinks()) {
            // Uses the same prefix as the node copy above, so the lookup finds the node created
            // from this link's own end.
            Node fromNode = network.getNode(prefixId(prefix1, l.getFromNode().getId()));
            Node toNode = network.getNode(prefixId(prefix1, l.getToNode().getId()));

            Link newLink = new LinkImpl(prefixId(prefix1, l.getId()), fromNode, toNode,
                    l.getModes(), l.getFreespeed(), l.getCapacity(), l.getLength(), l.getNumberOfLanes());
            network.addLink(newLink);
        }

        for (Node n : network2.getNodes()) {
            network.addNode(new NodeImpl(prefixId(prefix2, n.getId()), n.getX(), n.getY()));
        }

        for (Link l : network2.getLinks()) {
            Node fromNode = network.getNode(prefixId(prefix2, l.getFromNode().getId()));
            Node toNode = network.getNode(prefixId(prefix2, l.getToNode().getId()));

            Link newLink = new LinkImpl(prefixId(prefix2, l.getId()), fromNode, toNode,
                    l.getModes(), l.getFreespeed(), l.getCapacity(), l.getLength(), l.getNumberOfLanes());
            network.addLink(newLink);
        }

        return network;
    }

    public static void main(String[] args) {
        Network network = new MatsimNetworkReader()
                .readFile("/data/data/GeoTwin/scenarios/paris2018_6/04_network_carOnly.xml.gz");
        Network ptNetwork = new MatsimNetworkReader()
                .readFile("/data/data/GeoTwin/scenarios/paris2018_4/04_transit_network.xml.gz");

        // Both prefixes are null, so ids stay exactly as they were in the two source files.
        Network combinedNetwork = mergeNetworks(network, null, ptNetwork, null);

        new MatsimNetworkXmlV2Writer(combinedNetwork).writeFile(new File("/data/data/GeoTwin/scenarios/paris2018_6/05_network_withPT.xml.gz"));

    }
}
