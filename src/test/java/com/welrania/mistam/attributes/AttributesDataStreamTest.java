/*
 * Writes an Attributes holding one value of each kind, then null, then the same attributes again,
 * all to one DataOutputStream. It then reads three records back from the bytes and checks that
 * both full records return their values with the same types. It also checks that the null record
 * reads back as empty and that no bytes are left over.
 */
package com.welrania.mistam.attributes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class AttributesDataStreamTest {

	@Test
	void writesAttributesThatReadBackTheSame() throws Exception {
		Attributes attributes = new Attributes();
		// Non-ASCII letters, quotes and a newline check that strings keep every character through
		// the byte stream.
		attributes.putAttribute("s", "héllo, \"wörld\"\n");
		attributes.putAttribute("empty", "");
		attributes.putAttribute("i", 3);
		attributes.putAttribute("l", 4L);
		attributes.putAttribute("f", 1.5f);
		attributes.putAttribute("d", 2.25);
		attributes.putAttribute("b", true);
		attributes.putAttribute("c", new CoordImpl(1, 2));
		attributes.putAttribute("arr", new double[] { 1, 2.5 });
		attributes.putAttribute("noArr", new double[0]);
		// A value with no converter is dropped: eleven attributes go in and only ten come back.
		attributes.putAttribute("unknown", new StringBuilder("no converter"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		AttributesDataStreamWriter writer = new AttributesDataStreamWriter(out);
		writer.write(attributes);
		// The null record sits between two full ones, so the reader must end it at exactly the
		// right byte for the third read to succeed.
		writer.write(null);
		writer.write(attributes);
		out.flush();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		AttributesDataStreamReader reader = new AttributesDataStreamReader(in);
		Attributes back = new Attributes();
		reader.read(back);
		Attributes none = new Attributes();
		reader.read(none);
		Attributes again = new Attributes();
		reader.read(again);
		// Zero bytes left means the three reads consumed exactly what the three writes produced.
		assertEquals(0, in.available());
		assertEquals(0, none.size());
		for (Attributes a : new Attributes[] { back, again }) {
			assertEquals(10, a.size());
			assertEquals("héllo, \"wörld\"\n", a.getAttribute("s"));
			assertEquals("", a.getAttribute("empty"));
			assertEquals(3, a.getAttribute("i"));
			assertEquals(4L, a.getAttribute("l"));
			assertEquals(1.5f, a.getAttribute("f"));
			assertEquals(2.25, a.getAttribute("d"));
			assertEquals(true, a.getAttribute("b"));
			assertEquals(2.0, ((Coord) a.getAttribute("c")).getY());
			assertArrayEquals(new double[] { 1, 2.5 }, (double[]) a.getAttribute("arr"));
			// An empty array comes back as an empty array, not as null or a missing key.
			assertArrayEquals(new double[0], (double[]) a.getAttribute("noArr"));
			assertNull(a.getAttribute("unknown"));
		}
	}

}
