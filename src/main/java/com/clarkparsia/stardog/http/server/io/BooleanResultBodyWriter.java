/*
 * Writes a plain Boolean value as a SPARQL boolean result, in XML or text form chosen from the
 * response media type. There is no result to close and no evaluation step, so only write and
 * format errors are mapped to a 500 response.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.stardog.http.server.mime.SparqlBooleanResults;
import com.clarkparsia.stardog.http.server.mime.SparqlXmlResults;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;

/**
 * <p>Body writer impl for a Boolean value result</p>
 */
@Provider
public final class BooleanResultBodyWriter extends AbstractMessageBodyWriter<Boolean> {

	@Override
	public boolean isWriteable(final Class<?> theClass, final Type type, final Annotation[] annotations, final MediaType theMediaType) {
		// class is Boolean or primitive boolean
		return (Boolean.class.isAssignableFrom(theClass) ||
		        boolean.class.isAssignableFrom(theClass)) &&
		       // and media type is supported (sparql xml or text)
		       (SparqlXmlResults.mimeType().isCompatible(theMediaType) || SparqlBooleanResults.mimeType().isCompatible(theMediaType));
	}

	@Override
	public void writeTo(final Boolean theResult,
						final Class<?> theClass,
						final Type theType,
						final Annotation[] theAnnotations,
						final MediaType theMediaType,
						final MultivaluedMap<String, Object> theStringObjectMultivaluedMap,
						final OutputStream theOutputStream) throws IOException, WebApplicationException {
		BooleanQueryResultFormat aFormat = BooleanQueryResultFormat.SPARQL;

		if (SparqlBooleanResults.mimeType().isCompatible(theMediaType)) {
			aFormat = BooleanQueryResultFormat.TEXT;
		}

		try {
			// The Boolean is unboxed for this call, so a null value throws NullPointerException,
			// which none of the catches below handle.
			QueryResultIO.write(theResult, aFormat, theOutputStream);
		}
		catch (IOException e) {
			LOGGER.error("There was an error while writing the results", e);

			// Wrapping keeps the original cause and sets a 500 status for the response.
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (UnsupportedQueryResultFormatException e) {
			// not sure on this one...since we check the format above, how would this get run?
			LOGGER.error("wtf, unsupported result format exception?", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}

		// This flush is reached only when the write succeeded, since both catches rethrow.
		theOutputStream.flush();
	}
}
