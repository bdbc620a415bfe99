/*
 * Supplies one shared application/ld+json media type, created on the first mimeType call and
 * reused afterward.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

/**
 * JSON-LD media type
 *
 */
public class JSONLD extends MediaType {

	private static JSONLD instance;
	
	public static JSONLD mimeType() {
		if (instance == null) {
			instance = new JSONLD();
		}
		
		return instance;
	}
	
	private JSONLD() {
		super("application", "ld+json");
	}
}
