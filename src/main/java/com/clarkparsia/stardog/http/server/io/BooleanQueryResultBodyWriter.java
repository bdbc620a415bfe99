/*
 * Serializes a boolean query result for a JAX-RS response. isWriteable accepts it only for the
 * SPARQL XML or SPARQL boolean text media types. writeTo reads the single boolean with next(),
 * writes it in the matching OpenRDF format and closes the result on every path. Write, format and
 * evaluation failures are logged and turned into 500 responses.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.openrdf.util.AdunaIterations;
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

import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;

/**
 * <p>Body writer for an OpenRDF {@link BooleanQueryResult}.</p>
 * <p>Will output in SPARQL XML boolean results format or SPARQL text boolean results</p>
 */
@Provider
public final class BooleanQueryResultBodyWriter extends AbstractMessageBodyWriter<BooleanQueryResult> {

	/**
	 * The type check and the media check must both pass; with any other media type the value is
	 * left to another writer.
	 */
	public boolean isWriteable(final Class<?> theClass, final Type type, final Annotation[] annotations, final MediaType theMediaType) {
		return BooleanQueryResult.class.isAssignableFrom(theClass) &&
			   (SparqlXmlResults.mimeType().isCompatible(theMediaType) ||
			    SparqlBooleanResults.mimeType().isCompatible(theMediaType));
    }


	@Override
	public void writeTo(final BooleanQueryResult theResult, final Class<?> theClass, final Type theType, final Annotation[] theAnnotations, final MediaType theMediaType, final MultivaluedMap<String, Object> theStringObjectMultivaluedMap, final OutputStream outputStream) throws IOException, WebApplicationException {
		BooleanQueryResultFormat aBQRFormat = BooleanQueryResultFormat.SPARQL;

		if (SparqlBooleanResults.mimeType().isCompatible(theMediaType)) {
			aBQRFormat = BooleanQueryResultFormat.TEXT;
		}

		try {
			// Only one value is taken from the result with next(), and it is then written in the
			// chosen format.
			QueryResultIO.write(theResult.next(), aBQRFormat, outputStream);
		}
		catch (IOException e) {
			LOGGER.error("There was an error while writing the results", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (UnsupportedQueryResultFormatException e) {
			// not sure on this one...since we check the format above, how would this get run?
			LOGGER.error("wtf, unsupported result format exception?", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (QueryEvaluationException e) {
			LOGGER.error("There was an error during query evaluation", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		finally {
			// Closing runs on success and after each caught failure, so the result is released
			// before the wrapped exception leaves.
			AdunaIterations.closeQuietly(theResult);
		}

		// The stream is flushed only after a successful write, because every catch rethrows.
		outputStream.flush();
	}
}
