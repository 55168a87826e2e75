// Stand-in for GeoTools' CoordinateReferenceSystem: a small working replacement, see README.
package org.geotools.api.referencing.crs;

/** Only named as the argument of SimpleFeatureTypeBuilder.setCRS; no .prj file is written. */
public interface CoordinateReferenceSystem {
}
