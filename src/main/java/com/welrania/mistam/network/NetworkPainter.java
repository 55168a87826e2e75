package com.welrania.mistam.network;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import javax.imageio.ImageIO;

/**
 * Static helpers that draw a network into an ARGB image, mapping network coordinates to pixels.
 */
public class NetworkPainter {

	/**
	 * Renders the nodes of a network.
	 * 
	 * @param network Nodes to be drawn.
	 * @param imgWidth width of target image
	 * @param imgHeight height of target image
	 * @param nodeToValue function mapping node to color value that is later compared with the buckets provided in the
	 * 	colors-array to determine which color should be used.
	 * @param colors array defining color values: bucket upper bound, color (RGB), repeated, e.g.
	 * 	double lowerBound = 0.0, Color color = Color.BLUE, double bucketTwo = 1000, Color colorTwo = Color.YELLOW, ...
	 * @return image to be written to disk.
	 * 
	 */
	public static BufferedImage renderNodes(Network network, int imgWidth, int imgHeight,
			ToDoubleFunction<Node> nodeToValue, final Object[] colors) {
		Node[] nodes = network.getNodes();
		int nodeCount = nodes.length;

		return renderNetwork(network, imgWidth, imgHeight, (g2d, scale) -> {
			// adapt to network size
			double nodeSize = (nodeCount < 100 ? 3 : (nodeCount < 2000 ? 2f : 1f)) / scale;
			for (Node node : nodes) {
				double nodeValue = nodeToValue.applyAsDouble(node);
				g2d.setColor(getColor(nodeValue, colors));
				// Shifting by half the size centres the oval on the node instead of using the node
				// as its top-left corner.
				g2d.fill(new Ellipse2D.Double(node.getX() - nodeSize / 2., node.getY() - nodeSize / 2., nodeSize,
						nodeSize));
			}
		});
	}

	public static BufferedImage renderNodes(Network network, int imgWidth, int imgHeight, ToDoubleFunction<Node> nodeToValue, final Object[] colors, int nodeSizeFactor) {
		Node[] nodes = network.getNodes();
		int nodeCount = nodes.length;

		return renderNetwork(network, imgWidth, imgHeight, (g2d, scale) -> {
			// adapt to network size
			double nodeSize = (nodeCount < 100 ? 3 : (nodeCount < 2000 ? 2f : 1f)) / scale;
			nodeSize = nodeSize * nodeSizeFactor;

			for (Node node : nodes) {
				double nodeValue = nodeToValue.applyAsDouble(node);
				g2d.setColor(getColor(nodeValue, colors));
				g2d.fill(new Ellipse2D.Double(node.getX() - nodeSize / 2., node.getY() - nodeSize / 2., nodeSize,
						nodeSize));
			}
		});
	}


	/**
	 * Renders links with colors and color widths given as parameter.
	 * 
	 * @see NetworkPainter#renderNodes(Network, int, int, ToDoubleFunction, Object[])
	 * 
	 * @return image to be written to disk.
	 * 
	 */
	public static BufferedImage renderLinks(Network network, int imgWidth, int imgHeight,
			ToDoubleFunction<Link> linkToValue, final Object[] colors, final Object[] widths) {
		Link[] links = network.getLinks();
		int linkCount = links.length;

		// "sort" links according to the values given by the link-to-value function.
		// -> better visual effect when drawn, since more important links are drawn
		// on top of the less important ones.
		Arrays.sort(links, (l1, l2) -> {
			double value1 = linkToValue.applyAsDouble(l1);
			double value2 = linkToValue.applyAsDouble(l2);
			return Double.compare(value1, value2);
		});

		return renderNetwork(network, imgWidth, imgHeight, (g2d, scale) -> {
			// adapt to network size
			float strokeFactor = (linkCount < 100 ? 3.5f : (linkCount < 2000 ? 2f : 1f));
			g2d.setStroke(new BasicStroke(0.8f * strokeFactor));
			for (Link link : links) {
				Node fromNode = link.getFromNode();
				Node toNode = link.getToNode();
				double linkValue = linkToValue.applyAsDouble(link);
				g2d.setColor(getColor(linkValue, colors));
				// This stroke replaces the one set before the loop, so each link gets its own
				// width from the widths table.
				g2d.setStroke(new BasicStroke((float) (getWidth(linkValue, widths) * strokeFactor / scale)));
				g2d.draw(new Line2D.Double(fromNode.getX(), fromNode.getY(), toNode.getX(), toNode.getY()));
			}
		});
	}

	public interface ScaledPainter {
		public void paint(Graphics2D g2d, double scale);
	}

	/**
	 * Takes care of creating drawing-context (e.g. scaling).
	 */
	private static BufferedImage renderNetwork(Network network, int imgWidth, int imgHeight,
			ScaledPainter scaledPainter) {
		NetworkHelper.BoundingBoxSummary bbox = NetworkHelper.getBoundingBoxSummary(network);

		// enlarge bbox by a small proportion on all sides
		double dx = bbox.maxX - bbox.minX;
		double dy = bbox.maxY - bbox.minY;
		dx *= 0.05;
		dy *= 0.05;

		double minX = bbox.minX - dx;
		double maxX = bbox.maxX + dx;
		double minY = bbox.minY - dy;
		double maxY = bbox.maxY + dy;

		// determine scale that can be applied to all axes
		double xScale = imgWidth / (maxX - minX);
		double yScale = imgHeight / (maxY - minY);
		if (xScale < yScale) {
			yScale = xScale;			
			// -> yDirection has "more space", so we can shift minY
			// such that network is not bottom-aligned but centered vertically.
			double yShiftInPixel = (imgHeight - (maxY - minY) * yScale) / 2;
			minY -= yShiftInPixel / yScale;
		} else {
			xScale = yScale;
			// -> xDirection has "more space", so we can shift minX s.t. not left-aligned but centered horizontally:
			double xShiftInPixel = (imgWidth - (maxX - minX) * xScale) / 2;
			minX -= xShiftInPixel / xScale;
		}
		
		BufferedImage image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// prepare background
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, imgWidth, imgHeight);

