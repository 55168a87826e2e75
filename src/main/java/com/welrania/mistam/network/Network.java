/*
 * Contract for a graph of nodes and directed links looked up by Id, with separate ObjectAttributes
 * stores for nodes and links keyed by id string.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

public interface Network {

    Node[] getNodes();

    Node getNode(Id id);

    void addNode(Node node);

    void removeNode(Node node);

    Link[] getLinks();

    Link getLink(Id id);

    void addLink(Link link);

    void removeLink(Link link);

    ObjectAttributes getNodeAttributes();

    ObjectAttributes getLinkAttributes();

}
