package com.welrania.mistam.attributes;

/**
 * Stores attributes in the form of String key and Object value pairs.
 */
public class Attributes {

    private static final Object[] EMPTY = new Object[]{};
    /**
     * Flat array of alternating names and values, so size is half the length. Adding or removing
     * an attribute replaces the array instead of resizing it; replacing a value changes the array
     * in place.
     */
    Object[] attributes = EMPTY; // will contain key,value,key,value,...

    /**
     * Adds the specified attribute with the specified value.
     * If an attribute with the specified name already exists, it is replaced with the specified value, i.e. every
     * attribute is uniquely identified by its name.
     *
     * @param attribute The name of the attribute
     * @param value     The value of the attribute
     * @return The previous value of the attribute if another attribute with the same name already existed, <code>null</code> otherwise.
     */
    public Object putAttribute(String attribute, Object value) {
        Object oldValue;
        // The bound (i + 1) < length stops the loop from reading a name that has no value slot
        // after it.
        for (int i = 0; (i + 1) < attributes.length; i += 2) {
            if (attribute.equals(attributes[i])) {
                oldValue = attributes[i+1];
                // A null value removes the pair rather than storing null, so a null from
                // getAttribute always means the attribute is absent.
                if (value == null) {
                    // Removing the only pair switches to the shared EMPTY array instead of
                    // allocating a new zero-length one.
                    if (attributes.length == 2) {
                        attributes = EMPTY;
                        return oldValue;
                    }
                    // Example: removing the pair at i = 2 from [k0,v0,k1,v1,k2,v2] copies 2
                    // elements from before i, then tmp.length - i = 4 - 2 = 2 elements starting at
                    // index 4.
                    Object[] tmp = new Object[attributes.length - 2];
                    if (i > 0) {
                        System.arraycopy(attributes,0,tmp,0,i);
                    }
                    if ((i+2) < attributes.length) {
                        System.arraycopy(attributes,i + 2,tmp,i, tmp.length - i);
                    }
                    attributes = tmp;
                }
                else {
                    attributes[i + 1] = value;
                }
                return oldValue;
            }
        }
        // An unknown name with a null value changes nothing. A new pair is appended at the end, so
        // the stored order is insertion order.
        if (value != null) {
            Object[] tmp = new Object[attributes.length + 2];
            System.arraycopy(attributes,0,tmp,0, attributes.length);
            // Names are interned, so repeated names share one String instance. Lookup still
            // compares with equals.
            tmp[attributes.length] = attribute.intern();
            tmp[attributes.length + 1] = value;
            attributes = tmp;
        }
        return null;
    }

    /**
     * Returns the value of the attribute with the specified name.
     *
     * @param attribute The name of the attribute
     * @return The value of the attribute, or <code>null</code> if no such attribute exists
     */
    public Object getAttribute(String attribute) {
        return getAttribute(attributes, attribute);
    }

    static Object getAttribute(final Object[] attributeMap, final String attribute) {
        // A null array is treated as empty.
        if (attributeMap == null) {
            return null;
        }
        for (int i = 0; i + 1 < attributeMap.length; i += 2) {
            if (attribute.equals(attributeMap[i])) {
                return attributeMap[i + 1];
            }
        }
        return null;
    }

    /**
     * Removes the specified attribute.
     *
     * @param attribute The name of the attribute
     * @return The previous value of the attribute, or <code>null</code> if no such attribute exists
     */
    public Object removeAttribute(String attribute) {
        return putAttribute(attribute, null);
    }

    /**
     * Removes all attributes. The attribute collection will be empty after this method has been called.
     */
    public void clear() {
        attributes = EMPTY;
    }

    /**
     * Returns the number of attributes in this collection.
     *
     * @return the number of attributes in this collection
     */
    public int size() {
        return attributes.length / 2;
    }

    /**
     * Checks if this attribute collection is empty.
     *
     * @return <code>true</code> if this collection contains no attributes.
     */
    public boolean isEmpty() {
        return attributes.length == 0;
    }

}
