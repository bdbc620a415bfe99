/*
 * Gives a lazily created shared MediaType for application/sparql-results+json, which mimeType
 * builds on its first call and then reuses.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class SparqlJsonResults extends MediaType {

	private static SparqlJsonResults instance;
	
	public static SparqlJsonResults mimeType() {
		if (instance == null) {
			instance = new SparqlJsonResults();
		}
		
		return instance;
	}
	
	private SparqlJsonResults() {
		super("application", "sparql-results+json");
	}

}
