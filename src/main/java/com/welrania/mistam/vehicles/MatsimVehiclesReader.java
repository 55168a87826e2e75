/*
 * Reads vehicle definition XML and passes each vehicle type and each vehicle to a VehiclesLoader
 * callback. It can also collect them into a Vehicles object. XmlVehiclesReader picks a handler for
 * version 1 or version 2 from the root tag's schemaLocation, then forwards every later tag to that
 * handler. Each handler builds one VehicleType from a vehicleType start tag and hands it over at
 * the matching end tag.
 */
package com.welrania.mistam.vehicles;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.xml.AbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;

public class MatsimVehiclesReader {

	/**
	 * Opens the file through IOUtils and closes it when parsing ends, even if parsing fails.
	 */
	public static void stream(final File file, VehiclesLoader loader) throws IOException {
		try (InputStream is = IOUtils.getBufferedInputStream(file.getAbsolutePath())) {
			stream(is, loader);
		}
	}

	/**
	 * finish is called only after the whole document has been parsed, so a loader can treat it as
	 * the end-of-input signal.
	 */
	public static void stream(final InputStream stream, VehiclesLoader loader) throws IOException {
		new XmlVehiclesReader(loader).parse(stream);
		loader.finish();
	}

	public static Vehicles readFile(final File file) throws IOException {
		Vehicles vehicles = new Vehicles();
		stream(file, new VehiclesSaver(vehicles));
		return vehicles;
	}

	public static Vehicles readStream(final InputStream stream) throws IOException {
		Vehicles vehicles = new Vehicles();
		stream(stream, new VehiclesSaver(vehicles));
		return vehicles;
	}

	public static interface VehiclesLoader {
		public void vehicleType(VehicleType vehicleType);

		public void vehicle(String id, String type);

		public void finish();
	}

	/**
	 * Loader that adds each reported type and vehicle to the Vehicles object it was given. A type
	 * or vehicle with an id already present replaces the earlier one.
	 */
	public static class VehiclesSaver implements VehiclesLoader {
		private final Vehicles vehicles;

		public VehiclesSaver(final Vehicles vehicles) {
			this.vehicles = vehicles;
		}

		@Override
		public void vehicleType(VehicleType vehType) {
			this.vehicles.addVehicleType(vehType);
		}

		@Override
		public void vehicle(String id, String type) {
			// Turns the raw strings into ids through IdCache before storing them.
			Vehicle veh = new Vehicle(IdCache.get(id), IdCache.get(type));
			this.vehicles.addVehicle(veh);
		}

		@Override
		public void finish() {
			// we are done => nothing to do...
		}
	}

	private static class XmlVehiclesReader extends AbstractXmlParser {

		private final VehiclesLoader loader;
		/**
		 * Stays null until the root tag has been seen. Once set, it receives every tag that
		 * follows.
		 */
		private XmlTagHandler delegate = null;

		public XmlVehiclesReader(final VehiclesLoader loader) {
			this.loader = loader;
		}

		/**
		 * Matches by substring on the schema name, so any location that ends in the v1 or v2 file
		 * name is accepted. Any other value stops the parse with an IllegalArgumentException.
		 */
		public void doctypeDetected(final String doctype) {
			if (doctype.contains("vehicleDefinitions_v1.0.xsd")) {
				this.delegate = new MatsimV1Reader(this.loader);
			} else if (doctype.contains("vehicleDefinitions_v2.0.xsd")) {
				this.delegate = new MatsimV2Reader(this.loader);
			} else {
				throw new IllegalArgumentException("Unsupported doctype: " + doctype);
			}
		}

		/**
		 * Tags that arrive before the delegate is chosen are dropped unless they are the
		 * vehicleDefinitions root. The root tag itself is never forwarded.
		 */
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if (this.delegate != null) {
				this.delegate.startTag(name, atts, context);
			} else if ("vehicleDefinitions".equals(name)) {
				String schema = atts.getValue("schemaLocation");
				doctypeDetected(schema);
			}
		}

		/**
		 * Calls the delegate without a check, so a document must start with vehicleDefinitions
		 * before any end tag is reached.
		 */
		public void endTag(String name, String content, Stack<String> context) {
			this.delegate.endTag(name, content, context);
		}

	}

	private static class MatsimV1Reader implements XmlTagHandler {

		private final VehiclesLoader loader;

		/**
		 * The type being built between a vehicleType start tag and its end tag. The property tags
		 * below assume they are nested inside it.
		 */
		private VehicleType currentVehicleType;

		public MatsimV1Reader(final VehiclesLoader loader) {
			this.loader = loader;

		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {

			if ("vehicleType".equals(name)) {
				String id = atts.getValue("id");
				this.currentVehicleType = new VehicleType(IdCache.get(id));
			} else if("seats".equals(name)) {
				// Needs the persons attribute. If it is missing or not a whole number, parseInt
				// throws and parsing stops.
				this.currentVehicleType.setSeats(Integer.parseInt(atts.getValue("persons")));
			} else if("standingRoom".equals(name)) {
				this.currentVehicleType.setStandingRoom(Integer.parseInt(atts.getValue("persons")));
			} else if("passengerCarEquivalents".equals(name)) {
				String pce = atts.getValue("pce");
				this.currentVehicleType.setPce(Double.parseDouble(pce));
			} else if("length".equals(name)) {
				String meter = atts.getValue("meter");
				this.currentVehicleType.setLength(Double.parseDouble(meter));
			} else if("width".equals(name)) {
				String meter = atts.getValue("meter");
				this.currentVehicleType.setWidth(Double.parseDouble(meter));
			} else if("maximumVelocity".equals(name)) {
				String meterPerSecond = atts.getValue("meterPerSecond");
				this.currentVehicleType.setMaxVelocity(Double.parseDouble(meterPerSecond));
			} else if ("vehicle".equals(name)) {
				String id = atts.getValue("id");
				String type = atts.getValue("type");
				this.loader.vehicle(id, type);
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if ("vehicleType".equals(name)) {
				this.loader.vehicleType(this.currentVehicleType);
				this.currentVehicleType = null;
			}
			// Checked separately from the vehicleType branch. A description end tag is expected
			// inside the type, while currentVehicleType is still set.
			if("description".equals(name)) {
				this.currentVehicleType.setDescription(content);
			}

		}
	}

	private static class MatsimV2Reader implements XmlTagHandler {

		private final VehiclesLoader loader;

		private VehicleType currentVehicleType;

		public MatsimV2Reader(final VehiclesLoader loader) {
			this.loader = loader;
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {

			if ("vehicleType".equals(name)) {
				String id = atts.getValue("id");
				this.currentVehicleType = new VehicleType(IdCache.get(id));
			} else if("capacity".equals(name)) {
				String seats = atts.getValue("seats");
				String standing = atts.getValue("standingRoomInPersons");
				if(seats!=null) {
					this.currentVehicleType.setSeats(Integer.parseInt(seats));
				}
				if(standing!=null) {
					this.currentVehicleType.setStandingRoom(Integer.parseInt(standing));
				}
			} else if("passengerCarEquivalents".equals(name)) {
				String pce = atts.getValue("pce");
				this.currentVehicleType.setPce(Double.parseDouble(pce));
			} else if ("vehicle".equals(name)) {
				String id = atts.getValue("id");
				String type = atts.getValue("type");
				this.loader.vehicle(id, type);
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if ("vehicleType".equals(name)) {
				this.loader.vehicleType(this.currentVehicleType);
				this.currentVehicleType = null;
			}

		}
	}

}
