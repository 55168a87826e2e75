/*
 * Serializes a Network to network_v2 XML using the write helpers inherited from AbstractXmlWriter.
 * Both public entry points wrap their target in a BufferedWriter and pass it to write. write emits
 * the header and doctype, then a nodes section, then a links section. Any node or link whose id
 * string has entries in the network's ObjectAttributes gets an attributes block inside its
 * element. The writer is closed when write ends, on success or failure, so each call uses up its
 * target.
 */
package com.welrania.mistam.network;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MatsimNetworkXmlV2Writer extends AbstractXmlWriter {

    private final Network network;


    public MatsimNetworkXmlV2Writer(Network network) {
        this.network = network;
    }


    /**
     * Wraps the stream with the platform default charset, while writeFile asks for UTF-8; the
     * stream is closed once writing ends.
     */
    public void writeStream(OutputStream stream) {
        write(new BufferedWriter(new OutputStreamWriter(stream)));
    }


    /**
     * An IOException from opening the file is rethrown as UncheckedIOException, the same way as
     * failures during writing.
     */
    public void writeFile(File file) {
        try {
            write(IOUtils.getBufferedWriter(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    private void write(BufferedWriter writer) {

        // One Converter serves every attribute of every node and link, giving both the class name
        // for the class attribute and the text content.
        Converter converter = new Converter();

        try {
            // The inherited write helpers go through this field, so it must be set before the head
            // or any tag is written.
            this.writer = writer;

            writeXmlHead();
            writeDoctype("network", "https://www.matsim.org/files/dtd/network_v2.dtd");
            writeStartTag("network", null);

            writeStartTag("nodes", null);
            for (Node node : network.getNodes()) {
                Map<String, Object> nodeAttributes = network.getNodeAttributes().getAttributes(node.getId().toString());
                // A null map and an empty map are treated alike: the node is then written without
                // an attributes block.
                boolean hasAttributes = nodeAttributes != null && !nodeAttributes.isEmpty();

                XmlAttributes nodeXmlAttributes = new XmlAttributes()
                        .add("id", node.getId().toString())
                        .add("x", node.getX())
                        .add("y", node.getY());
                // z is written only for nodes that report one, so two-dimensional nodes carry just
                // id, x and y.
                if (node.hasZ())
                    nodeXmlAttributes.add("z", node.getZ());

                // The last argument is true exactly when no attribute block follows; the matching
                // node end tag is written only inside the branch below.
                writeStartTag("node", nodeXmlAttributes, !hasAttributes);

                if (hasAttributes) {
                    writeStartTag("attributes", null);

                    for (Map.Entry<String, Object> e : nodeAttributes.entrySet()) {
                        String name = e.getKey();
                        Object value = e.getValue();
                        String attributeClass = converter.className(value);
                        String serializedValue = converter.serialize(value);

                        writeStartTag("attribute",
                                new XmlAttributes().add("name", name).add("class", attributeClass));
                        writeContent(serializedValue, false);
                        writeEndTag("attribute");
                    }

                    writeEndTag("attributes");
                    writeEndTag("node");
                }
            }
            writeEndTag("nodes");

            // The links element always carries the fixed capperiod 01:00:00, whatever the link
            // capacities hold.
            writeStartTag("links", new XmlAttributes().add("capperiod", "01:00:00"));
            for (Link link : network.getLinks()) {
                Map<String, Object> linkAttributes = network.getLinkAttributes().getAttributes(link.getId().toString());
                boolean hasAttributes = linkAttributes != null && !linkAttributes.isEmpty();

                // The modes string is written as it stands, and permlanes takes the lane count;
                // the link end tag again appears only in the attribute branch.
                writeStartTag("link",
                        new XmlAttributes()
                                .add("id", link.getId().toString())
                                .add("from", link.getFromNode().getId().toString())
                                .add("to", link.getToNode().getId().toString())
                                .add("length", link.getLength())
                                .add("freespeed", link.getFreespeed())
                                .add("capacity", link.getCapacity())
                                .add("modes", link.getModes())
                                .add("permlanes", link.getNumberOfLanes()),
                        !hasAttributes);

                if (hasAttributes) {
                    writeStartTag("attributes", null);

                    for (Map.Entry<String, Object> e : linkAttributes.entrySet()) {
                        String name = e.getKey();
                        Object value = e.getValue();
                        String attributeClass = converter.className(value);
                        String serializedValue = converter.serialize(value);

                        writeStartTag("attribute",
                                new XmlAttributes().add("name", name).add("class", attributeClass));
                        writeContent(serializedValue, false);
                        writeEndTag("attribute");
                    }

                    writeEndTag("attributes");
                    writeEndTag("link");
                }
            }
            writeEndTag("links");

            writeEndTag("network");

        } catch (IOException e) {
            // Failures during writing surface as UncheckedIOException; the finally block still
            // runs and closes the writer.
            throw new UncheckedIOException(e);

        } finally {
            // Errors while closing are swallowed, so they cannot replace an exception already
            // thrown from the body.
            if (this.writer != null) {
                try {
                    this.writer.close();
                } catch (IOException e) { /* ignore */ }
            }
        }
    }
}
