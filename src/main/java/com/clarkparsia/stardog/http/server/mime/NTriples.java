/*
 * Gives a lazily created shared MediaType for text/plain, here standing for N-Triples, built on
 * the first mimeType call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class NTriples extends MediaType {

	private static NTriples instance;
	
	public static NTriples mimeType() {
		if (instance == null) {
			instance = new NTriples();
		}
		
		return instance;
	}
	
	private NTriples() {
		super("text", "plain");
	}

}
