/*
 * Reads back the layout AttributesDataStreamWriter produces: an int count, then three strings per
 * attribute (name, converter class name, serialized value). Each value is decoded through a
 * Converter that holds the default converters and is stored into the given Attributes.
 */
package com.welrania.mistam.attributes;

import com.welrania.utils.data.StringReader;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributesDataStreamReader {

    private final StringReader stringReader;
    private final DataInputStream stream;
    private final Converter converter = new Converter();

    public AttributesDataStreamReader(DataInputStream stream) {
        this.stream = stream;
        this.stringReader = new StringReader(stream);
    }

    public void read(Attributes attr) throws IOException {
        int cnt = stream.readInt();
        for (int ii=0;ii<cnt;ii++) {
            String name = stringReader.read();
            String attributeClass = stringReader.read();
            String attributeObjectStr = stringReader.read();
            // A class name with no registered converter yields null, and putAttribute with a null
            // value removes that name instead of storing it.
            Object attributeValue = converter.convert(attributeClass,attributeObjectStr);
            attr.putAttribute(name,attributeValue);
        }
    }
}
