/*
 * Serialises a Vehicles object as version 1 vehicle definition XML, either to a file or to a given
 * stream. Both entry points set the inherited writer field and then call write, which writes the
 * root tag, every vehicle type and then every vehicle.
 */
package com.welrania.mistam.vehicles;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class MatsimVehiclesWriter extends AbstractXmlWriter {

	private final Vehicles vehicles;

	public MatsimVehiclesWriter(final Vehicles vehicles) {
		this.vehicles = vehicles;
	}

	/**
	 * The writer field must be set before write runs, because every AbstractXmlWriter helper
	 * writes through it. try-with-resources closes the file afterwards.
	 */
	public void writeFile(final File file) throws IOException {
		try (BufferedWriter writer = IOUtils.getBufferedWriter(file.getAbsolutePath())) {
			this.writer = writer;
			write();
		}
	}

	/**
	 * Closing the BufferedWriter also closes the caller's stream. The platform default charset is
	 * used.
	 */
	public void writeStream(final OutputStream stream) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream))) {
			this.writer = writer;
			write();
		}
	}

	private void write() throws IOException {
		writeXmlHead();
		// Always declares the v1 schema, so the output is read back by MatsimV1Reader.
		writeStartTag("vehicleDefinitions",
				new XmlAttributes().add("xmlns", "http://www.matsim.org/files/dtd")
				.add("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
				.add("xsi:schemaLocation", "http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_v1.0.xsd"));
		for (VehicleType vehicleType : this.vehicles.getVehicleTypes()) {
			writeVehicleType(vehicleType);
		}
		// Types are written before vehicles, so every type a vehicle refers to appears earlier in
		// the file.
		for (Vehicle vehicle : this.vehicles.getVehicles()) {
			writeVehicle(vehicle);
		}	
		writeEndTag("vehicleDefinitions");
	}

	private void writeVehicleType(final VehicleType vehicleType) throws IOException {
		writeStartTag("vehicleType",
				new XmlAttributes().add("id", vehicleType.getId().toString()));
		if(vehicleType.getDescription()!=null) {
			writeStartTag("description", null);
			writeContent(vehicleType.getDescription(), false);
			writeEndTag("description");
		}
		
		// capacity is always written, even when it ends up empty because there are no seats and no
		// standing room.
		writeStartTag("capacity", null);
		if(vehicleType.hasSeats()) {
			writeStartTag("seats", new XmlAttributes().add("persons",vehicleType.getSeats()), true);
		}
		if(vehicleType.hasStandingRoom()) {
			writeStartTag("standingRoom", new XmlAttributes().add("persons",vehicleType.getStandingRoom()), true);
		}
		writeEndTag("capacity");
		
		// A NaN or infinite value means the value is not known, and its tag is left out.
		if (Double.isFinite(vehicleType.getLength())) {
			writeStartTag("length", new XmlAttributes().add("meter",vehicleType.getLength()), true);
		}
		if (Double.isFinite(vehicleType.getWidth())) {
			writeStartTag("width", new XmlAttributes().add("meter",vehicleType.getWidth()), true);
		}
		if (Double.isFinite(vehicleType.getMaxVelocity())) {
			writeStartTag("maximumVelocity", new XmlAttributes().add("meterPerSecond",vehicleType.getMaxVelocity()), true);
		}
		if (Double.isFinite(vehicleType.getPce())) {
			writeStartTag("passengerCarEquivalents", new XmlAttributes().add("pce",vehicleType.getPce()), true);
		}
		writeEndTag("vehicleType");
	}

	private void writeVehicle(final Vehicle vehicle) throws IOException {
		writeStartTag(
				"vehicle",
				new XmlAttributes().add("id", vehicle.id.toString())
						.add("type", vehicle.vehicleType.toString()), true);
	}

}
