package com.welrania.mistam.attributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts strings to an Object and back. This class provides implementations for primitive types (String, Double,
 * ...) and if instances of AttributeConverter have been added, also for additional classes.<br />
 * <strong>Note</strong>: The converters for primitive types will always (re)convert an attribute to the same class-type
 * it was created from, this does not apply to additional attribute converters that have been added if more than
 * one converter exists for a specific class!
 */
public class Converter {

    /**
     * converters maps the written tag to a converter for reading. writers maps the exact runtime
     * class to a converter for writing.
     */
    private final Map<String, AttributeConverter<?>> converters = new HashMap<>();
    private final Map<Class<?>, AttributeConverter<?>> writers = new HashMap<>();

    public Converter() {
        for (AttributeConverter converter : DefaultAttributeConverters.getDefaultConverters()) {
            this.addAttributeConverter(converter);
        }
    }

    /**
     * A converter with a tag or class that is already registered replaces the earlier one in that
     * map, so converters added after the defaults override them.
     */
    public void addAttributeConverter(final AttributeConverter<?> converter) {
        this.converters.put(converter.getClassName(), converter);
        this.writers.put(converter.getObjectClass(), converter);

    }

    public Object convert(final String attributeClass, final String value) {
        final AttributeConverter<?> conv = this.converters.get(attributeClass);
        if (conv != null) {
            return conv.convert(value);
        }
        // An unknown tag gives null, not an exception.
        return null;
    }

    public String className(Object object) {
        if (object == null) {
            return null;
        }

        // The lookup matches the exact runtime class. An instance of a subclass of a registered
        // class finds no converter and gives null.
        final AttributeConverter<?> conv = this.writers.get(object.getClass());
        if (conv != null) {
            return conv.getClassName();
        }
        return null;
    }

    public <T> String serialize(T object) {
        if (object == null) {
            return null;
        }

        final AttributeConverter<T> conv = (AttributeConverter<T>) this.writers.get(object.getClass());
        if (conv != null) {
            return conv.serialize(object);
        }
        return null;
    }
}
