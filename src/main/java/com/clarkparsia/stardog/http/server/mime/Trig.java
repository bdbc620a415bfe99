/*
 * Gives a lazily created shared MediaType for application/x-trig, built on the first mimeType
 * call.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class Trig extends MediaType {

	private static Trig instance;
	
	public static Trig mimeType() {
		if (instance == null) {
			instance = new Trig();
		}
		
		return instance;
	}
	
	private Trig() {
		super("application", "x-trig");
	}

}
