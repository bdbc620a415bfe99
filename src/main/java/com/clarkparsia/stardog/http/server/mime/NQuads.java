/*
 * Gives a lazily created shared MediaType for text/x-nquads, built on the first mimeType call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class NQuads extends MediaType {

	private static NQuads instance;
	
	public static NQuads mimeType() {
		if (instance == null) {
			instance = new NQuads();
		}
		
		return instance;
	}
	
	private NQuads() {
		super("text", "x-nquads");
	}

}
