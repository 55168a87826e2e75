/*
 * Supplies the built-in AttributeConverter implementations that each Converter registers when it
 * is constructed: Integer, Long, Float, Double, Boolean, String, CoordImpl and double[]. Each
 * converter pairs a class-name tag, written to the stream, with a string encoding that convert
 * must parse back from what serialize produced. getDefaultConverters builds fresh instances on
 * every call, so each Converter gets its own StringConverter cache.
 */
package com.welrania.mistam.attributes;

import com.welrania.utils.data.coords.CoordImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Standard converters for basic types
 */
public abstract class DefaultAttributeConverters {
    private DefaultAttributeConverters() {

    }

    /**
     * In Converter a later entry with the same tag or object class would replace an earlier one;
     * these eight differ in both, so all of them stay registered.
     */
    public static List<AttributeConverter> getDefaultConverters() {
        List<AttributeConverter> defaults = new ArrayList<>();
        defaults.add(new StringConverter());
        defaults.add(new IntegerConverter());
        defaults.add(new LongConverter());
        defaults.add(new FloatConverter());
        defaults.add(new DoubleConverter());
        defaults.add(new BooleanConverter());
        defaults.add(new CoordConverter());
        defaults.add(new DoubleArrayConverter());
        return defaults;
    }

    public static class IntegerConverter implements AttributeConverter<Integer> {

        @Override
        public Integer convert(final String value) {
            // Integer.valueOf throws NumberFormatException on text that is not a plain decimal
            // int, such as "12.0"; the toString form, such as "-7", is always accepted.
            return Integer.valueOf(value);
        }

        @Override
        public Class getObjectClass() {
            return Integer.class;
        }

        @Override
        public String getClassName() {
            // The canonical name, here java.lang.Integer, is the tag written to the stream and the
            // key Converter uses to find this converter again when reading.
            return Integer.class.getCanonicalName();
        }

        @Override
        public String serialize(Integer object) {
            return object.toString();
        }
    }

    public static class LongConverter implements AttributeConverter<Long> {

        @Override
        public Long convert(final String value) {
            return Long.valueOf(value);
        }

        @Override
        public Class getObjectClass() {
            return Long.class;
        }

        @Override
        public String getClassName() {
            return Long.class.getCanonicalName();
        }

        @Override
        public String serialize(Long object) {
            return object.toString();
        }
    }

    public static class FloatConverter implements AttributeConverter<Float> {

        @Override
        public Float convert(final String value) {
            // Float.valueOf accepts everything Float.toString writes, including "NaN" and
            // "Infinity", so those special values also round-trip.
            return Float.valueOf(value);
        }

        @Override
        public Class getObjectClass() {
            return Float.class;
        }

        @Override
        public String getClassName() {
            return Float.class.getCanonicalName();
        }

        @Override
        public String serialize(Float object) {
            return object.toString();
        }
    }

    public static class DoubleConverter implements AttributeConverter<Double> {

        @Override
        public Double convert(final String value) {
            return Double.valueOf(value);
        }

        @Override
        public Class getObjectClass() {
            return Double.class;
        }

        @Override
        public String getClassName() {
            return Double.class.getCanonicalName();
        }

        @Override
        public String serialize(Double object) {
            return object.toString();
        }
    }

    public static class StringConverter implements AttributeConverter<String> {

        /**
         * Maps each distinct decoded string to the first instance seen, so repeated values read
         * from a stream share one String object; the map only grows, by one entry per distinct
         * value, for as long as this converter lives.
         */
        private final Map<String, String> stringCache = new HashMap<>(1000);

        @Override
        public String convert(final String value) {
            String result = this.stringCache.get(value);
            // On a miss the incoming string becomes the shared instance; reading "car" twice
            // returns that same object both times.
            if (result == null) {
                result = value;
                this.stringCache.put(result, result);
            }
            return result;
        }

        @Override
        public Class getObjectClass() {
            return String.class;
        }

        @Override
        public String getClassName() {
            return String.class.getCanonicalName();
        }

        @Override
        public String serialize(String object) {
            // Strings are written unchanged, so convert gets back exactly the same text.
            return object;
        }
    }

    public static class BooleanConverter implements AttributeConverter<Boolean> {

        @Override
        public Boolean convert(final String value) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text yields
            // false instead of an error.
            return Boolean.valueOf(value);
        }

        @Override
        public Class getObjectClass() {
            return Boolean.class;
        }

        @Override
        public String getClassName() {
            return Boolean.class.getCanonicalName();
        }

        @Override
        public String serialize(Boolean object) {
            return object.toString();
        }
    }

    private static class CoordConverter implements AttributeConverter<CoordImpl> {
        @Override
        public CoordImpl convert(String value) {
            // Strips every parenthesis and splits on ';'. For example, "(1.5;2.0)" gives the parts
            // "1.5" and "2.0", so x=1.5 and y=2.0. Parts after the second are ignored, and text
            // with no ';' throws ArrayIndexOutOfBoundsException at parts[1].
            String tmp = value.replace("(", "");
            tmp = tmp.replace(")", "");
            String[] parts = tmp.split(";");
            return new CoordImpl(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }

        @Override
        public Class getObjectClass() {
            return CoordImpl.class;
        }

        @Override
        public String getClassName() {
            // The tag is a fixed string, not CoordImpl's own class name, so coordinates are
            // recorded under that name and the reader maps it back to this converter.
            return "org.matsim.api.core.v01.Coord";
        }

        @Override
        public String serialize(CoordImpl coord) {
            // Produces the "(x;y)" form that convert parses, using Java's default double text,
            // e.g. (1.5;2.0).
            return "(" + coord.getX() + ";" + coord.getY() + ")";
        }
    }

    private static class DoubleArrayConverter implements AttributeConverter<double[]> {
        /**
         * Shared by all instances as the separator for both convert and serialize, so the two
         * always agree.
         */
        private static String DELIMITER = ",";

        @Override
        public double[] convert(String value) {
            // An empty string decodes to an empty array, matching what serialize writes for length
            // zero; without this check "".split would return one empty element and parseDouble
            // would throw.
            final String[] values = value.isEmpty() ? new String[0] : value.split(DELIMITER);
            double[] result = new double[values.length];

            for (int i = 0; i < values.length; i++) {
                result[i] = Double.parseDouble(values[i]);
            }

            return result;
        }

        @Override
        public Class<double[]> getObjectClass() {
            return double[].class;
        }

        @Override
        public String getClassName() {
            return double[].class.getCanonicalName();
        }

        @Override
        public String serialize(double[] array) {
            StringBuilder result = new StringBuilder(100);

            for (int i = 0; i < array.length; i++) {
                result.append(Double.toString(array[i]));
                // A comma goes only between elements, so {1.0, 2.5} becomes "1.0,2.5" with no
                // trailing delimiter.
                if (i < (array.length - 1)) {
                    result.append(DELIMITER);
                }
            }

            return result.toString();
        }
    }
}
