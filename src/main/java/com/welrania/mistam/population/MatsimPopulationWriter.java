package com.welrania.mistam.population;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a MATSim population file
 * 
 *
 */
public class MatsimPopulationWriter implements AutoCloseable {

	private WriterV6 writer;

	/**
	 * Opens the given file to write a MATSim population to
	 * @param file  the file to write to
	 */
	public MatsimPopulationWriter(File file) throws IOException {
		this.writer = new WriterV6(file);
	}

	/**
	 * Opens the given file to write a MATSim population to
	 * @param stream  the stream to write to
	 */
	public MatsimPopulationWriter(OutputStream stream) throws IOException {
		this.writer = new WriterV6(stream);
	}

	/**
	 * Writes the given person to the matsim population file.
	 * @param person  the person to write to the file
	 * @throws UncheckedIOException in case an IO error occurs
	 */
	public void writePerson(Person person) throws UncheckedIOException {
		this.writer.writePerson(person);
	}

	/**
	 * Closes the file. Should be called in a finally clause.
	 */
	public void close() throws IOException {
		this.writer.close();
	}

	/**
	 * Writes MATSim population V6 files
	 */
	private static class WriterV6 extends AbstractXmlWriter implements AutoCloseable {

		private final Converter converter = new Converter();

		public WriterV6(File file) throws IOException {
			// circumventing AbstractXmlWriter for now...
			super.writer = IOUtils.getBufferedWriter(file.getAbsolutePath());
			// The header, including the opening population tag, is written here, so every person
			// ends up inside it.
			writeHeader();
		}

		public WriterV6(OutputStream stream) throws IOException {
			// circumventing AbstractXmlWriter for now...
			super.writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
			writeHeader();
		}

		void writeHeader() throws IOException {
			super.writeXmlHead();
			super.writeDoctype("population", "http://www.matsim.org/files/dtd/population_v6.dtd");
			super.writeStartTag("population", null);
		}

		void writePerson(Person person) throws UncheckedIOException {
			try {
				// Person attributes are written before the plans. The reader only stores
				// attributes that come before the first plan.
				this.writeStartTag("person", new XmlAttributes().add("id", person.getId().toString()));
				
				Attributes personAttrs = person.getAttributes();
				if (!personAttrs.isEmpty()) {
					this.writeStartTag("attributes", null);
					AttributesUtils.forEachIO(personAttrs, (name, value) -> {
						String attributeClass = converter.className(value);
						String serializedValue = converter.serialize(value);
						this.writeStartTag("attribute", new XmlAttributes().add("name", name).add("class", attributeClass));
						this.writeContent(serializedValue, false);
						this.writeEndTag("attribute");
					});
					this.writeEndTag("attributes");
				}
				
				for (Plan plan : person.getPlans()) {
					XmlAttributes attrs = null;
					// Compared by identity. Only the selected plan gets selected="yes"; the reader
					// treats a missing attribute as not selected.
					if (plan == person.getSelectedPlan()) {
						attrs = new XmlAttributes().add("selected", "yes");
					}
					this.writeStartTag("plan", attrs);
					for (PlanElement pe : plan.getPlanElements()) {
						if (pe instanceof Activity) {
							Activity act = (Activity) pe;
							attrs = new XmlAttributes();
							attrs.add("type", act.getType());
							// Every activity needs a non-null coordinate here. Only type,
							// coordinates, link, start time and end time are written.
							attrs.add("x", act.getCoord().getX());
							attrs.add("y", act.getCoord().getY());
							if (act.getLinkId() != null) {
								attrs.add("link", act.getLinkId().toString());
							}
							if (!Time.isUndefinedtime(act.getStartTime())) {
								attrs.add("start_time", Time.writeTime(act.getStartTime()));
							}
							if (!Time.isUndefinedtime(act.getEndTime())) {
								attrs.add("end_time", Time.writeTime(act.getEndTime()));
							}									
							this.writeStartTag("activity", attrs, true);
						} else if (pe instanceof Leg) {
							Leg leg = (Leg) pe;
							attrs = new XmlAttributes();
							attrs.add("mode", leg.getMode());
							// trav_time is left out when the duration is undefined.
							if (!Time.isUndefinedtime(leg.getDuration())) {
								attrs.add("trav_time", Time.writeTime(leg.getDuration()));
							}
							this.writeStartTag("leg", attrs, true);
						}
					}
					this.writeEndTag("plan");
				}
				this.writeEndTag("person");
			} catch (IOException e) {
				// Wrapped so that callers of writePerson need not handle IOException.
				throw new UncheckedIOException(e);
			}
		}

		/**
		 * Writes the closing population tag before closing the writer. Without close, the file has
		 * no closing tag.
		 */
		public void close() throws IOException {
			try {
				super.writeEndTag("population");
			} finally {
				super.writer.close();
			}
		}
	}
}
