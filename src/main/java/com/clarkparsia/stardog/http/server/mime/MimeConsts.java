/*
 * Holds media type strings as constants, matching the values that the MediaType subclasses in this
 * package build; the private constructor keeps the class from being instantiated.
 */
package com.clarkparsia.stardog.http.server.mime;

/**
 * Mime type constants
 */
public class MimeConsts {
	
	// rdf languages
	public static final String MIME_RDFXML      = "application/rdf+xml";
	/**
	 * Both Turtle strings are listed because Turtle.isCompatible accepts either one, while its own
	 * type is text/turtle.
	 */
	public static final String MIME_TURTLE1     = "application/x-turtle";
	public static final String MIME_TURTLE2     = "text/turtle";
	/**
	 * Same value the NTriples type uses.
	 */
	public static final String MIME_NTRIPLES    = "text/plain";
	public static final String MIME_JSONLD      = "application/ld+json";
	
	// sparql result formats
	public static final String MIME_SPARQL_XML     = "application/sparql-results+xml";
	public static final String MIME_SPARQL_JSON    = "application/sparql-results+json";
	public static final String MIME_SPARQL_BINARY  = "application/x-binary-rdf-results-table";
	public static final String MIME_SPARQL_BOOLEAN = "text/boolean";
	
	public static final String MIME_TRIG        = "application/x-trig";
	public static final String MIME_TRIX        = "application/trix";
	public static final String MIME_NQUADS      = "text/x-nquads";
	
	public static final String MIME_JSON = "application/json";
	
	public static final String MIME_MULTIPART_MIXED = "multipart/mixed";
	
	private MimeConsts() {
		
	}
}
