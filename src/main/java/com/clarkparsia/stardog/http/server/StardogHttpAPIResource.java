/*
 * Serves one database over HTTP. It covers a home read, explicit transactions, adding, removing
 * and clearing statements inside a transaction, SPARQL queries and explains, a size count, and
 * graph-store style PUT, POST, DELETE and HEAD on named or default graphs. A typical request calls
 * assertClient to get connection Properties, usually assertDbExists, then opens a
 * DatabaseConnection through openConnection, optionally tied to a transaction UUID taken from the
 * {tid} path segment. It does the work and closes the connection in finally, except that query
 * methods hand the open connection to the returned result object. Failures become HTTP statuses:
 * authorization problems go through toAuthorizationError, parse errors give 400 and other errors
 * mostly give 500.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.http.server.mime.JSONLD;
import com.clarkparsia.stardog.http.server.mime.NQuads;
import com.clarkparsia.stardog.http.server.mime.NTriples;
import com.clarkparsia.stardog.http.server.mime.RdfXml;
import com.clarkparsia.stardog.http.server.mime.SparqlBinaryResults;
import com.clarkparsia.stardog.http.server.mime.SparqlBooleanResults;
import com.clarkparsia.stardog.http.server.mime.SparqlJsonResults;
import com.clarkparsia.stardog.http.server.mime.SparqlXmlResults;
import com.clarkparsia.stardog.http.server.mime.Trig;
import com.clarkparsia.stardog.http.server.mime.Trix;
import com.clarkparsia.stardog.http.server.mime.Turtle;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.ConnectionFinishBooleanQueryResult;
import com.clarkparsia.stardog.server.ConnectionFinishGraphQueryResult;
import com.clarkparsia.stardog.server.ConnectionFinishTupleQueryResult;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.AuthorizationException;
import org.json.JSONException;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource for one database; the {kb} path segment is the database name for every method
 * here. Methods marked synchronized lock this instance, so those calls run one at a time per
 * instance.
 */
@Path("/{kb}")
public final class StardogHttpAPIResource extends BaseStardogHttpService implements StardogHttpService {

	private static Logger log = LoggerFactory.getLogger(StardogHttpAPIResource.class);
	
	/**
	 * Turns graph-uri and graph query strings into URI contexts for add, remove, clear and the
	 * graph-store writes.
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * Response types accepted for each query form; runQueryOnConnection checks the requested type
	 * against the matching list before it executes anything.
	 */
	private static final List<MediaType> sparqlSelectTypes = Lists.newArrayList(
			SparqlBinaryResults.mimeType(),
			SparqlXmlResults.mimeType(),
			SparqlJsonResults.mimeType()
	);
	
	/**
	 * Response types accepted for graph queries; runQueryOnConnection answers 406 when the
	 * requested type is not among them.
	 */
	private static final List<MediaType> graphTypes = Lists.newArrayList(
			NQuads.mimeType(),
			NTriples.mimeType(),
			RdfXml.mimeType(),
			Trig.mimeType(),
			Trix.mimeType(),
			Turtle.mimeType(),
			JSONLD.mimeType()
	);

	/**
	 * ASK results may also go out in the tuple result formats, not just the boolean one.
	 */
	private static final List<MediaType> askTypes = Lists.newArrayList(
			SparqlBooleanResults.mimeType(),
			SparqlBinaryResults.mimeType(),
			SparqlXmlResults.mimeType(),
			SparqlJsonResults.mimeType()
	);
	
	/**
	 * Guice supplies the kernel provider, which goes straight to the base class; nothing in this
	 * class reads it directly.
	 */
	@Inject
	StardogHttpAPIResource(final Provider<StardogKernel> theKernel) {
		super(theKernel);
	}
	
	@GET
	@Produces({
		"application/x-turtle",
		"text/turtle",
		"application/rdf+xml",
		"text/plain",
		"application/ld+json",
		"application/x-trig",
		"text/x-nquads",
		"application/trix"
	})
	public Object home(@PathParam("kb") final String dbName,
                       @QueryParam("default") final String defaultGraph, @QueryParam("graph") final String graphUri) {
		return homeRead(dbName, defaultGraph, graphUri);
	}

    /**
     * With neither graph parameter set, this only opens and closes a connection, which checks the
     * client can reach the database, and answers 200 with its name.
     */
    private Object homeRead(final String dbName, final String defaultGraph, final String graphUri) {
        // Called before the try, so whatever assertClient throws is not turned into the 400 below;
        // the returned Properties are reused for openConnection.
        Properties props = assertClient();

        boolean isReadingGraphStore = false;
        Object result;
        try {
            // Inside the try, unlike most other endpoints, so a StardogException raised while
            // checking the database also maps to 400.
            assertDbExists(dbName);
            // Any value of "default", even an empty one, selects the graph store path; "graph"
            // counts only when non-empty.
            if (defaultGraph != null || !Strings.isNullOrEmpty(graphUri)) {
                isReadingGraphStore = true;
                result = getGraphStore(dbName, defaultGraph, graphUri);
            } else {
                // The write endpoints also pass false here, while explain, size and query pass
                // true. The connection is closed straight away because only its successful opening
                // matters.
                openConnection(dbName, props, false).close();
                result = Response.ok()
                        .entity(dbName)
                        .build();
            }
        }
        catch (StardogException e) {
            // Any StardogException on this path, from the existence check, the open or the
            // graph-store read, becomes 400 carrying the exception message.
            log.error("There was an error while opening a connection for the home endpoint", e);
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(e.getMessage())
                .build();
        } catch (UnknownTransactionException e) {
            // a connection was opened without an associated tx, this should not happen
            log.error("Unexpected unknown tx exception", e);
            return Response.serverError()
                        .entity(e.getMessage())
                        .build();
        } finally {
            // The graph store path returns a query result still bound to an open connection, so
            // logout is skipped there.
            if (!isReadingGraphStore) {
                logout();
            }
        }

        // Reached only when no exception was thrown; result is either the 200 response or whatever
        // getGraphStore returned.
        return result;
    }

