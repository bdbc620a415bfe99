/*
 * Writes a tuple query result, made of variable bindings, in SPARQL XML, JSON or binary form. The
 * format is chosen from the response media type. Handler and evaluation failures are logged and
 * become 500 responses.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.stardog.http.server.mime.SparqlBinaryResults;
import com.clarkparsia.stardog.http.server.mime.SparqlJsonResults;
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
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * <p>Writes a {@link TupleQueryResult} as SPARQL XML, JSON or binary results</p>
 */
@Provider
public final class TupleQueryResultBodyWriter extends AbstractMessageBodyWriter<TupleQueryResult> {

	/**
	 * A media type compatible with none of the three SPARQL result types leaves the result to
	 * another writer.
	 */
	public boolean isWriteable(final Class<?> theCls, Type theType, final Annotation[] annotations, final MediaType theMediaType) {
		return TupleQueryResult.class.isAssignableFrom(theCls) &&
			   (SparqlXmlResults.mimeType().isCompatible(theMediaType) ||
					   SparqlJsonResults.mimeType().isCompatible(theMediaType) ||
					   SparqlBinaryResults.mimeType().isCompatible(theMediaType));
	}

	@Override
	public void writeTo(final TupleQueryResult theT,
						final Class<?> theCls,
						final Type genericType,
						final Annotation[] theAnnotations,
						final MediaType theMediaType,
						final MultivaluedMap<String, Object> theStringObjectMultivaluedMap,
						final OutputStream outStream) throws IOException, WebApplicationException {
		TupleQueryResultFormat aFormat = TupleQueryResultFormat.SPARQL;

		try {
			if (SparqlJsonResults.mimeType().isCompatible(theMediaType)) {
				aFormat = TupleQueryResultFormat.JSON;
			}
			else if (SparqlBinaryResults.mimeType().isCompatible(theMediaType)) {
				aFormat = TupleQueryResultFormat.BINARY;
			}

			// QueryResultIO.write walks the result and feeds each binding set to the writer for
			// the chosen format.
			QueryResultIO.write(theT, aFormat, outStream);
		}
		catch (TupleQueryResultHandlerException e) {
			LOGGER.error("Weird, handler exception", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (QueryEvaluationException e) {
			LOGGER.error("There was an error while evaluating the query", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}

		// An IOException from the write is not caught and reaches the caller unchanged. The flush
		// happens only on success.
		outStream.flush();
	}
}