		// first move the origin! s.t. minX is "at the left"
		g2d.translate(-minX * xScale, +minY * yScale);

		// to then scale all coordinates accordingly
		g2d.scale(xScale, -yScale); // invert y axis to make visuals similar to standard map

		// finally we need to shift back to the top because the network
		// uses a different coordinate system than java
		g2d.translate(0, -imgHeight / yScale);

		// draw
		g2d.setColor(Color.BLACK);
		// xScale equals yScale here, since both branches above set them equal.
		scaledPainter.paint(g2d, xScale);
		
		g2d.dispose();
		return image;
	}

	/**
	 * colors holds pairs of (ascending upper bound, Color). Values below the first bound get the
	 * first colour, and values at or above the last bound get the last. In between, RGB is
	 * interpolated linearly. For example, with bounds 0 at grey 200 and 600 at grey 150, the value
	 * 300 gives 175. Bounds may be any Number, but other types fail the casts.
	 */
	public static Color getColor(double value, Object[] colors) {
		for (int i = 0; i < colors.length; i += 2) {
			double upper = ((Number) colors[i]).doubleValue();
			if (value < upper) {
				if (i == 0) {
					return (Color) colors[1];
				}
				Color color1 = (Color) colors[i - 1];
				Color color2 = (Color) colors[i + 1];
				double lower = ((Number) colors[i - 2]).doubleValue();
				double share = (value - lower) / (upper - lower);

				return new Color((int) (color1.getRed() + share * (color2.getRed() - color1.getRed())),
						(int) (color1.getGreen() + share * (color2.getGreen() - color1.getGreen())),
						(int) (color1.getBlue() + share * (color2.getBlue() - color1.getBlue())));
			}
		}
		return (Color) colors[colors.length - 1];
	}

	/**
	 * This uses the same pair scheme as getColor, with numeric widths in place of colours.
	 */
	public static double getWidth(double value, Object[] widths) {
		for (int i = 0; i < widths.length; i += 2) {
			double upper = ((Number) widths[i]).doubleValue();
			if (value < upper) {
				if (i == 0) {
					return ((Number) widths[1]).doubleValue();
				}
				double width1 = ((Number) widths[i - 1]).doubleValue();
				double width2 = ((Number) widths[i + 1]).doubleValue();
				double lower = ((Number) widths[i - 2]).doubleValue();
				double share = (value - lower) / (upper - lower);

				return width1 + share * (width2 - width1);
			}
		}
		return ((Number) widths[widths.length - 1]).doubleValue();
	}

	/**
	 * To test/demonstrate the network-drawing.
	 * 
	 */
	public static void main(String[] args) throws IOException {
		MatsimNetworkReader nwReader = new MatsimNetworkReader();

		Network network = nwReader.readFile("/Users/Shared/data/vis/zh-pseudo/output_network.xml.gz");
		File outputDirectory = new File("/Users/Shared/data/vis/zh-pseudo/");
		BufferedImage image;

		System.out.println("render capacity.png");
		image = renderLinks(network, 1600, 1600, l -> l.getCapacity(),
				new Object[] { 
						     0,          new Color(200, 200, 200),  
						   600,          new Color(150, 150, 150),  
						   2000,          new Color(100, 100, 100),  
						   6000,          new Color(50, 50, 50) },
				new Object[] { 0, 0.5f,
						   600, 0.75f,
				   		  2000, 1.5f,
						  6000, 3f });
		ImageIO.write(image, "png", new File(outputDirectory, "network-capacity.png"));

		System.out.println("render speed.png");
		image = renderLinks(network, 1600, 1600, l -> l.getFreespeed(),
				new Object[] {
						0,    new Color(81, 0, 143),  
						40 / 3.6,    new Color(131, 24, 192),   
						1,    new Color(38, 132, 252),        
						110 / 3.6,    new Color(35, 250, 23) },
				new Object[] { 0,    0.5f,
						  600, 0.75f,
						 2000, 1.5f,
						 6000, 3f 	});
		ImageIO.write(image, "png", new File(outputDirectory, "network-speed.png"));

		System.out.println("render nodes.png");
		// The min and max of x+y set the outer bucket bounds so that the colour range spans all
		// nodes.
		double min = Double.POSITIVE_INFINITY,
			   max = Double.NEGATIVE_INFINITY;
		for (Node node: network.getNodes()) {
			double value = node.getX() + node.getY();
			if (value < min)
				min = value;
			if (value > max)
				max = value;
		}
		image = renderNodes(network, 1600, 1600, node -> (node.getX() + node.getY()),
				new Object[] {
						min,          new Color(102, 255, 0),   
						min + (max - min) / 3,   new Color(255, 212, 0),
						min + (max - min) / 1.5, new Color(255, 119, 0),
						max,          new Color(255, 0, 0) });
		ImageIO.write(image, "png", new File(outputDirectory, "network-nodes.png"));				
	}
}
