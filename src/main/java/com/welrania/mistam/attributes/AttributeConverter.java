package com.welrania.mistam.attributes;

/**
 * One converter per attribute type. The tag from getClassName is written to the stream and looked
 * up again on read, so it must not change once data has been written.
 */
public interface AttributeConverter<T> {

    /**
     * @return The class name that has to be written to represent the class, that this converter is able to convert. This string is written into the file to identify the class when reading them back from that file.
     */
    public String getClassName();

    /**
     * @return The class this converter is able to convert.
     */
    public Class<T> getObjectClass();

    /**
     * Converts a string to an Object. This method will always be called with a string that was created with the {@link #serialize(java.lang.Object)} method of this converter.
     *
     * @param value
     * @return
     */
    public T convert(String value);

    /**
     * Converts the given object to a string. This method must be able to serialize all object that can be passed as parameter the {@link #convert(java.lang.String) } method of this converter.
     */
    public String serialize(T object);
}
