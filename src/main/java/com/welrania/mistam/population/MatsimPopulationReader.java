/*
 * Parses a population or plans XML file and hands each finished Person to a PersonHandler as soon
 * as its closing person tag is read. PopulationXmlReader forwards every start and end tag to a
 * delegate that setDoctype picks from the declared DTD: PlansXmlV4Reader for plans_v4,
 * PopulationXmlV5Reader for population_v5 and v6. Each delegate keeps the person, plan and leg
 * currently open and fills them tag by tag. The selectedPlanOnly flag must be set before a stream
 * call, because it is copied into the reader created by that call.
 */
package com.welrania.mistam.population;

import com.welrania.mistam.attributes.Converter;
import com.welrania.mistam.routes.GenericRoute;
import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.mistam.routes.Route;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Reads in a MATSim-like population file (also supports plans files)
 * 
 *
 */
public class MatsimPopulationReader {

	private static final Logger log = LogManager.getLogger(MatsimPopulationReader.class);

	/**
	 * False by default, so every plan of each person is loaded.
	 */
	private boolean selectedPlanOnly = false;

	/**
	 * Returns this so the call can be chained before one of the stream methods.
	 */
	public MatsimPopulationReader loadSelectedPlanOnly(boolean selectedPlanOnly) {
		this.selectedPlanOnly = selectedPlanOnly;
		return this;
	}

	/**
	 * Streams the population file, forwards persons to consumer
	 * @param filename the file to be read in
	 * @param handler the person consumer
	 */
	public final void streamFromFile(String filename, PersonHandler handler)
			throws UncheckedIOException {
		// Passes null when no file position reporting is wanted.
		this.streamFromFile(filename, handler, null);
	}
	
	/**
	 * Streams the population file, forwards persons to consumer
	 * @param filename the file to be read in
	 * @param handler the person consumer
	 * @param filePositionReporter an object that can report file context to logged
	 *   messages
	 */
	public final void streamFromFile(String filename, PersonHandler handler, FilePositionReporter filePositionReporter)
			throws UncheckedIOException {
		// A new parser is created per call, so no person or plan state carries over between files.
		new PopulationXmlReader(selectedPlanOnly, handler).parse(filename, filePositionReporter);
	}
	
	/**
	 * Streams the population file in an input stream, forwards persons to consumer
	 * @param stream an input stream to read from
	 * @param handler the person consumer
	 */
	public final void streamFromStream(InputStream stream, PersonHandler handler)
			throws UncheckedIOException {
		new PopulationXmlReader(selectedPlanOnly, handler).parse(stream);
	}

	private static class PopulationXmlReader extends FastAbstractXmlParser {

		private final boolean selectedPlanOnly;

		private final PersonHandler handler;

		/**
		 * Stays null until setDoctype assigns it; every tag is forwarded to it.
		 */
		private FastXmlTagHandler delegate = null;

		public PopulationXmlReader(boolean selectedPlanOnly, PersonHandler handler) {
			super();
			this.selectedPlanOnly = selectedPlanOnly;
			this.handler = handler;
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			// forward to sub-handler
			delegate.startTag(name, atts, context);
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			// forward to sub-handler
			delegate.endTag(name, content, context);
		}

		/**
		 * Only the first matching doctype chooses the delegate; a doctype other than the three
		 * listed leaves it unassigned.
		 */
		@Override
		protected void setDoctype(String doctype) {
			super.setDoctype(doctype);
			
			// create the proper sub-handler to handle this DTD
			if (delegate == null) {
				if ("plans_v4.dtd".equals(doctype)) {
					delegate = new PlansXmlV4Reader(this, handler, selectedPlanOnly);
				} else if ("population_v5.dtd".equals(doctype)) {
					delegate = new PopulationXmlV5Reader(this, handler, selectedPlanOnly);
				} else if ("population_v6.dtd".equals(doctype)) {
					// note: we can read the old v5 format just fine
					delegate = new PopulationXmlV5Reader(this, handler, selectedPlanOnly);
				}
			}
		}

	}

	/**
	 * Reads matsim plans v4 DTD
	 * 
	 *
	 */
	private static class PlansXmlV4Reader extends FastAbstractXmlParser.FastXmlTagHandler {

		private final PersonHandler handler;

		private final boolean selectedPlanOnly;

		private Person currentPerson = null;

		private Plan currentPlan = null;

		private Leg currentLeg = null;

