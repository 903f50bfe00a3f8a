package com.galritro.ultitools.interfaces;

/**
 * Bidirectional converter between a domain-specific type and its raw/serialized form.
 *
 * @param <T> the domain type handled by this parser
 */
@Deprecated(since = "6.3.0", forRemoval = true)
public interface Parser<T> {

    /**
     * Parse a raw value into a domain object.
     *
     * @param data the raw data to parse
     * @return the parsed object of type T
     */
    T parse(Object data);

    /**
     * Serialize a domain object into its raw form.
     *
     * @param data the object to serialize
     * @return the serialized representation
     */
    Object serialize(T data);

}
