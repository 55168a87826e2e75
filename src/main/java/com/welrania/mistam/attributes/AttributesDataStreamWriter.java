/*
 * Writes an Attributes collection to a DataOutputStream as an int count followed by, per
 * attribute, its name, the class name its converter registers and the serialized value. This is
 * the layout AttributesDataStreamReader reads back.
 */
package com.welrania.mistam.attributes;

import com.welrania.utils.data.StringWriter;

import java.io.DataOutputStream;
import java.io.IOException;

public class AttributesDataStreamWriter {

    private final StringWriter stringWriter;
    private final DataOutputStream stream;
    private final Converter converter = new Converter();

    public AttributesDataStreamWriter(DataOutputStream stream) {
        this.stream = stream;
        this.stringWriter = new StringWriter(stream);
    }

    public void write(
            Attributes attr)
            throws IOException {
        // A null collection is written as a count of zero, which the reader reads back as no
        // attributes.
        if (attr == null) {
            stream.writeInt(0);
            return;
        }
        stream.writeInt(attr.size());
        AttributesUtils.forEachIO(
                attr,
                (name, object) -> {
                    stringWriter.write(name);
                    stringWriter.write(converter.className(object));
                    stringWriter.write(converter.serialize(object));
                });
    }
}
