/*
 * Groups a transit schedule's stop facilities into haltestellen and turns consecutive stop pairs
 * of every route into directed segments, then writes both as shapefiles of points and of
 * sideways-shifted lines. The constructor fills hstMap and sgmMap once through build.
 * writeHaltestellen and writeSegments only read those maps, so they can be called in either order
 * or more than once. setOffset changes only segments written afterwards. main reads the schedule
 * and stop attributes from five command-line arguments and writes both files.
 */
package com.welrania.mistam.pt.io;

import com.welrania.mistam.pt.analysis.passengerdemand.HaltestellenAggregator;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReader;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.objectAttributes.ObjectAttributesXmlReader;
import com.welrania.utils.geotools.ShapeFileWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;

/**
 * Writes PT stops (aggregated to haltestellen) and route segments in shape files.
 *
 *
 *         Segments are shifted sideways, so the two directions between a pair of haltestellen are drawn
 *         as two nearby parallel lines. Haltestellen are drawn as points.
 *
 */

public class TransitScheduleShapeWriter {

	private static final Logger log = LogManager.getLogger(TransitScheduleShapeWriter.class);

	/**
	 * A TreeMap keyed by haltestelle id, so features are written in key order; after build it
	 * holds only haltestellen that some route stops at.
	 */
	private final Map<Id, Hst> hstMap = new TreeMap<>();
	/**
	 * Keyed by "fromId-toId", so the two directions between the same pair are separate segments,
	 * each collecting the ids of every line whose routes pass it.
	 */
	private final Map<Id, Segment> sgmMap = new TreeMap<>();
	/**
	 * Measured in the schedule's coordinate units and applied to each segment's right-hand side
	 * relative to its direction.
	 */
	private double offset = 15.0; // sideways offset of a segment from the line between its haltestellen

	/**
	 * @param haltestellenIdAttributeName
	 *            Only "visum:stop.no" is supported; other values fall back to it.
	 */
	public TransitScheduleShapeWriter(TransitSchedule schedule, ObjectAttributes stopFacilityAttributes,
			String haltestellenIdAttributeName) {

		// The given name is only checked for this warning; aggregation below always uses
		// "visum:stop.no".
		if (!haltestellenIdAttributeName.equals("visum:stop.no"))
			log.warn("haltestellenIdAttributeName=" + haltestellenIdAttributeName
					+ " not supported yet. Using 'visum:stop.no'.");

		// Aggregate stop facilities to haltestellen
		build(schedule, new HaltestellenAggregator(schedule, stopFacilityAttributes,
				"visum:stop.no")); // TODO: implement
	}

