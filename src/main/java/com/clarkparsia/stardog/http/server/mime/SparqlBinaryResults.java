package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

/**
 * <p>
 * A media type for representing SPARQL query result tabular binary data.
 * </p>
 */
public final class SparqlBinaryResults extends MediaType {

	private static final SparqlBinaryResults instance = new SparqlBinaryResults();
	
	public static SparqlBinaryResults mimeType() {
		return instance;
	}
	
	/**
	 * The constructor is public, so callers can make instances besides the eagerly built shared
	 * one.
	 */
	public SparqlBinaryResults() {
		super("application", "x-binary-rdf-results-table");
	}

}
