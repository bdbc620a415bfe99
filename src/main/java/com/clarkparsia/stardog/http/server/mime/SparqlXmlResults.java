/*
 * Gives a lazily created shared MediaType for application/sparql-results+xml, which mimeType
 * builds on its first call and then reuses.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class SparqlXmlResults extends MediaType {

	private static SparqlXmlResults instance;
	
	public static SparqlXmlResults mimeType() {
		if (instance == null) {
			instance = new SparqlXmlResults();
		}
		
		return instance;
	}
	
	private SparqlXmlResults() {
		super("application", "sparql-results+xml");
	}

}
