/*
 * Tests MatsimNetworkReader on v1 and v2 network files, both plain and gzipped, through readFile
 * and the callback-based streamFile, and checks that a network written by MatsimNetworkXmlV2Writer
 * reads back unchanged. Every file starts from the single V2 text; the v1 file is made by renaming
 * the DOCTYPE. Parsed networks are reduced by elements to sorted strings and compared with
 * ELEMENTS, so the comparison does not depend on the order in which getNodes or getLinks return
 * their items.
 */
package com.welrania.mistam.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.UncheckedIOException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatsimNetworkReaderTest {

	/**
	 * JUnit injects a fresh directory for each test, and write puts all of that test's files
	 * there.
	 */
	@TempDir
	Path dir;

	/**
	 * One text covers a network-level attribute, an escaped &amp;, a node without z, a fractional
	 * permlanes, all four attribute classes and a link without attributes.
	 */
	private static final String V2 = """
			<?xml version="1.0" encoding="UTF-8"?>
			<!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/network_v2.dtd">
			<network>
				<attributes><attribute name="crs" class="java.lang.String">EPSG:2056</attribute></attributes>
				<nodes>
					<node id="1" x="0.0" y="0.5">
						<attributes><attribute name="t" class="java.lang.String">a &amp; b</attribute></attributes>
					</node>
					<node id="2" x="1000" y="0" z="5.5"/>
				</nodes>
				<links capperiod="01:00:00">
					<link id="a" from="1" to="2" length="1000" capacity="1800" freespeed="12.5" permlanes="1.5" modes="car,bus">
						<attributes>
							<attribute name="n" class="java.lang.Integer">7</attribute>
							<attribute name="l" class="java.lang.Long">12345678901</attribute>
							<attribute name="d" class="java.lang.Double">0.25</attribute>
							<attribute name="b" class="java.lang.Boolean">true</attribute>
						</attributes>
					</link>
					<link id="b" from="2" to="1" length="900" capacity="600" freespeed="8.5" permlanes="1" modes="pt"/>
				</links>
			</network>
			""";

	/**
	 * Sorted, so the links come before the nodes. Node 1 has no z and is expected as NaN. Values
	 * written as integers, such as 1000, print as 1000.0 because the getters return doubles.
	 */
	private static final List<String> ELEMENTS = List.of("link a 1 2 1000.0 1800.0 12.5 1.5 car,bus",
			"link b 2 1 900.0 600.0 8.5 1.0 pt", "node 1 0.0 0.5 NaN", "node 2 1000.0 0.0 5.5");

	private String write(String name, String xml) throws IOException {
		Path file = dir.resolve(name);
		// A name ending in ".gz" selects gzip. try-with-resources closes the GZIPOutputStream,
		// which writes the gzip trailer; without that close the file would be cut short.
		try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(Files.newOutputStream(file))
				: Files.newOutputStream(file)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return file.toString();
	}

	/** Every node and link with its values, sorted. */
	private static List<String> elements(Network network) {
		List<String> lines = new ArrayList<>();
		for (Node n : network.getNodes()) {
			lines.add("node " + n.getId() + " " + n.getX() + " " + n.getY() + " " + n.getZ());
		}
		for (Link l : network.getLinks()) {
			lines.add("link " + l.getId() + " " + l.getFromNode().getId() + " " + l.getToNode().getId() + " "
					+ l.getLength() + " " + l.getCapacity() + " " + l.getFreespeed() + " " + l.getNumberOfLanes() + " "
					+ l.getModes());
		}
		// A null comparator sorts by the strings' natural order.
		lines.sort(null);
		return lines;
	}

	private static void assertAttributes(Network network) {
		// The entity &amp; must come back decoded as "&".
		assertEquals(Map.of("t", "a & b"), network.getNodeAttributes().getAttributes("1"));
		// Map.equals compares the boxed types too, so 7 must be an Integer, 12345678901 a Long,
		// 0.25 a Double and true a Boolean, exactly as each class attribute declares.
		assertEquals(Map.of("n", 7, "l", 12345678901L, "d", 0.25, "b", true),
				network.getLinkAttributes().getAttributes("a"));
		// Elements without attributes are expected to give null, not an empty map.
		assertEquals(null, network.getNodeAttributes().getAttributes("2"));
		assertEquals(null, network.getLinkAttributes().getAttributes("b"));
	}

	@Test
	void readsV1AndGzippedV2Files() throws IOException {
		// the v1 layout has no attributes: the v1 reader passes over them
		Network v1 = new MatsimNetworkReader().readFile(write("v1.xml", V2.replace("network_v2", "network_v1")));
		// Even though it skips attributes, the v1 read still yields every node and link value.
		assertEquals(ELEMENTS, elements(v1));
		assertEquals(null, v1.getLinkAttributes().getAttributes("a"));
		// The link's to node must be the same Node object the network holds, not an equal copy.
		assertSame(TestNetworks.node(v1, "2"), TestNetworks.link(v1, "a").getToNode());

		Network v2 = new MatsimNetworkReader().readFile(write("v2.xml.gz", V2));
		assertEquals(ELEMENTS, elements(v2));
		assertAttributes(v2);
	}

	@Test
	void cutOffFileGivesUncheckedIOException() throws IOException {
		// Cutting the text just before "<links" leaves the XML unclosed, and the reader is
		// expected to throw the project's UncheckedIOException.
		String file = write("cut.xml", V2.substring(0, V2.indexOf("<links")));
		assertThrows(UncheckedIOException.class, () -> new MatsimNetworkReader().readFile(file));
	}

	@Test
	void streamsElementsInFileOrder() throws IOException {
		// streamFile builds no Network and only calls the handler, so the collected lines show the
		// exact order of the calls.
		List<String> seen = new ArrayList<>();
		new MatsimNetworkReader().streamFile(write("v2.xml", V2), new MatsimNetworkReader.NetworkElementHandler() {
			public void handleNode(String id, double x, double y, double z) {
				seen.add("node " + id + " " + x + " " + y + " " + z);
			}

			public void handleLink(String id, String from, String to, double length, double capacity,
					double freespeed, double lanes, String modes) {
				seen.add("link " + id + " " + from + " " + to + " " + length + " " + capacity + " " + freespeed + " "
						+ lanes + " " + modes);
			}

			public void handleNodeAttribute(String id, String name, Object value) {
				seen.add("node " + id + " " + name + "=" + value);
			}

			public void handleLinkAttribute(String id, String name, Object value) {
				seen.add("link " + id + " " + name + "=" + value);
			}
		});
		// The expected order is node 1, its attribute, node 2, link a, link a's four attributes in
		// file order, and link b. The network-level crs attribute produces no call, since the
		// handler has no method for it.
		assertEquals(List.of(ELEMENTS.get(2), "node 1 t=a & b", ELEMENTS.get(3), ELEMENTS.get(0), "link a n=7",
				"link a l=12345678901", "link a d=0.25", "link a b=true", ELEMENTS.get(1)), seen);
	}

	@Test
	void writtenNetworkReadsBackTheSame() throws IOException {
		Network original = new MatsimNetworkReader().readFile(write("v2.xml", V2));
		File out = dir.resolve("out.xml.gz").toFile();
		// The output is written gzipped, so the read-back also goes through the compressed path.
		new MatsimNetworkXmlV2Writer(original).writeFile(out);
		Network copy = new MatsimNetworkReader().readFile(out.getPath());
		assertEquals(ELEMENTS, elements(copy));
		assertAttributes(copy);
	}

}
