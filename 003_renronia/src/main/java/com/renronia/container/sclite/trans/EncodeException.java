/*
 * An unchecked exception for encode failures. Only its no-argument constructor is public, so other
 * classes can create it only without a message or cause.
 */
package com.renronia.container.sclite.trans;

public final class EncodeException extends RuntimeException {
    public EncodeException() {
        super();
    }

    private EncodeException(String message) {
        super(message);
    }

    private EncodeException(Exception ex) {
        super(ex);
    }

    private EncodeException(String message, Exception ex) {
        super(message, ex);
    }
}
