/*
 * Wraps a message, a cause or both in a checked exception; each constructor passes them straight
 * to Exception, so getCause still reaches the underlying failure.
 */
package com.galravo.Protocol;

/**
 * Checked exception for a response that cannot be processed or that reports an error.
 */
public class ProtocolException extends Exception {

    public ProtocolException(String msg) {
        super(msg);
    }

    public ProtocolException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public ProtocolException(Throwable throwable) {
        super(throwable);
    }
}
