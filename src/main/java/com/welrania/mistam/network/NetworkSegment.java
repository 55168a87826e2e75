package com.welrania.mistam.network;

import com.welrania.utils.data.Id;

import java.util.List;

/**
 * A Segment is part of the network (group of links) that is characterized by a start and endpoint
 * with no network nodes in between.
 */
public class NetworkSegment {
	
	private Id id;
	private List<Link> segmentLinks;
	private Node startNode;
	private Node endNode;
	/**
	 * -99999 marks a value that has not been computed or set yet.
	 */
	private double length = -99999.;
	private double gradient = -99999.;
	private double curvyness = -99999.;
	private String location = "notAssigned";
	
	public NetworkSegment(Id id, List<Link> segmentLinks, Node startNode, Node endNode) {
		this.id = id;
		// The list is kept by reference, so later changes to it also change this segment.
		this.segmentLinks = segmentLinks;
		this.startNode = startNode;
		this.endNode = endNode;		
	}
	
	public  Id getId() {
		return id;
	}
	
	public List<Link> getSegmentLinks() {
		return segmentLinks;
	}

	public Node getStartNode() {
		return startNode;
	}

	public Node getEndNode() {
		return endNode;
	}
	
	/**
	 * The length is computed on first use and cached. Later changes to the links are not reflected
	 * until calcSegmentLength is called again.
	 */
	public double getLength() {
		if(this.length == -99999.) {
			calcSegmentLength();
			return length;
		}
		return length;
	}

	/**
	 * calculate the length of the network segment by summing up link lengths.
	 * 
	 */
	public void calcSegmentLength() {
		
		// An empty link list gives a length of 0.
		double segmentLength = 0;		
		for(Link link : this.segmentLinks)
			segmentLength+=link.getLength();
		
		this.length = segmentLength;
		
	}

	public double getGradient() {
		return gradient;
	}

	public void setGradient(double gradient) {
		this.gradient = gradient;
	}

	public double getCurvyness() {
		return curvyness;
	}

	public void setCurvyness(double curvyness) {
		this.curvyness = curvyness;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	

}
