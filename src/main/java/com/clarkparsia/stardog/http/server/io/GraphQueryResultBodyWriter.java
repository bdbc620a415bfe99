/*
 * Streams a graph query result into an RDF writer taken from the writer registry for the requested
 * format. Namespaces go out first, then each statement, between startRDF and endRDF. The result is
 * closed whether writing succeeds or fails, and handler and evaluation errors become 500
 * responses.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.openrdf.util.AdunaIterations;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>Writes out a {@link GraphQueryResult} in one of the supported rdf serialization formats</p>
 */
@Provider
public final class GraphQueryResultBodyWriter extends AbstractRdfBodyWriter<GraphQueryResult> {
	public boolean isWriteable(final Class<?> theCls, Type theType, final Annotation[] annotations, final MediaType theMediaType) {
		return GraphQueryResult.class.isAssignableFrom(theCls) && isRdfMediaType(theMediaType);
	}

	@Override
	public void writeTo(final GraphQueryResult theT, final Class<?> theCls, final Type genericType, final Annotation[] theAnnotations, final MediaType theMediaType, final MultivaluedMap<String, Object> theStringObjectMultivaluedMap, final OutputStream outputStream) throws IOException, WebApplicationException {
		RDFFormat aFormat = getFormatForMediaType(theMediaType);

		// JSON-LD resolves here because the parent class registers its writer factory when it
		// loads.
		RDFWriterFactory aWriterFactory = RDFWriterRegistry.getInstance().get(aFormat);

		RDFWriter aWriter = aWriterFactory.getWriter(outputStream);

		try {
			aWriter.startRDF();

			// Namespaces are handled before any statement, so writers that emit prefix
			// declarations can use them in the statements that follow.
			for (Map.Entry<String, String> aEntry : theT.getNamespaces().entrySet()) {
				aWriter.handleNamespace(aEntry.getKey(), aEntry.getValue());
			}
			
			// Statements are pulled from the result and handed to the writer one at a time,
			// without being collected first.
			while (theT.hasNext()) {
				aWriter.handleStatement(theT.next());
			}

			aWriter.endRDF();
		}
		catch (RDFHandlerException e) {
			LOGGER.error("Wow, error from the RDF handler", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		catch (QueryEvaluationException e) {
			LOGGER.error("There was an error while evaluating the query", e);

			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		finally {
			// The finally block releases the result after success and after either failure.
			AdunaIterations.closeQuietly(theT);
		}

		outputStream.flush();
	}
}
