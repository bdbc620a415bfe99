/*
 * Gives a lazily created shared text/turtle MediaType whose compatibility check also accepts
 * application/x-turtle, so either Turtle spelling matches.
 */
package com.clarkparsia.stardog.http.server.mime;

import javax.ws.rs.core.MediaType;

public final class Turtle extends MediaType {

	private static MediaType xTurtleType = new MediaType("application", "x-turtle");
	
	private static Turtle instance;
	
	public static Turtle mimeType() {
		if (instance == null) {
			instance = new Turtle();
		}
		
		return instance;
	}
	
	private Turtle() {
		super("text", "turtle");
	}
	
	/* (non-Javadoc)
	 * @see javax.ws.rs.core.MediaType#isCompatible(javax.ws.rs.core.MediaType)
	 */
	@Override
	public boolean isCompatible(MediaType other) {
		return super.isCompatible(other) || xTurtleType.isCompatible(other);
	}
}
