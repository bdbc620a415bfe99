/*
 * Root resource: a GET on the base path returns 200 with a fixed welcome text. StardogServlet
 * registers it as its single service bean.
 */
package com.clarkparsia.stardog.http.server;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public final class StardogResource {
    
    private static Logger log = LoggerFactory.getLogger(StardogResource.class);
    
    @GET
    public Response home() {
        return Response.ok().entity("Welcome to Stardog").build();
    }
    
}
