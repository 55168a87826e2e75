/*
 * Static helpers that walk the flat key,value array inside Attributes pair by pair and hand each
 * name and value to a callback. The IO variant lets the callback throw IOException, which the
 * stream writer needs.
 */
package com.welrania.mistam.attributes;

import java.io.IOException;

public final class AttributesUtils {
    private AttributesUtils() {
        // utility class, do not instantiate
    }

    public static void forEach(final Attributes a, AttributeConsumer consumer) {
        // The array reference is read once: adding or removing attributes inside the callback
        // swaps in a new array and leaves this walk unchanged, but replacing a value writes into
        // this array.
        final Object[] attrs = a.attributes;
        for (int i=0;i<attrs.length;i+=2) {
            consumer.consume((String) attrs[i], attrs[i + 1]);
        }
    }

    public static void forEachIO(final Attributes a, AttributeConsumerIO consumer) throws IOException {
        final Object[] attrs = a.attributes;
        for (int i=0;i<attrs.length;i+=2) {
            consumer.consume((String) attrs[i], attrs[i + 1]);
        }
    }

    @FunctionalInterface
    public interface AttributeConsumer {
        void consume(String name, Object value);
    }

    @FunctionalInterface
    public interface AttributeConsumerIO {
        void consume(String name, Object value) throws IOException;
    }
}
