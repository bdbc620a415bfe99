/*
 * Base for writers that serialize RDF: a static block registers JSON-LD when the class loads, and
 * the helpers map a response media type to an RDFFormat through RDFFormat.forMIMEType.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.openrdf.rio.jsonld.JSONLDRDFFormat;
import com.clarkparsia.openrdf.rio.jsonld.JSONLDWriterFactory;
import com.clarkparsia.stardog.http.server.exception.BadRequestException;

import javax.ws.rs.core.MediaType;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriterRegistry;

public abstract class AbstractRdfBodyWriter<T> extends AbstractMessageBodyWriter<T> {
	static {
		// register the json-ld format and its writer
		RDFFormat.register(JSONLDRDFFormat.FORMAT);
		// The writer factory is needed so that later RDFWriterRegistry lookups can return a
		// JSON-LD writer.
		RDFWriterRegistry.getInstance().add(new JSONLDWriterFactory());
	}

	protected boolean isRdfMediaType(final MediaType mediaType) {
		return RDFFormat.forMIMEType(mediaType.toString()) != null;
	}

	protected final RDFFormat getFormatForMediaType(final MediaType mediaType) throws BadRequestException {
		RDFFormat format = RDFFormat.forMIMEType(mediaType.toString());

		if (format != null) {
			return format;
		}

		// An unmatched media type becomes a BadRequestException instead of a null format.
		throw new BadRequestException("Unknown RDF format requested");
	}
}
