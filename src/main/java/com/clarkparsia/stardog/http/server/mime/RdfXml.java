/*
 * Gives a lazily created shared MediaType for application/rdf+xml, built on the first mimeType
 * call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class RdfXml extends MediaType {

	private static RdfXml instance;
	
	public static RdfXml mimeType() {
		if (instance == null) {
			instance = new RdfXml();
		}
		
		return instance;
	}
	
	private RdfXml() {
		super("application", "rdf+xml");
	}

}
