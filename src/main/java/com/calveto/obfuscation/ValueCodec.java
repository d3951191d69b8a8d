package com.calveto.obfuscation;

/**
 * Encodes and decodes the values that {@link ObfuscatedPrefs} stores.
 */
public interface ValueCodec {

    /**
     * Encodes value so that it decodes only under the same key.
     */
    public String encode(String value, String key);

    /**
     * Decodes a value that encode made under key.
     *
     * @throws ValidationException when the value was not made under key, or not by this codec.
     */
    public String decode(String value, String key) throws ValidationException;

}
