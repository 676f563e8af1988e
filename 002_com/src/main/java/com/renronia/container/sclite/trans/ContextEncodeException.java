/*
 * Unchecked exception for failures while encoding an embedded context, declared by
 * ContextCoderDecoder.encode, with constructors taking a message, a cause or both.
 */
package com.renronia.container.sclite.trans;

public class ContextEncodeException extends RuntimeException {

    public ContextEncodeException() {
        super();
    }

    public ContextEncodeException(String msg) {
        super(msg);
    }

    public ContextEncodeException(Exception e) {
        super(e);
    }

    public ContextEncodeException(String msg, Exception e) {
        super(msg, e);
    }

}
