/*
 * Marker interface with no members, implemented by ReasoningHttpService.
 */
package com.clarkparsia.stardog.http.server;

public interface StardogHttpService {
	
}
