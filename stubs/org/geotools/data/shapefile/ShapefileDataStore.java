// Stand-in for GeoTools' ShapefileDataStore: a small working replacement, see README.
package org.geotools.data.shapefile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Writes features of one type as an ESRI shapefile: the geometry attribute (JTS Point, or
 * LineString written as PolyLine) to .shp and .shx, all other attributes to a dBASE III .dbf.
 * Long and Integer attributes become numeric fields, all others character fields holding
 * toString() in ISO-8859-1. Field names are cut to 10 characters, field widths fit the data.
 */
public class ShapefileDataStore {

	private static final int POINT = 1;
	private static final int POLYLINE = 3;

	private final String basename;
	private SimpleFeatureType schema = null;

	public ShapefileDataStore(URL url) {
		try {
			String path = new File(url.toURI()).getPath();
			this.basename = path.toLowerCase().endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Writes empty .shp, .shx and .dbf files for the type, replacing existing ones. */
	public void createSchema(SimpleFeatureType featureType) throws IOException {
		this.schema = featureType;
		writeFeatures(List.of());
	}

	/** Replaces the content of the files with the given features of the schema's type. */
	public void writeFeatures(Collection<SimpleFeature> features) throws IOException {
		int geom = 0;
		while (!Geometry.class.isAssignableFrom(this.schema.getBinding(geom)))
			geom++;
		writeShp(features, geom);
		writeDbf(features, geom);
	}

	/** Releases the store; it writes nothing after this. */
	public void dispose() {
		this.schema = null;
	}

	private void writeShp(Collection<SimpleFeature> features, int geom) throws IOException {
		int shapeType = Point.class.isAssignableFrom(this.schema.getBinding(geom)) ? POINT : POLYLINE;
		double[] bounds = emptyBox();
		List<byte[]> records = new ArrayList<>(features.size());
		int length = 100;
		for (SimpleFeature f : features) {
			Geometry g = (Geometry) f.getAttribute(geom);
			Coordinate[] coords = g.getCoordinates();
			double[] box = emptyBox();
			for (Coordinate c : coords) {
				expand(box, c);
				expand(bounds, c);
			}
			ByteBuffer r;
			if (shapeType == POINT) {
				r = littleEndian(20).putInt(POINT).putDouble(coords[0].x).putDouble(coords[0].y);
			} else {
				int parts = g.getNumGeometries();
				r = putBox(littleEndian(44 + 4 * parts + 16 * coords.length).putInt(POLYLINE), box);
				r.putInt(parts).putInt(coords.length);
				for (int i = 0, start = 0; i < parts; start += g.getGeometryN(i++).getNumPoints())
					r.putInt(start);
				for (Coordinate c : coords)
					r.putDouble(c.x).putDouble(c.y);
			}
			records.add(r.array());
			length += 8 + r.capacity();
		}
		try (OutputStream shp = new BufferedOutputStream(new FileOutputStream(this.basename + ".shp"));
				OutputStream shx = new BufferedOutputStream(new FileOutputStream(this.basename + ".shx"))) {
			shp.write(header(length, shapeType, bounds));
			shx.write(header(100 + 8 * records.size(), shapeType, bounds));
			int offset = 100;
			int number = 0;
			for (byte[] r : records) {
				// record headers and the index are big endian, lengths and offsets in 16-bit words
				shp.write(ByteBuffer.allocate(8).putInt(++number).putInt(r.length / 2).array());
				shp.write(r);
				shx.write(ByteBuffer.allocate(8).putInt(offset / 2).putInt(r.length / 2).array());
				offset += 8 + r.length;
			}
		}
	}

	private static byte[] header(int fileLength, int shapeType, double[] bounds) {
		ByteBuffer h = ByteBuffer.allocate(100).putInt(9994).putInt(24, fileLength / 2).position(28);
		putBox(h.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType), bounds); // z and m ranges stay 0
		return h.array();
	}

	private void writeDbf(Collection<SimpleFeature> features, int geom) throws IOException {
		int n = this.schema.getAttributeCount() - 1;
		int[] attr = new int[n];
		boolean[] numeric = new boolean[n];
		int[] width = new int[n];
		for (int j = 0, i = 0; j < n; j++, i++) {
			attr[j] = i == geom ? ++i : i;
			Class<?> binding = this.schema.getBinding(attr[j]);
			numeric[j] = binding == Long.class || binding == Integer.class;
			width[j] = 1;
		}
		List<byte[][]> rows = new ArrayList<>(features.size());
		for (SimpleFeature f : features) {
			byte[][] row = new byte[n][];
			for (int j = 0; j < n; j++) {
				Object value = f.getAttribute(attr[j]);
				byte[] text = value == null ? new byte[0] : value.toString().getBytes(ISO_8859_1);
				row[j] = text.length > 254 ? Arrays.copyOf(text, 254) : text;
				width[j] = Math.max(width[j], row[j].length);
			}
			rows.add(row);
		}

		int headerLength = 32 + 32 * n + 1;
		int recordLength = 1 + Arrays.stream(width).sum();
		LocalDate today = LocalDate.now();
		ByteBuffer h = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3)
				.put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue()).put((byte) today.getDayOfMonth())
				.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength)
				.put(29, (byte) 0x57); // language driver id: ISO-8859-1
		for (int j = 0; j < n; j++) {
			byte[] name = this.schema.getAttributeName(attr[j]).getBytes(ISO_8859_1);
			h.put(32 + 32 * j, name, 0, Math.min(10, name.length));
			h.put(32 + 32 * j + 11, (byte) (numeric[j] ? 'N' : 'C')).put(32 + 32 * j + 16, (byte) width[j]); // no decimals
		}
		h.put(headerLength - 1, (byte) 0x0D);

		try (OutputStream dbf = new BufferedOutputStream(new FileOutputStream(this.basename + ".dbf"))) {
			dbf.write(h.array());
			byte[] record = new byte[recordLength];
			for (byte[][] row : rows) {
				Arrays.fill(record, (byte) ' '); // also the "not deleted" flag
				for (int j = 0, pos = 1; j < n; pos += width[j++]) // numbers right-aligned, text left-aligned
					System.arraycopy(row[j], 0, record, numeric[j] ? pos + width[j] - row[j].length : pos, row[j].length);
				dbf.write(record);
			}
			dbf.write(0x1A);
		}
	}

	private static ByteBuffer littleEndian(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** minX, minY, maxX, maxY; NaN coordinates are left out. */
	private static double[] emptyBox() {
		return new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
	}

	private static void expand(double[] box, Coordinate c) {
		if (c.x < box[0]) box[0] = c.x;
		if (c.y < box[1]) box[1] = c.y;
		if (c.x > box[2]) box[2] = c.x;
		if (c.y > box[3]) box[3] = c.y;
	}

	private static ByteBuffer putBox(ByteBuffer b, double[] box) {
		boolean empty = box[0] > box[2];
		for (double v : box)
			b.putDouble(empty ? 0 : v);
		return b;
	}
}
