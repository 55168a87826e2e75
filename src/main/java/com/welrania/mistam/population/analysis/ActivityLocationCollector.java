/*
 * Streams a population XML file and, for each person, records the type and coordinates of every
 * act inside plans marked selected="yes" into a shared ActivityLocationData. The loader carries
 * state from one start tag to the next: the id of the most recently opened person, and whether the
 * most recently opened plan is selected. Each act tag uses both. The thread's interrupt flag is
 * checked once per person, and parsing aborts with an UncheckedInterruptedException.
 */
package com.welrania.mistam.population.analysis;

import com.welrania.utils.UncheckedInterruptedException;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.AbstractXmlParser;

import java.io.IOException;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

public class ActivityLocationCollector {

	private static final Logger log = LogManager.getLogger( ActivityLocationCollector.class );

	private final ActivityLocationData data;

	public ActivityLocationCollector( final ActivityLocationData data ) {
		this.data = data;
	}

	public void loadFromFile( final String filename ) throws IOException, UncheckedInterruptedException {
		new ActLocationLoader( data ).parse( filename );
	}

	private static class ActLocationLoader extends AbstractXmlParser {

		private final ActivityLocationData data; 
		private String currentPersonId = null;
		/**
		 * Set at each plan tag and left unchanged until the next one, so every act before then
		 * follows the last plan's selected flag.
		 */
		private boolean collectPlan = false;
		private int personCnt = 0;

		public ActLocationLoader(final ActivityLocationData data) {
			this.data = data;
		}

		@Override
		public void startTag( final String name, final Attributes atts, final Stack<String> context ) {
			if ("person".equals(name)) {
				// The count is checked before it is incremented, so progress is logged at persons
				// 0, 100000, 200000 and so on.
				if (personCnt % 100000 == 0) {
					log.info( "person # " + personCnt );
				}
				personCnt++;

				if (Thread.currentThread().isInterrupted()) {
					throw new UncheckedInterruptedException();
				}

				this.currentPersonId = atts.getValue("id");
			} else if ("plan".equals(name)) {
				this.collectPlan = "yes".equals(atts.getValue("selected"));
			} else if ("act".equals(name) && this.collectPlan) {
				String x = atts.getValue("x");
				String y = atts.getValue("y");
				Coord coord = null;
				// If either coordinate attribute is missing, the activity is still recorded, with
				// a null coordinate.
				if (x != null && y != null) {
					coord = new CoordImpl(x, y);
				}
				this.data.addActivity( this.currentPersonId,  atts.getValue("type") ,coord );
			}
		}

		/**
		 * Nothing to do here: all state is updated from start tags alone.
		 */
		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {

		}

	}

}
