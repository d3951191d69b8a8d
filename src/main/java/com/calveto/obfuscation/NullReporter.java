/*
 * An empty implementation of Reporter that declares no members of its own.
 */
package com.calveto.obfuscation;

public final class NullReporter implements Reporter {
}
