/*
 * Builds a new network whose nodes are the source nodes passed through a coordinate transformation
 * and then rounded by round2, keeping node and link ids, link properties and the copied per-object
 * attributes. Nodes are copied first and links second, because each new link is wired to the
 * reprojected nodes, which are looked up by id in the destination network. Two counters report how
 * many nodes and how many links were processed.
 */
package com.welrania.mistam.network;

import com.welrania.utils.data.Counter;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.geotools.CoordinateTransformation;

import org.locationtech.jts.geom.Coordinate;

/**
 * Utility class to reproject a network to another coordinate system.
 *
 */
public class ReprojectNetwork {
	
	/**
	 * Reprojects a network
	 * 
	 * @param transformation the transformation from the source to the destination
	 *     coordinate system
	 * @param srcNet the source network
	 * @return a reprojected network
	 */
	public static Network reproject(CoordinateTransformation transformation, Network srcNet){
		Counter nc = new Counter("node #");
		ObjectAttributes srcLinkAttributes = srcNet.getLinkAttributes();
		ObjectAttributes srcNodeAttributes = srcNet.getNodeAttributes();
		NetworkImpl network = new NetworkImpl();
		
		ObjectAttributes destLinkAttributes = network.getLinkAttributes();
		ObjectAttributes destNodeAttributes = network.getNodeAttributes();
		

		// Reproject nodes
		Coordinate coord = new Coordinate();
		for (Node srcNode : srcNet.getNodes()) {
			nc.incCounter();
			// The transformation writes its result into coord, which is reused for every node;
			// only x and y are transformed.
			transformation.reproject(srcNode.getX(), srcNode.getY(), coord);
			NodeImpl node = new NodeImpl(srcNode.getId(), round2(coord.x), round2(coord.y));
			network.addNode(node);
			ObjectAttributeUtils.copyAttributes(srcNodeAttributes, destNodeAttributes, srcNode.getId().toString());
		}
		nc.printCounter();
		
		
		Counter lc = new Counter("link #");
		for (Link srcLink : srcNet.getLinks()) {
			lc.incCounter();
			Node fromNode = network.getNode(srcLink.getFromNode().getId());
			Node toNode = network.getNode(srcLink.getToNode().getId());
			// Freespeed, capacity, length and lane count are copied unchanged, so length is not
			// recomputed from the new coordinates.
			LinkImpl link = new LinkImpl(srcLink.getId(), fromNode, toNode, srcLink.getModes(), srcLink.getFreespeed(), srcLink.getCapacity(),
					srcLink.getLength(), srcLink.getNumberOfLanes());
			
			network.addLink(link);
			
			ObjectAttributeUtils.copyAttributes(srcLinkAttributes, destLinkAttributes, srcLink.getId().toString());
		}
		lc.printCounter();
		
		return network;
	}


    /**
     * Truncates values outside [-200, 200] to two decimals; the long cast drops the rest toward
     * zero, so 1234.5678 becomes 1234.56 and -1234.5678 becomes -1234.56. Values inside the range,
     * such as 47.123456 or exactly 200.0, are returned unchanged.
     */
    private static double round2(double val) {
        if (val>200.0 || val < -200.0) {
            val = (long)(val*100.0) / 100.0;
        }
        return val;
    }


	
	
}
