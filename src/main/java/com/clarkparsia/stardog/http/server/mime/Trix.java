/*
 * Gives a lazily created shared MediaType for application/trix, built on the first mimeType call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class Trix extends MediaType {

	private static Trix instance;
	
	public static Trix mimeType() {
		if (instance == null) {
			instance = new Trix();
		}
		
		return instance;
	}
	
	private Trix() {
		super("application", "trix");
	}

}
