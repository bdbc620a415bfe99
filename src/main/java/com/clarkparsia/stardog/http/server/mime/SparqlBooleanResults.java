/*
 * Gives a lazily created shared MediaType for text/boolean, the boolean result type, which
 * mimeType builds on its first call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public class SparqlBooleanResults extends MediaType {

	private static SparqlBooleanResults instance;
	
	public static SparqlBooleanResults mimeType() {
		if (instance == null) {
			instance = new SparqlBooleanResults();
		}
		
		return instance;
	}
	
	private SparqlBooleanResults() {
		super("text", "boolean");
	}

}
