/*
 * Serializes an in-memory RDF graph in the RDF format that the response media type maps to. It
 * uses the inherited format lookup and encodes text as UTF-8 through a writer wrapped around the
 * response stream.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.openrdf.OpenRdfIO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.openrdf.model.Graph;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Writes out a {@link org.openrdf.model.Graph} in one of the supported rdf serialization formats</p>
 */
@Provider
public final class GraphBodyWriter extends AbstractRdfBodyWriter<Graph> {

	@Override
	public boolean isWriteable(final Class<?> theClass, final Type type, final Annotation[] annotations, final MediaType theMediaType) {
		return Graph.class.isAssignableFrom(theClass) && isRdfMediaType(theMediaType);
	}

	@Override
	public void writeTo(final Graph theT,
						final Class<?> theClass,
						final Type theType,
						final Annotation[] theAnnotations,
						final MediaType theMediaType,
						final MultivaluedMap<String, Object> theStringObjectMultivaluedMap,
						final OutputStream outputStream) throws IOException, WebApplicationException {
		// An unsupported media type raises BadRequestException here, before anything is written to
		// the stream.
		RDFFormat aFormat = getFormatForMediaType(theMediaType);
		
		Writer aWriter = new OutputStreamWriter(outputStream, "UTF-8");

		OpenRdfIO.writeGraph(theT, aWriter, aFormat);
		
		// The OutputStreamWriter holds encoded characters in its own buffer, so it must be flushed
		// before the underlying stream. Otherwise trailing bytes could stay in that buffer. It is
		// not closed, which leaves the response stream open for the container.
		aWriter.flush();

		outputStream.flush();
	}
}
