/*
 * Writes a statement source in the RDF format chosen from the media type, handing the whole
 * serialization to StatementSources.write.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.openrdf.rio.RDFFormat;

/**
 * <p>Body writer for a {@link StatementSource}</p>
 */
@Provider
public final class StatementSourceBodyWriter extends AbstractRdfBodyWriter<StatementSource<?>> {
	@Override
	public boolean isWriteable(final Class<?> theClass, final Type type, final Annotation[] annotations, final MediaType mediaType) {
		return StatementSource.class.isAssignableFrom(theClass) && isRdfMediaType(mediaType);
	}

	@Override
	public void writeTo(final StatementSource<?> theSource,
						final Class<?> theClass,
						final Type theType,
						final Annotation[] annotations,
						final MediaType theMediaType,
						final MultivaluedMap<String, Object> theStringObjectMultivaluedMap,
						final OutputStream theOutputStream) throws IOException, WebApplicationException {
		// The format lookup runs outside the try, so its BadRequestException propagates unchanged.
		RDFFormat aFormat = getFormatForMediaType(theMediaType);

		try {
			StatementSources.write(theSource, aFormat, theOutputStream);
		}
		catch (Exception e) {
			// rethrow IO and web exceptions as they are, wrap anything else
			Throwables.propagateIfInstanceOf(e, IOException.class);

			Throwables.propagateIfInstanceOf(e, WebApplicationException.class);

			throw new WebApplicationException(e);
		}

		// The stream is flushed only after a successful write.
		theOutputStream.flush();
	}
}
