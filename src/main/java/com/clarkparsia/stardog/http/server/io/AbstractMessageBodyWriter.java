package com.clarkparsia.stardog.http.server.io;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageBodyWriter<T> implements MessageBodyWriter<T> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractMessageBodyWriter.class);

	/**
	 * Returning -1 tells the JAX-RS runtime that the length is unknown before writing, so no
	 * Content-Length is taken from here.
	 */
	public long getSize(T o, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	protected boolean isJson(final MediaType theMediaType) {
		return MediaType.APPLICATION_JSON_TYPE.isCompatible(theMediaType);
	}

	protected boolean isHTML(final MediaType theMediaType) {
		return MediaType.TEXT_HTML_TYPE.isCompatible(theMediaType) ||
		       MediaType.APPLICATION_XHTML_XML_TYPE.isCompatible(theMediaType);
	}

	protected boolean isXML(final MediaType theMediaType) {
		return MediaType.APPLICATION_XML_TYPE.isCompatible(theMediaType) || MediaType.TEXT_XML_TYPE.isCompatible(theMediaType);
	}

	protected boolean isPlain(final MediaType theMediaType) {
		return MediaType.TEXT_PLAIN_TYPE.isCompatible(theMediaType);
	}
}
