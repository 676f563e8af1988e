/*
 * An unchecked exception for decode failures. Only its no-argument constructor is public, so other
 * classes can create it only without a message or cause.
 */
package com.renronia.container.sclite.trans;

public final class DecodeException extends RuntimeException {

    public DecodeException() {
        super();
    }

    private DecodeException(String message) {
        super(message);
    }

    private DecodeException(Exception ex) {
        super(ex);
    }

    private DecodeException(String message, Exception ex) {
        super(message, ex);
    }

}
