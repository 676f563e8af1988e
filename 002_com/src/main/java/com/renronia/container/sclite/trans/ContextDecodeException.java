/*
 * Unchecked exception for failures while decoding an encoded context string, with constructors
 * taking a message, a cause or both.
 */
package com.renronia.container.sclite.trans;

public class ContextDecodeException extends RuntimeException {

    public ContextDecodeException() {
        super();
    }

    public ContextDecodeException(String msg) {
        super(msg);
    }

    public ContextDecodeException(Exception e) {
        super(e);
    }

    public ContextDecodeException(String msg, Exception e) {
        super(msg, e);
    }
}
