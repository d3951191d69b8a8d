package com.calveto.obfuscation;

/**
 * Receives no calls: ResultRouter keeps it beside the {@link Transmitter} and {@link Listener}.
 */
public interface Reporter {
}
