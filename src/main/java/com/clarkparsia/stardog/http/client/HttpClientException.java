/*
 * Exception that records the HTTP status code of a failed request; when built from another
 * exception instead, the code is -1.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogException;

final class HttpClientException extends StardogException {
    private final int statusCode;

    public HttpClientException(final String theMsg, final int theSC) {
        super(theMsg);

        statusCode = theSC;
    }

    public HttpClientException(final String theMsg, final Exception theEx) {
        super(theMsg, theEx);

        statusCode = -1;
    }
}
