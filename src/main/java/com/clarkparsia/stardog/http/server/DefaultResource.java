package com.clarkparsia.stardog.http.server;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * <p>A wildcard resource which captures unknown URI paths and returns a user-friendly error message.</p>
 *
 */
@Path("/{path:.*}")
public class DefaultResource {

    /**
     * The path pattern matches any path, so this answers GET requests that no more specific
     * resource claims.
     */
    @GET
    @Produces({MediaType.TEXT_PLAIN})
    public Response execute(@PathParam("path") String path) {
        return Response.status(Response.Status.NOT_FOUND).entity("There is no such registered resource /" + path).build();
    }

}
