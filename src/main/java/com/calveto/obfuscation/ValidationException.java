package com.calveto.obfuscation;

/**
 * This exception is raised when a stored value fails validation.
 */
public final class ValidationException extends Exception {

    /**
     * Creates an instance with no reason for the error.
     */
    public ValidationException() {
        super();
    }

    /**
     * Creates an instance with a friendly message explaining the error.
     *
     * @param message human readable message explaining the error.
     */
    public ValidationException(String message) {
        super(message);
    }
}