		/**
		 * Handles person, plan, act and leg tags only; route and attribute tags are ignored in
		 * this format.
		 */
		public PlansXmlV4Reader(FastAbstractXmlParser mainParser, PersonHandler handler, boolean selectedPlanOnly) {
			super(mainParser);
			this.handler = handler;
			this.selectedPlanOnly = selectedPlanOnly;
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if ("person".equals(name)) {
				currentPerson = new Person(Id.create(atts.getValue("id")));
			} else if ("plan".equals(name)) {
				currentPlan = new Plan();
				// A plan counts as selected only when the attribute is exactly "yes"; a missing
				// attribute means not selected.
				boolean isSelected = "yes".equals(atts.getValue("selected"));
				if (isSelected) {
					currentPerson.setSelectedPlan(currentPlan);
				}
				// when only selected plans are loaded, and this is not the
				// selected plan, then skip the plan
				if (!isSelected && selectedPlanOnly) {
					// A non-selected plan is not added to the person, and skipElement is asked to
					// pass over its contents.
					this.skipElement();
				} else {
					currentPerson.addPlan(currentPlan);
				}
			} else if ("act".equals(name)) {
				String actType = atts.getValue("type");
				String xx = atts.getValue("x");
				String yy = atts.getValue("y");
				Coord coord = null;
				// A coordinate is built only when both x and y are present; otherwise the activity
				// gets a null coord.
				if ((xx != null) && (yy != null)) {
					coord = new CoordImpl(Double.parseDouble(xx), Double.parseDouble(yy));
				}
				Activity act = new Activity(actType, coord);
				// Each time attribute is parsed only when present, otherwise the activity keeps
				// its own default.
				String time = atts.getValue("start_time");
				if (time != null) {
					act.setStartTime(Time.parseTime(time));
				}
				time = atts.getValue("end_time");
				if (time != null) {
					act.setEndTime(Time.parseTime(time));
				}
				time = atts.getValue("dur");
				if (time != null) {
					act.setDuration(Time.parseTime(time));
				}
				String linkId = atts.getValue("link");
				if (linkId != null) {
					act.setLinkId(Id.create(linkId));
				}

				// what about facilities?
				currentPlan.addPlanElement(act);
			} else if ("leg".equals(name)) {
				String legMode = atts.getValue("mode");
				currentLeg = new Leg(legMode);
				currentPlan.addPlanElement(currentLeg);
				String time = atts.getValue("trav_time");
				if (time != null) {
					currentLeg.setDuration(Time.parseTime(time));
				}
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			// The person is handed over complete, including all its plans, and then cleared for
			// the next one.
			if ("person".equals(name)) {
				handler.handlePerson(currentPerson);
				currentPerson = null;
			} else if ("plan".equals(name)) {
				currentPlan = null;
			} else if ("leg".equals(name)) {
				currentLeg = null;
			}
		}

	}

	/**
	 * Reads population V5 DTD
	 * 
	 *
	 */
	private static class PopulationXmlV5Reader extends FastAbstractXmlParser.FastXmlTagHandler {

		private final PersonHandler handler;

		private final boolean selectedPlanOnly;

		private Person currentPerson = null;

		private Plan currentPlan = null;

		private Leg currentLeg = null;

		/**
		 * The type is kept from the start tag because the route text, and so the route itself, is
		 * only available at the end tag.
		 */
		private String currentRouteType = null;
		
		/**
		 * Points at the person's attributes from the person start tag until the first plan starts,
		 * so only attribute tags that come before any plan are stored.
		 */
		private com.welrania.mistam.attributes.Attributes currentAttributes = null; 

		/** Tracks the name of the attribute currently being read in */ 
		private String currentAttributeName = null;

		/** Tracks the class name of the attribute currently being read in */
		private String currentAttributeClass = null;

		private final Converter attrConverter = new Converter();
		
