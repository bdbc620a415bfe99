/*
 * Keeps a cause in its own field, since the constructor only passes the message to XAException.
 */
package com.clarkparsia.stardog.tx.xa;

import java.io.Serializable;

import javax.transaction.xa.XAException;

/**
 * <p>{@link XAException} with a specified cause.</p>
 *
 */
public class XAExceptionWithCause extends XAException implements Serializable {

    /**
     * The field is transient, so the cause is lost on serialization.
     */
    private final transient Throwable cause;

    public XAExceptionWithCause(final String msg, final Throwable theCause) {
        super(msg);

        cause = theCause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
