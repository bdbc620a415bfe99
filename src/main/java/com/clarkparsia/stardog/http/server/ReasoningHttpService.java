/*
 * Serves the reasoning endpoints under a database path: a consistency check over a list of graphs,
 * and an explanation of the inferences described by RDF posted in the request body. Both endpoints
 * first read the client's connection properties, check that the database exists and require a
 * valid reasoning type, and only then open a connection. They close that connection in a finally
 * block. Authorization failures are rethrown through toAuthorizationError, and other Stardog or
 * transaction errors become HTTP responses instead of exceptions. An explain call can run inside
 * an existing transaction named by the tid path segment.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.AuthorizationException;
import org.openrdf.model.Graph;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>HTTP resources for reasoning support with Stardog.</p>
 */
@Path("/{kb}/reasoning")
public final class ReasoningHttpService extends BaseStardogHttpService implements StardogHttpService {

	private static final Logger log = LoggerFactory.getLogger(ReasoningHttpService.class);
	
	@Inject
	public ReasoningHttpService(final Provider<StardogKernel> theKernel) {
		super(theKernel);
	}
	
	/**
	 * <p>Perform a consistency check of a list of top level graphs. </p>
	 */
	@GET
	@POST
	@Path("/consistency")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({"text/boolean"})
	public synchronized Object consistencyCheck(@PathParam("kb") final String kb, @QueryParam("graph-uri") final List<String> uris) {
		// The method is synchronized, so consistency checks on this service instance run one at a
		// time.
		log.debug("Consistency check for kb {}", kb);
		Object aResult;
		// These properties are reused below for the reasoning-type check and to open the
		// connection.
		final Properties aProperties = assertClient();
		assertDbExists(kb);
		// A missing or unknown reasoning type is answered with 400 before any connection is
		// opened.
		assertReasoningType(aProperties);		
		
		DatabaseConnection aConn = null;
		try {
			aConn = openConnection(kb, aProperties, true);
			
			// aResult is an Object so that the single return below can carry either the check's
			// outcome or an error Response built in a catch.
			aResult = aConn.isConsistent(mapURIs(uris, Contexts.ALL));
		}
		catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);			
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);			
		}
		catch (StardogException e) {
			// Stardog and transaction errors are not rethrown here; they become a 500 response
			// whose body carries the exception message.
			final String aMsg = "Consistency check error: " + e.getMessage();
			aResult = Response.status(Status.INTERNAL_SERVER_ERROR).entity(aMsg).build();		
		}
		catch (UnknownTransactionException e) {
			final String aMsg = "Consistency check error: " + e.getMessage();
			aResult = Response.status(Status.INTERNAL_SERVER_ERROR).entity(aMsg).build();
	    }
		finally {
			// A failure while closing is only logged, so it never replaces the result or error
			// response already chosen.
			try {
				if (aConn != null) aConn.close();
			} catch (StardogException e) {
				log.error("There was an error while closing the connection for a consistency check: {}", e.getMessage());
			}
		}
		
		return aResult;
		
	}
	
	/**
	 * Explains inferences outside any transaction by delegating to the overload with a null
	 * transaction id.
	 */
	@POST
	@Path("/explain")
	@Consumes({"application/x-turtle", "text/turtle", "application/rdf+xml", "text/plain", "application/x-trig", "text/x-nquads", "application/trix"})
	@Produces({"application/x-turtle", "text/turtle"})	
	public Object explainInf(@PathParam("kb") final String theKb, @HeaderParam(value="Content-Type") final String theContentTypeHeader, final InputStream theStream) {
		return explainInf(theKb, null, theContentTypeHeader, theStream);
	}
	
	/**
	 * Parses the body in the format named by Content-Type, asks the connection's explainer about
	 * the expressions built from that graph, and merges the graph of every returned expression
	 * into one result graph.
	 */
	@POST
	@Path("/{tid}/explain")
	@Consumes({"application/x-turtle", "text/turtle", "application/rdf+xml", "text/plain", "application/x-trig", "text/x-nquads", "application/trix"})
	@Produces({"application/x-turtle", "text/turtle"})
	public Object explainInf(@PathParam("kb") final String theKb,
							 @PathParam("tid") final String theTid,
							 @HeaderParam(value="Content-Type") final String theContentTypeHeader,
							 final InputStream theStream) {
		final Properties aProperties = assertClient();
		assertDbExists(theKb);
		assertReasoningType(aProperties);
		
		DatabaseConnection aConn = null;
		
		try {
			// A non-null tid is parsed with UUID.fromString, so it must be written in UUID form;
			// null opens the connection without a transaction.
			aConn = openConnection(theKb, aProperties, true, (theTid != null) ? UUID.fromString(theTid) : null);
			
			final Graph aInputGraph;
			
			try {
				aInputGraph = OpenRdfIO.readGraph(theStream, getRDFFormat(theContentTypeHeader));
			}
			catch (IOException e) {
				log.error("IO Exception parsing input to inference explain", e);
				return Response.serverError().entity("There was an IOException while parsing the input").build();
			}
			catch (RDFParseException e) {
				log.error("Parse error in explain inference: " + e.getMessage());
				return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
			}
			
			Set<Expression> anExpressions = aConn.getExplainer().explain(ExpressionFactory.fromGraph(aInputGraph));
		
			Graph aResultGraph = Graphs.newGraph();
			
			// If the explainer returns an empty set, the response is an empty graph.
			for (Expression anExpr : anExpressions) {
				aResultGraph.addAll(anExpr.graph());
			}
			
			return aResultGraph;
		}
		catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);			
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);			
		}
		catch (StardogException e) {
			// A StardogException caused by an AuthorizationException is logged at info level and
			// answered with 403; every other StardogException answers 500.
			if (e.getCause() instanceof AuthorizationException) {
				String aMsg = e.getMessage();
	    		log.info(String.format("Unauthorized access attempt for explain inference: %s", aMsg == null ? "[no details]" : aMsg));
	    		return Response.status(Status.FORBIDDEN).entity(aMsg).build();
			}
			log.error("Error reading content to explain", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
		catch (UnknownTransactionException e) { 
			log.error("Unknown transaction", e);
			return Response.serverError().entity(e.getMessage()).build();
	    }
		finally {
			// Runs on every path, including returns and rethrows, so the request body and the
			// connection are always released.
			Closeables.closeQuietly(theStream);
			close(aConn);
		}
	}

	/**
	 * Returns only when the properties hold a "reasoning" value whose string form exactly matches
	 * a ReasoningType constant name, because valueOf is case-sensitive. A missing key, or a name
	 * such as a lowercase variant, ends in a WebApplicationException carrying 400.
	 */
	private void assertReasoningType(final Properties theProperties) {
		try {
			if (theProperties.containsKey("reasoning") && ReasoningType.valueOf(theProperties.get("reasoning").toString()) != null) {
				return;
			}
		}
		catch (IllegalArgumentException e) {
			// A value that names no ReasoningType constant is answered with 400 below.
		}
		final String aMsg = "You cannot use reasoning without providing a reasoning type in the connection string.";
		throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(aMsg).build());				
	}

}