	@POST
	@Path("/transaction/begin")
	synchronized public Response beginTransaction(@PathParam("kb") String dbName) {
	    // Opens a connection, begins a transaction on it and replies with the transaction id as
	    // text. That id is what rollback, commit, add, remove, clear, query and size later parse
	    // from their {tid} segment.
	    log.debug("Start transaction for {}", dbName);
	    Properties props = assertClient();
	    assertDbExists(dbName);
	    
        DatabaseConnection conn = null;
        try {
            // No transaction id is given here, so begin below starts a fresh transaction rather
            // than joining one.
            conn = openConnection(dbName, props, false);
            conn.begin();
            // The cast assumes openConnection returns a KernelDatabaseConnection; a
            // ClassCastException would end up wrapped by the Throwable catch below.
            return Response.ok()
                    .entity(((StardogKernel.KernelDatabaseConnection) conn).getTxId().toString())
                    .build();
        }
        catch (AuthorizationException e) {
            // Both Shiro and Stardog authorization failures are converted by the same helper and
            // thrown, so the JAX-RS runtime builds the response.
            throw toAuthorizationError(e);
        }
        catch(StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogException e) {
            log.error("BeginTx exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (UnknownTransactionException e) {
            log.error("Somehow got an unknown tx exception in the http server when starting a tx", e);
            return Response.serverError().entity(e.getMessage()).build();
        } catch (Throwable e) {
			// Anything not caught above, including runtime exceptions, is rethrown wrapped in a
			// RuntimeException rather than answered here.
			throw new RuntimeException(e);
		}
        finally {
            // conn is still null here if openConnection itself failed.
            close(conn);
        }
	}
	
	@POST
	@Path("/transaction/rollback/{tid}")
    synchronized public Response rollbackTransaction(@PathParam("kb") String dbName,
            @PathParam("tid") String txid) {
        log.debug("Rollback transaction for {} with id {}", dbName, txid);
        Properties props = assertClient();
        assertDbExists(dbName);
        // UUID.fromString runs outside the try, so a malformed id such as "abc" throws
        // IllegalArgumentException that none of the handlers below catch.
        UUID txidUUID = UUID.fromString(txid);
        
        DatabaseConnection conn = null;
        try {
            // An unknown id gives 400.
            conn = openConnection(dbName, props, false, txidUUID);
            // Discards the transaction's pending changes through the connection that was joined to
            // it.
            conn.rollback();
            
            return Response.ok().build();
        }
        catch(StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		}
        catch (UnknownTransactionException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid or unknown transaction identifier")
                    .build();
        }
        catch (StardogException e) {
            log.error("Rollback exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            close(conn);
        }
    }
	
	
	@POST
	@Path("/transaction/commit/{tid}")
	synchronized public Response commitTransaction(@PathParam("kb") String dbName, 
	                                               @PathParam("tid") String txid) {
	    log.debug("Commit transaction for {} with id {}", dbName, txid);
        Properties props = assertClient();
        assertDbExists(dbName);
        // Parsed before the try, as in rollback, so a malformed id is not turned into the 400
        // answer below.
        UUID txidUUID = UUID.fromString(txid);
        
        DatabaseConnection conn = null;
        try {
            // Joins the transaction named by the path instead of beginning a new one.
            conn = openConnection(dbName, props, false, txidUUID);
            // An unknown or malformed-but-parsed id gives 400, as in rollback.
            conn.commit();
            return Response.ok()
                    .build();
        }
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (AuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (UnknownTransactionException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid or unknown transaction identifier")
                    .build();
        }
        catch (StardogException e) {
            log.error("Rollback exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            close(conn);
        }
    }

	/**
	 * Parses the request body in the format chosen from its Content-Type header and adds every
	 * statement to an open transaction. When graph-uri is given, it is used as the context for all
	 * of them.
	 */
	@POST
	@Path("/{tid}/add")
    @Consumes({
        "application/x-turtle",
        "text/turtle",
        "application/rdf+xml",
        "text/plain",
        "application/x-trig",
        "text/x-nquads",
        "application/trix"
      })
	synchronized public Response add(@PathParam("kb") final String dbName,
                                     @PathParam("tid") final String txId,
			                         @QueryParam("graph-uri") final String graphUri,
			                         @HeaderParam("Content-Type") final String contentType,
                                     InputStream data) {
	    log.debug("Adding data to kb {}, optional transaction context is {}",
	              dbName, txId);
		Properties props = assertClient();
		assertDbExists(dbName);
		// A malformed id throws before any connection is opened, so no handler below sees it.
		UUID txIdUUID = UUID.fromString(txId);
		
		DatabaseConnection conn = null;
		try {
			conn = openConnection(dbName, props, false, txIdUUID);
			
			// Only a missing parameter gives a null context; any other string, even an empty one,
			// is passed to createURI.
			URI ctxUri = graphUri == null ? null : valueFactory.createURI(graphUri);
			// The body stream is read while conn.add runs, so syntax errors surface here as
			// StardogException or IOException and are sorted by the handlers below.
			conn.add( StatementSources.fromStream(getRDFFormat(contentType), data, ctxUri) );
			
			return Response.ok().build();
		}
		catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		}
		catch (StardogException e) {
		    // Parse failures become 400, wrapped authorization failures 403, and anything else
		    // 500.
		    String message = getParseError(e);
            if(message != null) {
                log.debug("Parse error in add: " + message);
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(message)
                        .build();
            }
            else if(e.getCause() instanceof AuthorizationException) {
                message = e.getMessage();
                log.info(String.format("Unauthorized access attempt for add: %s", 
                         (message == null) ? "[no details]" : message));
                return Response.status(Response.Status.FORBIDDEN).entity(message).build();
            } else {
                log.error("Error adding content", e);
    			return Response.serverError().entity(e.getMessage()).build();
            }
		}
		catch (UnknownTransactionException e) {
		    // Unlike commit and rollback, an unknown transaction id here gives 500 rather than
		    // 400.
		    log.error("Add data exception, unknown transaction", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException e) {

            // Reading the body can fail with an IOException that is really a syntax error, so the
            // same parse-error test decides between 400 and 500.
            String message = getParseError(e);
            if(message != null) {
                log.debug("Parse error in add: " + message);
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(message)
                        .build();
            }
            else {
                log.error("Add data exception, error reading data", e);
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
		finally {
		    close(conn);
		}
	}
	
	
	@POST
	@Path("/{tid}/remove")
	@Consumes({
	        "application/x-turtle",
	        "text/turtle",
	        "application/rdf+xml",
	        "text/plain",
	        "application/x-trig",
	        "text/x-nquads",
	        "application/trix"
	      })
	synchronized public Response remove(@PathParam("kb") final String dbName,
                                        @PathParam("tid") final String txId,
            			                  @QueryParam("graph-uri") final String graphUri,
            			                  @HeaderParam("Content-Type") final String contentType,
            			                  InputStream data) {
	    // Same flow as add, but the statements parsed from the body are removed from the
	    // transaction's data rather than added.
	    log.debug("Removing data from kb {}, optional transaction context is {}",
	              dbName, txId);
		Properties props = assertClient();
		assertDbExists(dbName);
		// A malformed id throws here, outside the try.
		UUID txIdUUID = UUID.fromString(txId);
		
		DatabaseConnection conn = null;
		try {
			conn = openConnection(dbName, props, false, txIdUUID);
			URI ctxUri = graphUri == null ? null : valueFactory.createURI(graphUri);
			// As in add, a null context means the parsed statements keep whatever context the
			// parser assigned, if any.
			conn.remove( StatementSources.fromStream(getRDFFormat(contentType), data, ctxUri) );
			
			return Response.ok().build();
		}
		catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		}
        catch (UnknownTransactionException e) {
            log.error("Invalid transaction", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
		catch (StardogException e) {
		    String message = getParseError(e);
            if(message != null) {
                log.debug("Parse error in remove: " + message);
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(message)
                        .build();
            }
            else if(e.getCause() instanceof AuthorizationException) {
                message = e.getMessage();
                log.info(String.format("Unauthorized access attempt for remove: %s", 
                         (message == null) ? "[no details]" : message));
                return Response.status(Response.Status.FORBIDDEN).entity(message).build();
            } else {
                log.error("Error removing context", e);
    			return Response.serverError().entity(e.getMessage()).build();
            }
		}
        catch (IOException e) {
            // A parse failure returns 400 here; any other read error falls through to the 500
            // below, with no else branch needed.
            String message = getParseError(e);
            if(message != null) {
                log.debug("Parse error in remove: " + message);
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(message)
                        .build();
            }

            log.error("Remove data exception, error reading data", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
		finally {
			close(conn);
		}
	}
	
	
	/**
	 * Clears data inside an open transaction. The graph-uri value chooses between everything, the
	 * default graph and one named graph.
	 */
	@POST
	@Path("/{tid}/clear")
	synchronized public Response clear(@PathParam("kb") final String dbName,
	                                   @PathParam("tid") final String txId,
	                                   @QueryParam("graph-uri") final String graphUri) {
	    log.debug("Clearing kb {}, optional transaction context is {}", dbName, txId);
		Properties props = assertClient();
		assertDbExists(dbName);
		UUID txIdUUID = UUID.fromString(txId);
		
		DatabaseConnection conn = null;
		try {
			conn = openConnection(dbName, props, false, txIdUUID);
			
			// A missing parameter, or the exact string value of Contexts.ALL, clears every context
			// in the database.
			if (graphUri == null || Contexts.ALL.stringValue().equals(graphUri)) {
				conn.clearAll();
			}
			else if (graphUri.equals("DEFAULT")) {
				conn.clearContext(Contexts.DEFAULT);
			}
			else {
				// Any other value is taken as a named graph; only that context is cleared.
				URI ctx = valueFactory.createURI(graphUri);
				conn.clearContext(ctx);
			}
			
			return Response.ok().build();
		}
        catch (UnknownTransactionException e) {
            // An unknown transaction id gives 500 here, as in add and remove.
            log.error("Remove data exception, unknown transaction", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
		catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		}
		catch (StardogException e) {
			// An authorization failure wrapped inside a StardogException still gives 403, and any
			// other cause gives 500.
			if(e.getCause() instanceof AuthorizationException) {
			    String message = e.getMessage();
                log.info(String.format("Unauthorized access attempt for clear: %s",
                         (message == null) ? "[no details]" : message));
                return Response.status(Response.Status.FORBIDDEN).entity(message).build();
			} else {
    			log.error("Remove data exception", e);
    			return Response.serverError().entity(e.getMessage()).build();
			}
		}
		finally {
			close(conn);
		}
	}

    /**
     * Returns the query plan that IndexQuery.explain produces for the query, sent as plain text.
     * The query runs on a connection opened with true and outside any transaction.
     */
    @GET
    @Path("/explain")
    @Produces("text/plain")
    public Object getExplain(@PathParam("kb") final String dbName,
                             @QueryParam("query") final String query,
                             @QueryParam("baseURI") final String baseURI) {

        log.debug("Explaining query for kb {}, query is {}", dbName, query);

        // Checked before assertClient, so a request without a query gets 400 even before the
        // client is checked.
        if (query == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("No query provided to explain.")
                    .build();
        }
        Properties props = assertClient();
        assertDbExists(dbName);

        DatabaseConnection conn = null;

        try {
            conn = openConnection(dbName, props, true);
            // A null or empty baseURI falls back to a fixed base.
            return conn.createQuery(query, Strings.isNullOrEmpty(baseURI) ? "http://api.stardog.com" : baseURI).explain();
        }
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (AuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogException e) {
            // The cause decides the status: a parse error gives 400 with its message, a wrapped
            // authorization failure gives 403, and anything else gives 500.
            if (e.getCause() instanceof MalformedQueryException) {
                return Response.status(Response.Status.BAD_REQUEST)
                               .entity("Query could not be parsed, the parse error was: " + e.getMessage())
                               .build();
            } else if (e.getCause() instanceof AuthorizationException) {
                String message = e.getMessage();
                log.info(String.format("Unauthorized access attempt for explain: %s",
                         (message == null) ? "[no details]" : message));

                return Response.status(Response.Status.FORBIDDEN).entity(message).build();
            }
            else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                               .entity("Query explanation error: " + e.getMessage())
                               .build();
            }
        }
        catch (UnknownTransactionException e) {
            log.error("Unexpected unknown tx error during query explanation", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                           .entity("Query explanation error: " + e.getMessage())
                           .build();
        }
        finally {
            // A failure while closing is only logged, so it never replaces the response already
            // chosen.
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (StardogException e) {
                log.error("There was an error while closing the connection for an explain: {}", e.getMessage());
            }
        }
    }

    @POST
    @Path("/explain")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/plain")
    public Object postExplain(@PathParam("kb") final String dbName,
                              @FormParam("query") final String query,
                              @FormParam("baseURI") final String baseURI) {
        // The form fields carry the same meaning as the GET query parameters, so all the logic
        // lives in getExplain.
        return getExplain(dbName, query, baseURI);
    }


	@POST
	@Path("/{tid}/query")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"application/x-turtle",
		"text/turtle",
		"application/rdf+xml",
		"text/plain",
		"application/ld+json",
		"application/x-trig",
		"text/x-nquads",
		"application/trix"
	})
    synchronized public Object postQueryInTx(@PathParam("kb") final String dbName,
											  @PathParam("tid") final String txId,
	                                          @FormParam("query") final String query,
	                                          @FormParam("baseURI") final String baseUri,
	                                          @FormParam("limit") final Long limit,
	                                          @FormParam("offset") final Long offset) {
		// limitValue and offsetValue turn missing values into -1, which is boxed back into a Long.
		// getQueryInTx maps it again, and -1 stays -1, so the double mapping is harmless.
		return getQueryInTx(dbName, txId, query, baseUri, limitValue(limit), offsetValue(offset));
	}

	@GET
	@Path("/{tid}/query")
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"application/x-turtle",
		"text/turtle",
		"application/rdf+xml",
		"text/plain",
		"application/ld+json",
		"application/x-trig",
		"text/x-nquads",
		"application/trix"
	})
	synchronized public Object getQueryInTx(@PathParam("kb") final String dbName,
											 @PathParam("tid") final String txId,
			                                 @QueryParam("query") final String query,
			                                 @QueryParam("baseURI") final String baseUri,
			                                 @QueryParam("limit") final Long limit,
			                                 @QueryParam("offset") final Long offset) {
	    // The guard skips building the log call when debug is off; the query string may be long.
	    if(log.isDebugEnabled()) {
	        log.debug("Select query against kb {}, tx is {} ,query is {}", dbName, txId, query);
	    }
	    // Query bindings come from the request; malformed JSON there gives 400 rather than a query
	    // error.
	    assertClient();
		
	    try {
			// getBindings is inherited and reads the bindings for the current request; a
			// JSONException from it is caught below and answered with 400.
			Map<String,Value> bindings = getBindings();
			// The transaction id stays a string here; runQuery parses it, so a malformed id fails
			// there.
			return runQuery(dbName, txId, query, baseUri, limitValue(limit), offsetValue(offset), bindings);
		} catch (JSONException e) {
			return Response.status(Response.Status.BAD_REQUEST)
				.entity("Malformed query bindings, detailed message is: " + e.getMessage())
				.build();
		}
	}


	@GET
	@Path("/query")
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"application/x-turtle",
		"text/turtle",
		"application/rdf+xml",
		"text/plain",
		"application/ld+json",
		"application/x-trig",
		"text/x-nquads",
		"application/trix"
	})
	public Object getQuery(@PathParam("kb") final String dbName,
	                                 @QueryParam("query") final String query,
	                                 @QueryParam("baseURI") final String baseUri,
					                 @QueryParam("limit") final Long limit,
					                 @QueryParam("offset") final Long offset) {
	    if(log.isDebugEnabled()) {
	        log.debug("Select query against kb {}, query is {}", dbName, query);
	    }
	    // The Properties returned here are discarded; runQuery calls assertClient again to obtain
	    // them.
	    assertClient();

		// Only a missing query is rejected here; an empty string goes on to query parsing.
		if (query == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Must provide a query string").build();
		}
		
		try {
			Map<String,Value> bindings = getBindings();
			// A null transaction id makes runQuery open a connection outside any transaction.
			return runQuery(dbName, null, query, baseUri, limitValue(limit), offsetValue(offset), bindings);
		} catch (JSONException e) {
			return Response.status(Response.Status.BAD_REQUEST)
				.entity("Malformed query bindings, detailed message is: " + e.getMessage())
				.build();
		}
	}

	@POST
	@Path("/query")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({
		"application/sparql-results+xml",
		"application/sparql-results+json",
		"application/x-binary-rdf-results-table",
		"text/boolean",
		"application/x-turtle",
		"text/turtle",
		"application/rdf+xml",
		"text/plain",
		"application/ld+json",
		"application/x-trig",
		"text/x-nquads",
		"application/trix"
	})
	public Object postQuery(@PathParam("kb") final String dbName,
	                        @FormParam("query") final String query,
	                        @FormParam("baseURI") final String baseUri,
			                @FormParam("limit") final Long limit,
			                @FormParam("offset") final Long offset ) {
		// Limit and offset are normalised here and again in getQuery; -1 maps to -1, so the second
		// pass changes nothing.
		return getQuery(dbName, query, baseUri, limitValue(limit), offsetValue(offset));
	}
	
    /**
     * A missing limit becomes -1, and that is what IndexQuery.limit receives. Example: no limit
     * parameter gives -1, limit=10 gives 10.
     */
    private long limitValue(Long limit) {
        return limit == null ? -1 : limit;
    }


    /**
     * A missing offset becomes -1, passed to IndexQuery.offset as is.
     */
    private long offsetValue(Long offset) {
        return offset == null ? -1 : offset;
    }


	@GET
    @Path("/size")
	public long size(@PathParam("kb") final String dbName) {
		// A null transaction id makes sizeInTx open a plain connection without joining a
		// transaction.
		return sizeInTx(dbName, null);
	}

	/**
	 * The size as the transaction sees it, with its own changes; outside a transaction when txId is null
	 */
	@GET
	@Path("/{tid}/size")
	public long sizeInTx(@PathParam("kb") final String dbName, @PathParam("tid") final String txId) {
	    log.debug("Size for kb {}", dbName);
		Properties props = assertClient();
		assertDbExists(dbName);
            
		DatabaseConnection conn = null;
		try {
			// Here the id is parsed inside the try, but a malformed one throws
			// IllegalArgumentException, which none of these handlers catch.
			conn = openConnection(dbName, props, true, txId == null ? null : UUID.fromString(txId));
			// The count is returned as the bare response body. The method's return type is long,
			// so every error below must be thrown rather than returned as a Response.
			return conn.size();
		}
		catch(StardogAuthorizationException e) {
		    throw toAuthorizationError(e);
		}
		catch (AuthorizationException e) {
		    throw toAuthorizationError(e);
		}
		catch (StardogException e) {
			if(e.getCause() instanceof AuthorizationException) {
			    String message = e.getMessage();
                log.info(String.format("Unauthorized access attempt for size query: %s",
                         (message == null) ? "[no details]" : message));
                // A WebApplicationException carries the 403 Response out of a method whose return
                // type cannot hold one.
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                                                          .entity(message)
                                                          .build());
			} else {
    			log.error("Error retrieving the size of the kb", e);
    			throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error retrieving the size of the kb").build());
			}
		}
		catch (UnknownTransactionException e) {
            // An unknown transaction id gives 500 with a fixed message rather than the exception
            // text.
            log.error("Error retrieving the size of the kb", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                              .entity("There was an error getting the size of the database").build());
		}
		finally {
			close(conn);
		}
	}

	
	/**
	 * Builds a CONSTRUCT over the named graph, or over the default graph when only "default" is
	 * set; "graph" wins when both are given. With neither set, queryString stays null.
	 */
	public Object getGraphStore(final String dbName, final String defaultGraphParam, final String graphUriParam) {
		// Stays null when neither parameter is set. homeRead calls this method only when one of
		// them is, so the query is then always built.
		String queryString = null;
		if (!Strings.isNullOrEmpty(graphUriParam)) {
			// the graph uri is placed inside an IRI reference, so it must not be able to close it
			if (graphUriParam.matches("(?s).*[\\s<>\"{}|^`\\\\].*")) {
				return Response.status(Response.Status.BAD_REQUEST).entity("Invalid graph URI").build();
			}
			queryString = "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <" + graphUriParam + "> { ?s ?p ?o } }";
		} else if(defaultGraphParam != null) {
		    // The default-graph branch runs only when "graph" is null or empty. Any "default"
		    // value, including an empty one, then selects a query over the default graph.
		    queryString = "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }";
		}
		
		if(log.isDebugEnabled()) {
	        log.debug("Select query against kb {}, query is {}", dbName, queryString);
	    }
	    // homeRead already called assertClient; it is called again here because this public method
	    // can also be entered directly.
	    assertClient();

		try {
			// Bindings from the request are applied even to this generated CONSTRUCT, the same as
			// for client queries.
			Map<String,Value> bindings = getBindings();
			// No limit or offset applies, so the whole graph is returned.
			return runQuery(dbName, null, queryString, null, limitValue(null), offsetValue(null), bindings);
		} catch (JSONException e) {
			return Response.status(Response.Status.BAD_REQUEST)
				.entity("Malformed query bindings, detailed message is: " + e.getMessage())
				.build();
		}
	}
	
	@PUT
	@Consumes({
	    "application/x-turtle",
	    "text/turtle",
	    "application/rdf+xml",
	    "text/plain",
	    "application/x-trig",
	    "text/x-nquads",
	    "application/trix"
	  })
	public Response modifyGraphStore(@PathParam("kb") final String dbName,
                                                  @QueryParam("default") String defaultGraph,
                                                  @QueryParam("graph") final String graphUriParam,
			                                      @HeaderParam("Content-Type") final String contentType,
			                                      InputStream data) {
	    // Replaces the contents of a graph with the body: the graph is cleared and then the data
	    // added in one transaction. It answers 201 when the named graph did not exist beforehand
	    // and 200 otherwise.
	    Properties props = assertClient();
		
		boolean checkContext = false;
		
		assertDbExists(dbName);

		try {
		    // A missing or empty body is rejected with 400; the byte read to tell is pushed back.
		    PushbackInputStream pushback = data == null ? null : new PushbackInputStream(data);
		    // Reads one byte to test for content. For example, a zero-byte body gives -1 and a 400
		    // before any connection is opened.
		    int first = pushback == null ? -1 : pushback.read();
		    if(first == -1) {
		        return Response.status(Response.Status.BAD_REQUEST).build();
		    }
		    // Returns the probed byte to the stream so the RDF parser later sees the body from its
		    // first byte.
		    pushback.unread(first);
		    data = pushback;
        }
        catch (IOException e) {
            log.error("modifyGraphStore exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
		
		DatabaseConnection conn = null;
		try {
			// No transaction id is passed, so the begin below starts a fresh transaction owned by
			// this request.
			conn = openConnection(dbName, props, false);
			
			// Transaction started here and committed below. If neither graph parameter is set, an
			// empty transaction is committed and 200 returned.
			conn.begin();
			if (!Strings.isNullOrEmpty(graphUriParam)) {
					
				URI ctxUri = graphUriParam == null ? null : valueFactory.createURI(graphUriParam);
				
				// Existence must be checked before clearing and adding, since the add would create
				// the graph. Passing the tx id makes the check see this transaction's view.
				try {
					assertDbContextExists(dbName, graphUriParam, ((StardogKernel.KernelDatabaseConnection) conn).getTxId().toString());
				} catch(WebApplicationException e) {
					// A missing graph is not an error here; it turns the reply into 201 Created.
					checkContext = true;
				}
				
				// Clearing before adding is what makes PUT a replacement; reversing the two calls
				// would wipe the new data as well.
				conn.clearContext(ctxUri);
				conn.add( StatementSources.fromStream(getRDFFormat(contentType), data, ctxUri) );
			}
			else if(defaultGraph != null) {
			    // The default graph gets no existence check, so this branch always answers 200
			    // when it succeeds.
			    conn.clearContext(Contexts.DEFAULT);
                conn.add( StatementSources.fromStream(getRDFFormat(contentType), data, null) );
			}

			// Reached only if clear and add both succeeded; any exception thrown earlier skips the
			// commit and is mapped by the handlers below.
			conn.commit();
			if (checkContext) { 
					// The Location of the 201 is the graph URI as the client sent it.
					return Response.created(UriBuilder.fromUri(graphUriParam).build()).build();
			}
			else {
					return Response.ok().build();
			}
		}
		catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		}
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
		catch (StardogException e) {
		    log.error("BeginTx exception", e);
            return Response.serverError().entity(e.getMessage()).build();
		} catch (UnknownTransactionException e) {
			log.error("Somehow got an unknown tx exception in the http server when starting a tx", e);
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Throwable e) {
			// This also wraps any WebApplicationException that reaches this point; the one from
			// the existence check was already caught inside the try.
			throw new RuntimeException(e);
		}
		finally {
			close(conn);
		}
	}
	
	/**
	 * Adds the body to an existing named graph or to the default graph without clearing anything
	 * first, committing in a transaction begun for this request.
	 */
	@POST
    @Consumes({
        "application/x-turtle",
        "text/turtle",
        "application/rdf+xml",
        "text/plain",
        "application/x-trig",
        "text/x-nquads",
        "application/trix"
      })
	public Response appendGraphStore(@PathParam("kb") String dbName,
                                                  @QueryParam("default") String defaultGraph,
                                                  @QueryParam("graph") String graphUriParam,
                                                  @HeaderParam("Content-Type") String contentType,
                                                  InputStream data) {
	    Properties props = assertClient();
		
	    assertDbExists(dbName);

		DatabaseConnection conn = null;
		try {
            conn = openConnection(dbName, props, false);
            conn.begin();
            if(!Strings.isNullOrEmpty(graphUriParam)) {
                // The transaction id lets the existence check see this transaction's own view of
                // the graphs.
                String txid = ((StardogKernel.KernelDatabaseConnection) conn).getTxId().toString();
                // A missing graph throws WebApplicationException; the Throwable catch below lets
                // it through unwrapped so the client sees that response.
                assertDbContextExists(dbName, graphUriParam, txid);
                
                URI ctxUri = graphUriParam == null ? null : valueFactory.createURI(graphUriParam);
                conn.add( StatementSources.fromStream(getRDFFormat(contentType), data, ctxUri) );
            }
            else if(defaultGraph != null) {
                // A null context adds the statements to the default graph unless the parsed format
                // carries its own contexts.
                conn.add( StatementSources.fromStream(getRDFFormat(contentType), data, null) );
            }

            // With neither parameter set, an empty transaction is begun and committed, and the
            // reply is still 200.
            conn.commit();
		}
        catch (AuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
		catch (StardogException e) {
		    log.error("appendGraphStore exception", e);
            return Response.serverError().entity(e.getMessage()).build();
		} catch (UnknownTransactionException e) {
			log.error("Somehow got an unknown tx exception in the http server when starting a tx", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
		catch (Throwable e) {
		    // A WebApplicationException, such as the one from a missing graph, is rethrown as it
		    // is so its response reaches the client; everything else is wrapped.
		    Throwables.propagateIfInstanceOf(e, WebApplicationException.class);
			throw new RuntimeException(e);
		}
		finally {
			close(conn);
		}
		
		// Reached after the finally has closed the connection, and only when no handler returned
		// or threw.
		return Response.ok().build();		
	}
	
	
	/**
	 * Multipart form variant of the append. Every attachment is parsed and added to the same
	 * context inside one transaction, so either all parts commit or none does.
	 */
	@POST
	@Consumes("multipart/form-data")
	public Response appendGraphStore(@PathParam("kb") String dbName,
                                                  @QueryParam("default") String defaultGraph,
                                                  @QueryParam("graph") String graphUriParam,
                                                  MultipartBody body) {
	    Properties props = assertClient();
		
        assertDbExists(dbName);

        DatabaseConnection conn = null;
        try {
            conn = openConnection(dbName, props, false);
            
            // With no parts, no transaction is begun, nothing is written and the reply is still
            // 200, though a connection was opened and closed.
            if(body != null && body.getAllAttachments().size() > 0) {

            	List<Attachment> atts = body.getAllAttachments();
            	
	            conn.begin();
	            if(!Strings.isNullOrEmpty(graphUriParam)) {
	                // Checked once before any part is read, so a missing graph rejects the whole
	                // upload.
	                assertDbContextExists(dbName, graphUriParam, ((StardogKernel.KernelDatabaseConnection) conn).getTxId().toString());
	    			URI ctxUri = graphUriParam == null ? null : valueFactory.createURI(graphUriParam);
	                for (Attachment attachment : atts) {
	                    String fileName = attachmentName(attachment);
	                    InputStream data = attachment.getDataHandler().getInputStream();
	                    // The part's own Content-Type decides the format; only when that yields no
	                    // format is it guessed from the part's name.
	                    RDFFormat format = getRDFFormat(attachment.getHeader("Content-Type"));
	                    // The part name is the Content-Disposition "name" parameter, not a file
	                    // name. For example, a part named "data.ttl" whose Content-Type yields no
	                    // format is parsed as Turtle by extension.
	                    format = (format == null) ? RDFFormat.forFileName(fileName) : format;
	                    conn.add(StatementSources.fromStream(format, data, ctxUri));
	                }
	            }
	            else if(defaultGraph != null) {
                    // Same per-part format choice as the named-graph branch, but with a null
                    // context.
                    for (Attachment attachment : atts) {
                        String fileName = attachmentName(attachment);
                        InputStream data = attachment.getDataHandler().getInputStream();
                        RDFFormat format = getRDFFormat(attachment.getHeader("Content-Type"));
                        format = (format == null) ? RDFFormat.forFileName(fileName) : format;
                        conn.add(StatementSources.fromStream(format, data, null));
	                }
	            }
	            // Commit runs only after every part was added, so a failure in any part leaves it
	            // unreached.
	            conn.commit();
			}

        }
        catch (AuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogException e) {
            log.error("appendGraphStore exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        } catch (UnknownTransactionException e) {
            log.error("Somehow got an unknown tx exception in the http server when starting a tx", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (Throwable e) {
            Throwables.propagateIfInstanceOf(e, WebApplicationException.class);
            throw new RuntimeException(e);
        }
        finally {
            close(conn);
        }
        
        return Response.ok().build();      
    }

	
	/**
	 * Returns the "name" parameter of the part's Content-Disposition, or null when the part has
	 * none.
	 */
	private String attachmentName(final Attachment attachment) {
		// Parts without a Content-Disposition header give null, which leaves RDFFormat.forFileName
		// with nothing to match.
		ContentDisposition disposition = attachment.getContentDisposition();
		if (disposition != null) {
			return disposition.getParameter("name");
		}
		else {
			return null;
		}
	}
	
	/**
	 * Empties a named graph or the default graph inside a new transaction. Unlike the other
	 * graph-store methods, it opens the connection without an assertDbExists call first.
	 */
	@DELETE
	public Response dropGraphStore(@PathParam("kb") String dbName,
                                                @QueryParam("default") String defaultGraph,
                                                @QueryParam("graph") String graphUriParam) {
	    Properties props = assertClient();
		
		DatabaseConnection conn = null;
		try {
            conn = openConnection(dbName, props, false);
            conn.begin();
            if(!Strings.isNullOrEmpty(graphUriParam)) {
                String txid = ((StardogKernel.KernelDatabaseConnection) conn).getTxId().toString();
                // When the graph is missing, the check throws a WebApplicationException that none
                // of the catches below handle, so the client gets its response and no commit runs.
                assertDbContextExists(dbName, graphUriParam, txid);
                URI graphUri = graphUriParam == null ? null : valueFactory.createURI(graphUriParam);
                conn.clearContext(graphUri);
            }
            else if(defaultGraph != null) {
                // The default graph is cleared without any existence check.
                conn.clearContext(Contexts.DEFAULT);
            }

            // With neither parameter set, an empty transaction is committed and 200 returned.
            conn.commit();
		}
        catch (AuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogAuthorizationException e) {
            throw toAuthorizationError(e);
        }
        catch (StardogException e) {
            log.error("dropGraphStore exception", e);
            return Response.serverError().entity(e.getMessage()).build();
        } catch (UnknownTransactionException e) {
            log.error("Somehow got an unknown tx exception in the http server when starting a tx", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
		finally {
			close(conn);
		}
		
		return Response.ok().build();
	}

	
	/**
	 * Answers 200 when the database exists and, if a graph is named, that graph exists too. The
	 * assert calls raise the failure responses themselves.
	 */
	@HEAD
	public Response headGraphStore(@PathParam("kb") String dbName,
	                                            @QueryParam("default") String defaultGraph,
	                                            @QueryParam("graph") String graphUriParam) {
	    
	    // The database check comes before the client check here, unlike the other endpoints.
	    assertDbExists(dbName);
	    assertClient();
	    if(!Strings.isNullOrEmpty(graphUriParam)) {
	        // A null tx id makes the existence check run outside any transaction.
	        assertDbContextExists(dbName, graphUriParam, null);
	    }
	    
		return Response.ok().build();
	}

	
	/**
	 * A non-null txid must parse as a UUID and binds the query to that transaction; an unknown id
	 * gives 400.
	 */
	private Object runQuery(String dbName, String txid, String query, String baseUri, long limit, long offset, Map<String, Value> bindingsMap) {
		// The Properties come from this call, not from the caller's assertClient.
		Properties props = assertClient();
		
		assertDbExists(dbName);
			
		try {
			// The connection is not closed here on success: it passes into the result object
			// returned by runQueryOnConnection.
			DatabaseConnection conn = openConnection(dbName, props, true, 
			                                         txid == null ? null : UUID.fromString(txid));
			return runQueryOnConnection(conn, query, baseUri, limit, offset, bindingsMap);
		}
		catch (StardogException e) {
            log.error("Query Eval Exception", e);
            // This catch sees only StardogExceptions from openConnection, because
            // runQueryOnConnection handles those raised while building and running the query.
            return Response.serverError().entity(e.getMessage()).build();
        }
		catch (UnknownTransactionException e) {
		    return Response.status(Response.Status.BAD_REQUEST).entity("Invalid transaction id provided").build();
        }
	}
	
	
	/**
	 * Dispatches on query form and checks the requested response type before executing. Select,
	 * graph and ask results each take ownership of the connection.
	 */
	private Object runQueryOnConnection(
			final DatabaseConnection conn,
			final String query, final String baseUri,
			long limit, 
			long offset, 
			Map<String,Value> bindingsMap) {
		try {

            // createQuery parses the text; a syntax error arrives as a StardogException whose
            // cause is a MalformedQueryException, handled below.
            IndexQuery indexQuery = conn.createQuery(query, Strings.isNullOrEmpty(baseUri) ? "http://api.stardog.com" : baseUri);

			// limit and offset are passed straight through, including the -1 used when the client
			// gave none.
			indexQuery.limit(limit).offset(offset);

			// Each entry binds one query variable by name. For example, a map holding "s" bound to
			// a URI fixes ?s to that URI before execution, and a null map leaves the query
			// unbound.
			if (bindingsMap != null) {
				for(final Map.Entry<String,Value> bindingEntry : bindingsMap.entrySet()) {
					final String name = bindingEntry.getKey();
					final Value value = bindingEntry.getValue();
					
					indexQuery.parameter(name, value);
				}
			}
			
			// Checks run in the order select, graph, ask, and only the first matching form is
			// executed.
			if (indexQuery.isSelect()) {
				// canSniffAs is inherited and tests the request's acceptable response types
				// against the list.
				if (canSniffAs(sparqlSelectTypes)) {
					return new ConnectionFinishTupleQueryResult(indexQuery.executeSelect(), conn);
				} else {
					// On refusal no result object will own the connection, so it must be closed
					// here before returning 406.
					close(conn);
					return Response.status(Response.Status.NOT_ACCEPTABLE).entity("Invalid response content-type provided for select query").build();
				}
			} else if (indexQuery.isGraph()) {
				if (canSniffAs(graphTypes)) {
					return new ConnectionFinishGraphQueryResult(indexQuery.executeGraph(), conn);
				} else {
					close(conn);
					return Response.status(Response.Status.NOT_ACCEPTABLE).entity("Invalid response content-type provided for graph query").build();					
				}
			} else if (indexQuery.isAsk()) {
				if (canSniffAs(askTypes)) {
					return new ConnectionFinishBooleanQueryResult(indexQuery.executeAsk(), conn);
				} else {
					close(conn);
					return Response.status(Response.Status.NOT_ACCEPTABLE).entity("Invalid response content-type provided for ask query").build();
				}
			} else {
				// Any query that is not select, graph or ask gets 400.
				close(conn);
				return Response.status(Response.Status.BAD_REQUEST).entity("Invalid query type provided").build();
			}
		} catch(StardogAuthenticationException e) {
			// Authentication and authorization exceptions are turned into thrown errors without a
			// close call in this method.
			throw toAuthenticationError(e);
		} catch (AuthenticationException e) {
            throw toAuthenticationError(e);
        } catch(StardogAuthorizationException e) {
			throw toAuthorizationError(e);
		} catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		} catch (StardogException e) {
		    // Closed first because no result object was created to take the connection.
		    close(conn);
		    Throwable cause = e.getCause();
			// A parse failure gives 400 with the parser's message, a wrapped authentication or
			// authorization failure gives 403, and any other cause gives 500.
			if(cause instanceof MalformedQueryException) {
				log.error("Unparseable query: " + query);
				return Response.status(Response.Status.BAD_REQUEST)
								.entity("Malformed query, detailed message is: " + cause.getMessage())
								.build();
			} else if (cause instanceof AuthorizationException || cause instanceof AuthenticationException) {
			    String message = e.getMessage();
			    log.info(String.format("Unauthorized access attempt for query: %s", 
			             (message == null) ? "[no details]" : message));
		        return Response.status(Response.Status.FORBIDDEN).entity(message).build();
			} else {
				log.error("Query Eval Exception", e);
				return Response.serverError()
                        .entity(e.getMessage())
                        .build();
			}
		}
	}
		

	/**
	 * Standalone run that parses sample Accept headers into weighted media types, sorts them and
	 * prints them to stderr.
	 */
	public static void main(String[] args) throws Exception{
		
		// Each element is a complete Accept header value, a comma-separated list of media ranges
		// with optional parameters and q weights.
		String[] headers = new String[] 
			{"application/rdf+xml, application/sparql-results+json",
			 "text/*, text/html;level=1",
			 "audio/*; q=0.2, audio/basic",
			 "text/plain; q=0.5, text/html, text/x-dvi; q=0.8, text/x-c",
			 "text/*, text/html, text/html;level=1, */*",
			 "text/*;q=0.3, text/html;q=0.7, text/html;level=1,\n" +
             "               text/html;level=2;q=0.4, */*;q=0.5"
			};
		
		for (String header: headers) {
			// A fresh list for each header, so the sorting and printing apply to one header at a
			// time.
			List<WeightedMediaType> mediaTypes = Lists.newArrayList();
			// The splitter trims each entry, so the line break and indentation inside the last
			// sample header are dropped.
			final Iterable<String> split = Splitter.on(",").trimResults().omitEmptyStrings().split(header);
			System.err.println("===");
			for(final String contentTypeRequested : split) {
				System.err.println("--");
				System.err.println(contentTypeRequested);
				// Each media range splits on ';'. The first piece is the type/subtype, and the
				// remaining pieces are parameters such as q=0.2 or level=1.
				final Iterator<String> pieces = Splitter.on(";").trimResults().omitEmptyStrings().split(contentTypeRequested).iterator();
				if(! pieces.hasNext()) {
					throw new Exception("no mime type");
				}
				
				String typePart = pieces.next();
				if(typePart.equals("*"))
					typePart = "*/*";
				
				Map<String, String> params = Maps.newHashMap();
				while(pieces.hasNext()) {
					// any media type params (eg charset) are carried along with the media type
					String[] p = pieces.next().split("=");
					// A piece without exactly one '=' is dropped silently, so "foo" and "a=b=c"
					// are both ignored.
					if(p.length == 2) {
						params.put(p[0].trim(), p[1].trim());
					}
				}
				
				double q = 1; // default quality value is 1.0
				if(params.containsKey("q")) {
					// q is removed from the parameter map so it does not become part of the
					// MediaType. A value that is not a number throws NumberFormatException.
					q = Double.valueOf(params.remove("q"));
				}
				
				final String[] typeAndSubtype = typePart.split("/");
				String type = typeAndSubtype[0].trim();
				String subtype = typeAndSubtype[1].trim();
				
				System.err.println(typePart + " => " + q);
				// The remaining parameters, without q, become part of the MediaType, and the
				// weight is kept alongside it.
				mediaTypes.add(new WeightedMediaType(new MediaType(type, subtype, params), q));
			}
			
			// The ordering comes from WeightedMediaType's own compareTo.
			Collections.sort(mediaTypes);
			System.err.println(mediaTypes);
		}
	}
	
}