	private void build(TransitSchedule schedule, HaltestellenAggregator aggregator) {

		for (TransitStopFacility f : schedule.getStopFacilities()) {
			Id fid = f.getId();
			// Several facilities can map to the same hstId; the entry is created once, and name
			// and coord are set again from the aggregator for that id on each of its facilities.
			Id hstId = aggregator.getAggregatedId(fid);
			if (!hstMap.containsKey(hstId))
				hstMap.put(hstId, new Hst());
			Hst hst = hstMap.get(hstId);
			hst.id = hstId;
			hst.name = aggregator.getAggregatedName(hstId);
			hst.coord = aggregator.getAggregatedCoord(hstId);
			hst.fids.add(fid);
		}
		log.info(hstMap.size() + " haltestellen created (from " + schedule.getNumberOfStopFacilities() + " stop facilties).");

		// Starts with every haltestelle; the route loop below removes each one that a segment
		// touches, leaving the unserved ones.
		Set<Id> hstToRemove = new HashSet<>(hstMap.keySet());

		// Consider all line routes as route-segment (i.e. consecutive pair of halteStelle)
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				// Null on a route's first stop, so a route with n stops yields n-1 segments, e.g.
				// stops A, B, C give A-B and B-C, and a one-stop route gives none.
				TransitRouteStop fromStop = null;
				for (TransitRouteStop toStop : route.getStops()) {
					if (fromStop != null) {
						Hst fromHst = hstMap.get(aggregator.getAggregatedId(fromStop.getStopFacility().getId()));
						Hst toHst = hstMap.get(aggregator.getAggregatedId(toStop.getStopFacility().getId()));
						// With haltestellen ids 12 and 34 this gives "12-34", while the opposite
						// direction gives "34-12".
						Id sgmId = Id.create(fromHst.id + "-" + toHst.id);
						if (!sgmMap.containsKey(sgmId))
							sgmMap.put(sgmId, new Segment());
						Segment sgm = sgmMap.get(sgmId);
						sgm.id = sgmId;
						sgm.fromHst = fromHst;
						sgm.toHst = toHst;
						sgm.lineIds.add(line.getId());
						hstToRemove.remove(fromHst.id); // haltestellen served by a line are kept
						hstToRemove.remove(toHst.id);
					}
					fromStop = toStop;
				}
			}
		}

		// Removal waits until every route has been scanned, since a haltestelle unused by one
		// route may still be used by a later one.
		for (Id hstId : hstToRemove)
			hstMap.remove(hstId);
		log.info(hstToRemove.size() + " haltestellen not served by a line.");
	}

	/**
	 * Only writeSegments reads the offset, so it must be set before that call.
	 */
	public final void setOffset(double offset) {
		this.offset = offset;
	}

	public final void writeHaltestellen(String filename) throws IOException {

		// The order of these add calls fixes the attribute order, which the builder.add calls in
		// the loop must follow.
		SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
		typeBuilder.setName("haltestellen");
		typeBuilder.setCRS(null); // TODO: complete shape writer with CRS.
		typeBuilder.add("the_geom", Point.class);
		typeBuilder.add("idHst", String.class);
		typeBuilder.add("nameHst", String.class);
		SimpleFeatureType featureType = typeBuilder.buildFeatureType();

		ShapeFileWriter writer = new ShapeFileWriter(filename, featureType);
		SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
		GeometryFactory fac = new GeometryFactory();

		for (Hst hst : hstMap.values()) {
			Point p = fac.createPoint(new Coordinate(hst.coord.getX(), hst.coord.getY()));
			builder.add(p); // the_geom
			builder.add(hst.id);
			builder.add(hst.name);
			// GeoTools' SimpleFeatureBuilder clears its collected values after buildFeature, so
			// each loop pass starts a fresh feature.
			SimpleFeature feature = builder.buildFeature( hst.id.toString() );
			writer.addFeature(feature);
		}

		// Features are only collected in the loop; nothing goes to the file until this call.
		writer.write();
	}

	public final void writeSegments(String filename) throws IOException {

		SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
		typeBuilder.setName("segments");
		typeBuilder.setCRS(null); // TODO: complete shape writer with CRS.
		typeBuilder.add("the_geom", LineString.class);
		typeBuilder.add("idSegment", String.class);
		typeBuilder.add("idHst0", String.class);
		typeBuilder.add("nameHst0", String.class);
		typeBuilder.add("idHst1", String.class);
		typeBuilder.add("nameHst1", String.class);
		SimpleFeatureType featureType = typeBuilder.buildFeatureType();

		ShapeFileWriter writer = new ShapeFileWriter(filename, featureType);
		SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
		GeometryFactory fac = new GeometryFactory();

		for (Segment sgm : sgmMap.values()) {
			Coord fromCoord = sgm.fromHst.coord;
			Coord toCoord = sgm.toHst.coord;
			// perpendicular to the segment direction, scaled to the offset length
			Coord offsetVector = new CoordImpl(toCoord.getY() - fromCoord.getY(), -toCoord.getX() + fromCoord.getX());
			// If both haltestellen share one coord, for instance consecutive stops in the same
			// haltestelle, there is no line to draw.
			if (CoordUtils.length(offsetVector) == 0)
				continue;
			// E.g. from (0,0) to (100,0): the vector is (0,-100), length 100, scaled by 15/100 to
			// (0,-15), so the line lies at y=-15; the reverse segment gets (0,15), putting the two
			// directions 30 apart.
			offsetVector = CoordUtils.scalarMult(offset / CoordUtils.length(offsetVector), offsetVector);
			Coord fc = CoordUtils.plus(fromCoord, offsetVector);
			Coord tc = CoordUtils.plus(toCoord, offsetVector);
			LineString l = fac
					.createLineString(new Coordinate[] { new Coordinate(fc.getX(), fc.getY()), new Coordinate(tc.getX(), tc.getY()) });
			builder.add(l); // the_geom
			builder.add(sgm.id);
			builder.add(sgm.fromHst.id);
			builder.add(sgm.fromHst.name);
			builder.add(sgm.toHst.id);
			builder.add(sgm.toHst.name);
			SimpleFeature feature = builder.buildFeature( sgm.id.toString() );
			writer.addFeature(feature);
		}

		writer.write();
	}

	/**
	 * One aggregated stop: its id, name and coordinate from the aggregator, plus the ids of the
	 * facilities merged into it.
	 */
	static class Hst {
		Id id = null;
		String name = null;
		Coord coord = null;
		Set<Id> fids = new HashSet<>();
	}

	/**
	 * A directed link between two haltestellen, with the set of line ids that use it.
	 */
	static class Segment {
		Id id = null;
		Hst fromHst = null;
		Hst toHst = null;
		Set<Id> lineIds = new HashSet<>();
	}

	public static void main(String[] args) throws IOException {

		// Exactly five arguments are required; any other count prints usage and exits with status
		// -1.
		if (args.length != 5) {
			System.out.println("Usage: " + TransitScheduleShapeWriter.class.getSimpleName() + " transitScheduleFile "
					+ "transitStopFacilityAttributesFile "
					+ "haltestellenIdAttributeName "
					+ "outputHaltestellenShapeFile "
					+ "outputSegmentShapeFile");
			System.exit(-1);
		}

		// Input files
		String transitScheduleFile = args[0];
		String transitStopFacilityAttributesFile = args[1];
		String haltestellenIdAttributeName = args[2];
		String outputHaltestellenShapeFile = args[3];
		String outputSegmentShapeFile = args[4];

		// Read data
		TransitSchedule schedule = new MatsimTransitScheduleReader().readFile(transitScheduleFile);
		ObjectAttributes stopFacilityAttributes = new ObjectAttributes();
		// parse fills the ObjectAttributes instance passed to the reader's constructor.
		new ObjectAttributesXmlReader(stopFacilityAttributes).parse(transitStopFacilityAttributesFile);

		// Write shape files
		TransitScheduleShapeWriter writer =
				new TransitScheduleShapeWriter(schedule, stopFacilityAttributes, haltestellenIdAttributeName);
		writer.writeHaltestellen(outputHaltestellenShapeFile);
		writer.writeSegments(outputSegmentShapeFile);
	}
}
