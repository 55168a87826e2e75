/*
 * Parses a households XML document and passes each completed Household to a
 * HouseholdsElementHandler. That handler either collects the households into a Households
 * container or streams them to caller code. Every public method builds a HouseholdsXmlReader,
 * whose doctype selects the tag handler that does the work. The households_v1.0.xsd handler keeps
 * the household, attribute and income being built between start and end tags. A household reaches
 * the handler only at its closing tag.
 */
package com.welrania.mistam.households;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.xml.AbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

public class MatsimHouseholdsReader {

	private static final Logger log = LogManager.getLogger(MatsimHouseholdsReader.class);

	public static interface HouseholdsElementHandler {

		void handleHousehold(Household household);

	}

	/**
	 * Collects every parsed household into the given container, where a later household with a
	 * repeated id replaces the earlier one.
	 */
	private static class HouseholdCreator implements HouseholdsElementHandler {

		private final Households households;

		public HouseholdCreator(Households households) { this.households = households; }

		@Override
		public void handleHousehold(Household household) { households.addHousehold(household); }

	}

	private static class HouseholdsXmlReader extends AbstractXmlParser {

		private XmlTagHandler delegate = null;
		private final HouseholdsElementHandler handler;

		public HouseholdsXmlReader(HouseholdsElementHandler handler) { this.handler = handler; }

		/**
		 * Forwards tags to the delegate chosen in setDoctype, so tags can only be handled once a
		 * supported doctype has installed one.
		 */
		public void startTag(String name, Attributes atts, Stack<String> context) {
			delegate.startTag(name, atts, context);
		}

		public void endTag(String name, String content, Stack<String> context) {
			delegate.endTag(name, content, context);
		}

		/**
		 * The null check keeps the first delegate chosen. Only households_v1.0.xsd installs one;
		 * any other doctype is logged and leaves delegate null.
		 */
		@Override
		protected void setDoctype(String doctype) {
			super.setDoctype(doctype);
			if (delegate == null) {
				if ("households_v1.0.xsd".equals(doctype)) {
					delegate = new HouseholdsXmlV1Reader(handler);
				} else {
					log.error("Unsupported doctype: " + doctype);
				}
			}
		}

	}

	/**
	 * currentHousehold is set by the household start tag and cleared at its end tag. personId,
	 * income and attribute elements must therefore appear inside a household for their values to
	 * attach.
	 */
	private static class HouseholdsXmlV1Reader implements XmlTagHandler {

		private final Converter converter = new Converter();

		private final HouseholdsElementHandler handler;

		private Household currentHousehold;
		private String currentAttributeName;
		private String currentAttributeClass;
		private Household.IncomePeriod currentIncomePeriod;

		HouseholdsXmlV1Reader(HouseholdsElementHandler handler) { this.handler = handler; }

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			// personId needs only its start tag because the referenced id is in its refId
			// attribute. Income and attribute also need their end tag, because their value is the
			// element text.
			if (TAG_ATTRIBUTE.equals(name)) {
				startAttribute(atts);
			} else if (TAG_PERSONID.equals(name)) {
				startMemberPerson(atts);
			} else if (TAG_INCOME.equals(name)) {
				startIncome(atts);
			} else if (TAG_HOUSEHOLD.equals(name)) {
				startHousehold(atts);
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if (TAG_ATTRIBUTE.equals(name)) {
				endAttribute(content);
			} else if (TAG_INCOME.equals(name)) {
				endIncome(content);
			} else if (TAG_HOUSEHOLD.equals(name)) {
				endHousehold(content);
			}
		}

		private void startHousehold(Attributes atts) {
			String idString = atts.getValue(ATTR_ID);
			Id id = Id.create(idString);
			currentHousehold = new Household(id);
		}

		private void startMemberPerson(Attributes atts) {
			String idString = atts.getValue(ATTR_REFID);
			Id id = Id.create(idString);
			currentHousehold.addMember(id);
		}

		private void startAttribute(Attributes atts) {
			currentAttributeName = atts.getValue(ATTR_NAME);
			currentAttributeClass = atts.getValue(ATTR_CLASS);
		}

		private void startIncome(Attributes atts) {
			String period = atts.getValue(ATTR_PERIOD);
			// A missing or unrecognised period attribute gives null here, and that null is then
			// stored as the household's income period.
			currentIncomePeriod = Household.IncomePeriod.fromName(period);
		}

		private void endAttribute(String content) {
			// The attribute's class name and text go to the converter. A null result means nothing
			// is stored under that name.
			Object value = converter.convert(currentAttributeClass, content);
			if (value != null) { currentHousehold.attributes().putAttribute(currentAttributeName, value); }
		}

		private void endIncome(String content) {
			// The element text must parse as a number, otherwise NumberFormatException propagates
			// out of parsing.
			double amount = Double.parseDouble(content);
			currentHousehold.setIncome(amount, currentIncomePeriod);
			currentIncomePeriod = null;
		}

		private void endHousehold(String content) {
			// Handing the household over only at its end tag means its members, income and
			// attributes are complete when the handler sees it.
			handler.handleHousehold(currentHousehold);
			currentHousehold = null;
		}

	}

	private static final String TAG_HOUSEHOLD = "household";
	private static final String ATTR_ID = "id";

	private static final String TAG_PERSONID = "personId";
	private static final String ATTR_REFID = "refId";

	private static final String TAG_INCOME = "income";
	private static final String ATTR_PERIOD = "period";

	private static final String TAG_ATTRIBUTE = "attribute";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";

	public final Households readFile(String filename) throws UncheckedIOException {
		Households households = new Households();
		streamFile(filename, null, new HouseholdCreator(households));
		return households;
	}

	public final Households readFile(String filename, FilePositionReporter reporter) throws UncheckedIOException {
		Households households = new Households();
		streamFile(filename, reporter, new HouseholdCreator(households));
		return households;
	}

	public final void streamFile(String filename, HouseholdsElementHandler handler) throws UncheckedIOException {
		streamFile(filename, null, handler);
	}

	/**
	 * With a reporter, the file is opened through IOUtils with that reporter and parsed from the
	 * resulting Reader, which try-with-resources closes. An IOException from opening or closing is
	 * rethrown as UncheckedIOException. Without a reporter, the parser is given the file name
	 * directly.
	 */
	public final void streamFile(String filename, FilePositionReporter reporter, HouseholdsElementHandler handler)
			throws UncheckedIOException {
		log.info("Start reading households");

		if (reporter != null) {
			try (Reader reader = IOUtils.getBufferedReader(filename, reporter)) {
				new HouseholdsXmlReader(handler).parse(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else {
			new HouseholdsXmlReader(handler).parse(filename);
		}

		log.info("Stop reading households");
	}

	public final Households readStream(InputStream stream) throws UncheckedIOException {
		Households households = new Households();
		streamStream(stream, new HouseholdCreator(households));
		return households;
	}

	public final void streamStream(InputStream stream, HouseholdsElementHandler handler) throws UncheckedIOException {
		log.info("Start streaming households");
		new HouseholdsXmlReader(handler).parse(stream);
		log.info("Stop streaming households");
	}

}
