/*
 * WebApplicationException whose response is already a 400 with the given message as a plain-text
 * body, so JAX-RS sends that response when the exception is thrown.
 */
package com.clarkparsia.stardog.http.server.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class BadRequestException extends WebApplicationException {

	public BadRequestException(String theMsg) {
		super(Response.status(Status.BAD_REQUEST).entity(theMsg).type(MediaType.TEXT_PLAIN).build());
	}

}
