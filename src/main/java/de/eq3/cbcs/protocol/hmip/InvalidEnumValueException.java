package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a frame holds a code that no value of the enumeration has.
 */
public class InvalidEnumValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidEnumValueException(final String message) {
        super(message);
    }
}
