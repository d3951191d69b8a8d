package com.calveto.obfuscation;

/**
 * Takes each result that {@link ResultRouter} dispatches and tells whether it was accepted.
 */
public interface Transmitter {

    /**
     * Takes a result and the record made from it.
     */
    public void update(int result, Record record);

    /**
     * Tells whether the last result passed to update was accepted.
     */
    public boolean isAccepted();

}
