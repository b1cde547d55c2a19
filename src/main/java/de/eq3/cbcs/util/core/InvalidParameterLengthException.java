package de.eq3.cbcs.util.core;

/**
 * Thrown when a parameter, e.g. the data of a frame, is shorter than its layout requires.
 */
public class InvalidParameterLengthException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterLengthException(final String message) {
        super(message);
    }
}
