/*
 * Exposes integrity-constraint operations for one database under /{kb}/icv: adding, removing,
 * clearing and listing stored constraints, and checking constraints sent in the request against
 * the data. The four storage endpoints first check the client, that the database exists and a read
 * or write permission on its constraint metadata. They then open a ConstraintDb and close it in
 * finally. Validation, violation listing and conversion parse constraints from the body and go
 * through handle. handle opens a database connection, inside a transaction when an id is given,
 * and builds an ICValidatorIndex over the store and connection. Parse errors and unknown
 * transaction ids become 400 responses instead of exceptions.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintDb;
import com.clarkparsia.stardog.icv.ConstraintDbProvider;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.icv.ICValidatorIndex;
import com.clarkparsia.stardog.icv.TupleResultConstraintViolation;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP interface for ICV APIs
 */
@Path("/{kb}/icv")
public final class ICVHttpService extends BaseStardogHttpService implements StardogHttpService {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ICVHttpService.class);

	/**
	 * Constraint database provider
	 */
	private final ConstraintDbProvider constraintDbProvider;

	/**
	 * Create a new ICVHttpService
	 */
	@Inject
	public ICVHttpService(final Provider<StardogKernel> theDatabaseManager, final ConstraintDbProvider theProvider) {
		super(theDatabaseManager);
		constraintDbProvider = theProvider;
	}

	@POST
	@Path("/add")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces("text/boolean")
	public Object addConstraints(@PathParam("kb") final String theDbName, @HeaderParam("Content-Type") final String format, final InputStream theStream)
				throws StardogException, IOException {
		// Client and database checks run before the permission check and before the store is
		// opened.
		assertClient();
		assertDbExists(theDbName);

		// Adding needs WRITE on the database's constraint metadata, checked before the store is
		// opened.
		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theDbName, "icv-constraints"));

		// Opened per request and closed in finally, whether the call succeeds, hits a parse error
		// or fails with another exception.
		final ConstraintDb aConstraintDb = constraintDbProvider.openConstraintDb(theDbName);

		try {
			// BOMInputStream drops a leading UTF-8 byte order mark so the parser starts at real
			// content, and the Content-Type header chooses the parser through getRDFFormat.
			aConstraintDb.addConstraints(ICV.constraintsFromGraph(OpenRdfIO.readGraph(new BOMInputStream(theStream), getRDFFormat(format))));
		}
		catch (RDFParseException ex) {
			LOG.debug("Parse error in add constrainst: " + ex.getMessage());
			// Returning a Response, which is why the return type is Object, turns a malformed body
			// into a 400 carrying the parser's message.
			return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
		}
		finally {
			aConstraintDb.close();
		}

		// Written as text/boolean, and reached only after the add completed.
		return true;
	}

	@POST
	@Path("/remove")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces("text/boolean")
	public Object removeConstraints(@PathParam("kb") final String theDbName, @HeaderParam("Content-Type") final String format, final InputStream theStream)
				throws StardogException, IOException {
		assertClient();
		assertDbExists(theDbName);

		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theDbName, "icv-constraints"));

		final ConstraintDb aConstraintDb = constraintDbProvider.openConstraintDb(theDbName);

		try {
			// Same pipeline as addConstraints, except that the parsed constraints are removed.
			aConstraintDb.removeConstraints(ICV.constraintsFromGraph(OpenRdfIO.readGraph(new BOMInputStream(theStream), getRDFFormat(format))));
		}
		catch (RDFParseException ex) {
			LOG.debug("Parse error in remove constrainst: " + ex.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
		}
		finally {
			aConstraintDb.close();
		}

		return true;
	}

	@POST
	@Path("/clear")
	@Produces("text/boolean")
	public Object clearConstraints(@PathParam("kb") final String theDbName) throws StardogException {
		assertClient();
		assertDbExists(theDbName);

		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theDbName, "icv-constraints"));

		final ConstraintDb aConstraintDb = constraintDbProvider.openConstraintDb(theDbName);

		try {
			// Clearing takes no request body, so no parse error can occur here.
			aConstraintDb.clearConstraints();
		}
		finally {
			aConstraintDb.close();
		}

		return true;
	}

	@GET
	@Produces( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	public Object getConstraints(@PathParam("kb") final String theDbName) throws StardogException {
		assertClient();
		assertDbExists(theDbName);

		// Listing needs only READ permission, unlike the three modifying endpoints.
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theDbName, "icv-constraints"));

		final ConstraintDb aConstraintDb = constraintDbProvider.openConstraintDb(theDbName);

		try {
			// The return expression is evaluated before finally runs, so the constraints are read
			// while the store is still open.
			return ICV.constraintsToSource(aConstraintDb.getConstraints());
		}
		finally {
			aConstraintDb.close();
		}
	}

	@POST
	@Path("/validate")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces( {"text/boolean",
	            "application/sparql-results+xml", "application/sparql-results+json",
	            "application/x-binary-rdf-results-table" } )
	@SuppressWarnings("unused")
	public Object validateConstraints(@PathParam("kb") final String theDbName, @HeaderParam("Content-Type") final String format, final InputStream theStream, @QueryParam("graph-uri") final List<String> theURIs)
				throws StardogException, IOException {
		// A null transaction id checks the constraints in the body against the committed data.
		return handle(Action.VALIDATE, theDbName, format, theStream, theURIs, null);
	}

	@POST
	@Path("/violations")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces("multipart/mixed")
	public Object getViolations(@PathParam("kb") final String theDbName, @HeaderParam("Content-Type") final String format, final InputStream theStream, @QueryParam("graph-uri") final List<String> theURIs) 
				throws StardogException, IOException {
		// Same as validation but lists the violations as multipart parts; no transaction.
		return handle(Action.VIOLATIONS, theDbName, format, theStream, theURIs, null);
	}

	@POST
	@Path("/{tid}/validate")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces( {"text/boolean",
	            "application/sparql-results+xml", "application/sparql-results+json",
	            "application/x-binary-rdf-results-table" } )
	@SuppressWarnings("unused")
	public Object validateConstraintsInTx(@PathParam("kb") final String theDbName, @PathParam("tid") final String theTransaction, @HeaderParam("Content-Type") final String format, final InputStream theStream, @QueryParam("graph-uri") final List<String> theURIs)
				throws StardogException, IOException {
		// The tid path segment is passed on as the transaction id and must parse as a UUID.
		return handle(Action.VALIDATE, theDbName, format, theStream, theURIs, theTransaction);
	}

	@POST
	@Path("/{tid}/violations")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces("multipart/mixed")
	public Object getViolationsInTx(@PathParam("kb") final String theDbName, @PathParam("tid") final String theTransaction, @HeaderParam("Content-Type") final String format, final InputStream theStream, @QueryParam("graph-uri") final List<String> theURIs)
				throws StardogException, IOException {
		return handle(Action.VIOLATIONS, theDbName, format, theStream, theURIs, theTransaction);
	}

	@POST
	@Path("/convert")
	@Consumes( {"application/x-turtle",
	            "text/turtle",
	            "application/rdf+xml",
	            "text/plain",
	            "application/x-trig",
	            "text/x-nquads",
	            "application/trix"} )
	@Produces( {"text/boolean",
	            "application/sparql-results+xml", "application/sparql-results+json",
	            "application/x-binary-rdf-results-table" } )
	@SuppressWarnings("unused")
	public Object convertConstraint(@PathParam("kb") final String theDbName, @HeaderParam("Content-Type") final String format, final InputStream theStream, @QueryParam("graph-uri") final List<String> theURIs)
				throws StardogException, IOException {
		// Conversion also goes through handle, which then requires exactly one constraint in the
		// body.
		return handle(Action.CONVERT, theDbName, format, theStream, theURIs, null);
	}

	/**
	 * Shared body of validate, violations and convert. Constraints are parsed eagerly into an
	 * array, so a body with no constraints gives length 0. Unlike the storage endpoints, this path
	 * does not call assertDbExists or SecurityUtil.checkPermission.
	 */
	private Object handle(final Action theAction, final String theDbName, final String theFormat, final InputStream theStream, final List<String> theURIs, final String theTransaction)
			throws StardogException, IOException {
		if (LOG.isDebugEnabled()) LOG.debug("Validate against kb {}", theDbName);

		// The client's properties are kept because they are needed to open the connection below.
		final Properties aProperties = assertClient();

		final ConstraintDb aConstraintDb = constraintDbProvider.openConstraintDb(theDbName);

		try {
			// Parsing happens inside the try, so a malformed body reaches the RDFParseException
			// handler and the store is still closed.
			final Constraint[] aConstraints = Iterables.toArray(ICV.constraintsFromGraph(OpenRdfIO.readGraph(new BOMInputStream(theStream), getRDFFormat(theFormat))), Constraint.class);
			// With tid "abc", UUID.fromString throws IllegalArgumentException, which none of the
			// catch blocks below handles. An UnknownTransactionException raised in this block
			// becomes a 400.
			final DatabaseConnection aConn = openConnection(theDbName, aProperties, true, theTransaction == null ? null : UUID.fromString(theTransaction));
			final ICValidatorIndex aIndex = new ICValidatorIndex(aConstraintDb, aConn);

			// The graph-uri query values are mapped to the contexts the index checks, with
			// Contexts.ALL also passed to mapURIs.
			final List aContexts = mapURIs(theURIs, Contexts.ALL);

			switch (theAction) {
				case CONVERT: {
					// Conversion takes exactly one constraint: a body with none gives 400 "No
					// constraint given", and a body with two gives the "Too many" 400.
					if (aConstraints.length == 0) {
						return Response.status(Response.Status.BAD_REQUEST).entity("No constraint given").build();
					}
					else if (aConstraints.length > 1) {
						return Response.status(Response.Status.BAD_REQUEST).entity("Too many constraints given, only one expected").build();
					}

					return aIndex.convertConstraint(aContexts, aConstraints[0]);
				}

				case VALIDATE:
					// All parsed constraints are checked in one call, and the result is written as
					// a boolean or a results format chosen by the request's Accept header.
					return aIndex.isValid(aContexts, aConstraints);

				case VIOLATIONS: {

					// The violations come as an iteration that is walked once, straight into the
					// attachment list.
					final Iteration<TupleResultConstraintViolation, StardogException> aViolations = aIndex.getOneTimeViolationBindings(aContexts, aConstraints);

					final List<Attachment> aAttachments = new LinkedList<Attachment>();

					// Each violation adds two parts in order: the violated constraint rendered
					// back as RDF/XML, then its bindings as SPARQL XML results. Three violations
					// therefore give six parts, alternating between the two.
					while (aViolations.hasNext()) {
						final TupleResultConstraintViolation aTrcv = aViolations.next();

						aAttachments.add(
								new Attachment("constraint",
											   "application/rdf+xml",
											   ICV.constraintsToSource(Collections.singleton(aTrcv.getConstraint()))));
						aAttachments.add(
								new Attachment("violation",
											   "application/sparql-results+xml",
											   aTrcv.getTupleQueryResult()));
					}

					// a multipart body needs a part: no violations are answered with an empty body
					if (aAttachments.isEmpty()) {
						return Response.ok().build();
					}

					// The second argument marks the body as outbound.
					return new MultipartBody(aAttachments, true);
				}

				default:
					// Not reachable while Action has only the three values handled above.
					throw new AssertionError();
			}
		}
		catch (RDFParseException ex) {
			LOG.debug("Error parsing constrainst(s): " + ex.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
		}
		catch (UnknownTransactionException ex) {
			// The client gets a fixed message, not the exception's own text.
			return Response.status(Response.Status.BAD_REQUEST).entity("Invalid transaction id provided").build();
		}
		finally {
			// Runs on every exit, including the early 400 returns inside the switch.
			aConstraintDb.close();
		}
	}
	/**
	 * Chooses which of the three behaviours handle carries out.
	 */
	private static enum Action { VALIDATE, VIOLATIONS, CONVERT }
}