		public PopulationXmlV5Reader(FastAbstractXmlParser mainParser, PersonHandler handler,
				boolean selectedPlanOnly) {
			super(mainParser);
			this.handler = handler;
			this.selectedPlanOnly = selectedPlanOnly;
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if ("person".equals(name)) {
				currentPerson = new Person(Id.create(atts.getValue("id")));
				currentAttributes = currentPerson.getAttributes();
			} else if ("plan".equals(name)) {
				currentPlan = new Plan();
				currentAttributes = null;
				boolean isSelected = "yes".equals(atts.getValue("selected"));
				// when only selected plans are loaded, and this is not the
				// selected plan, then skip the plan
				if (!isSelected && selectedPlanOnly) {
					this.skipElement();
				} else {
					currentPerson.addPlan(currentPlan);
					// Unlike V4, the selected plan is recorded only in the branch that keeps the
					// plan.
					if (isSelected) {
						currentPerson.setSelectedPlan(currentPlan);
					}
				}
			} else if (("act".equals(name)) || ("activity".equals(name))) {
				String actType = atts.getValue("type");
				String xx = atts.getValue("x");
				String yy = atts.getValue("y");
				Coord coord = null;
				if ((xx != null) && (yy != null)) {
					coord = new CoordImpl(Double.parseDouble(xx), Double.parseDouble(yy));
				}
				Activity act = new Activity(actType, coord);
				String facility = atts.getValue("facility");
				if (facility != null) {
					act.setFacility(Id.create(facility));
				}
				String time = atts.getValue("start_time");
				if (time != null) {
					act.setStartTime(Time.parseTime(time));
				}
				time = atts.getValue("end_time");
				if (time != null) {
					act.setEndTime(Time.parseTime(time));
				}
				// in V4 this was "dur"
				time = atts.getValue("max_dur");
				if (time != null) {
					act.setDuration(Time.parseTime(time));
				}
				String linkId = atts.getValue("link");
				if (linkId != null) {
					act.setLinkId(Id.create(linkId));
				}
				
				currentPlan.addPlanElement(act);
			} else if ("leg".equals(name)) {
				String legMode = atts.getValue("mode");
				currentLeg = new Leg(legMode);
				String time = atts.getValue("trav_time");
				if (time != null) {
					currentLeg.setDuration(Time.parseTime(time));
				}
				currentPlan.addPlanElement(currentLeg);
			} else if ("route".equals(name)) {
				currentRouteType = atts.getValue("type");
			} else if ("attribute".equals(name) && currentAttributes != null) {
				currentAttributeClass = atts.getValue("class");	
				currentAttributeName = atts.getValue("name");
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if ("person".equals(name)) {
				handler.handlePerson(currentPerson);
				currentPerson = null;
			} else if ("plan".equals(name)) {
				currentPlan = null;
			} else if ("leg".equals(name)) {
				currentLeg = null;
			} else if ("route".equals(name)) {
				String routeType = currentRouteType;
				Route route = null;
				// For "links" routes the first id is the start link, the last the end link, and
				// those between are the route's links: "1 2 3 4" gives start 1, links [2, 3], end
				// 4; "1 2" gives an empty middle; a single id "7" is both start and end. Empty
				// content yields an empty list, and get(0) then throws IndexOutOfBoundsException.
				if ("links".equals(routeType)) {
					List<Id> linkIds = getLinkIds(content);
					int linkCount = linkIds.size();
					if (linkCount == 1) {
						Id startLink = linkIds.get(0);
						Id endLink = startLink;
						route = new NetworkRouteImpl(startLink, new ArrayList<Id>(0), endLink, null);
					} else {
						Id startLink = linkIds.get(0);
						Id endLink = linkIds.get(linkCount - 1);
						// subList is a view into linkIds, not a separate copy.
						route = new NetworkRouteImpl(startLink,
								linkIds.subList(1, linkCount - 1), endLink, null);
					}
				} else {
					// Any other route type keeps its raw text content as a GenericRoute.
					route = new GenericRoute(routeType, content);
				}
				// A route tag must sit inside a leg, since the route is attached to the leg still
				// open.
				currentLeg.setRoute(route);
				currentRouteType = null;
			} else if ("attribute".equals(name)  && currentAttributeClass != null) {
				Object attr = attrConverter.convert(currentAttributeClass, content);
				currentAttributes.putAttribute(currentAttributeName, attr);
				// Cleared so a later attribute tag outside the person's attributes is not stored
				// under this name.
				currentAttributeClass = null;
				currentAttributeName = null;
			}
		}

	}

	/**
	 * Null or blank text gives an empty list. Otherwise the trimmed text is split on runs of
	 * spaces, tabs and newlines, so repeated separators create no empty ids; a carriage return
	 * inside the text is not a separator.
	 */
	private static List<Id> getLinkIds(String links) {
		if (links == null) {
			return new ArrayList<Id>(0);
		}
		String trimmed = links.trim();
		if (trimmed.length() == 0) {
			return new ArrayList<Id>(0);
		}
		String[] parts = trimmed.split("[ \t\n]+");
		List<Id> linksList = new ArrayList<Id>(parts.length);
		for (String id : parts) {
			linksList.add(Id.create(id));
		}
		return linksList;
	}

}
