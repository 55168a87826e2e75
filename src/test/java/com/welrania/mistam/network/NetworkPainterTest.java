package com.welrania.mistam.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NetworkPainterTest {

	/** The rows of the image's middle column that are not white. */
	private static List<Integer> paintedRows(BufferedImage image) {
		List<Integer> rows = new ArrayList<>();
		for (int y = 0; y < image.getHeight(); y++) {
			if ((image.getRGB(image.getWidth() / 2, y) & 0xffffff) != 0xffffff) {
				rows.add(y);
			}
		}
		return rows;
	}

	@Test
	void linkWidthsArePixelsWhateverTheNetworkUnits() {
		// 5 km by 1 km, and the same network 100 times smaller, also off whole units; the middle column
		// crosses link ab only
		for (String nodes : List.of("a 0 0; b 5000 0; c 5000 1000", "a 0 0; b 50 0; c 50 10",
				"a 0.5 0.5; b 50.5 0.5; c 50.5 10.5")) {
			NetworkImpl network = TestNetworks.build(nodes, "ab a b car 500 1; bc b c car 100 1");
			// fewer than 100 links: the table's width times 3.5, so 7 px for ab
			BufferedImage image = NetworkPainter.renderLinks(network, 400, 400, Link::getCapacity,
					new Object[] { 0, Color.BLACK }, new Object[] { 0, 0, 1000, 4 });
			List<Integer> rows = paintedRows(image);
			assertEquals(7, rows.size(), 1, nodes);
			// y runs up: the link at y 0 lies below the middle, where the centred network puts it
			assertEquals(236, rows.get(rows.size() / 2), 1, nodes);
			assertEquals(rows.get(rows.size() - 1) - rows.get(0) + 1, rows.size(), nodes);
		}
	}

	@Test
	void nodesAreDrawnInTheirBucketColour() {
		// in metres and 100 times smaller, where a node is less than one unit wide
		for (double unit : new double[] { 1, 0.01 }) {
			NetworkImpl network = TestNetworks.build("a 0 0; b " + 5000 * unit + " 0; c " + 2500 * unit + " "
					+ 1000 * unit, "ab a b car 500 1");
			BufferedImage image = NetworkPainter.renderNodes(network, 400, 400, n -> n.getX() / unit,
					new Object[] { 0, Color.RED, 2500, Color.BLUE });
			// node a sits at pixel (18, 236), c at (200, 164)
			Color a = new Color(image.getRGB(18, 236));
			Color c = new Color(image.getRGB(200, 164));
			assertTrue(a.getRed() > 200 && a.getBlue() < 50, a.toString());
			assertTrue(c.getRed() < 50 && c.getBlue() > 200, c.toString());
			assertEquals(Color.WHITE.getRGB(), image.getRGB(200, 200));
		}
	}

}
