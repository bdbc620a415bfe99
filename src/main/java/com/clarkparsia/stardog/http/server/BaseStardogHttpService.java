/*
 * Shared helpers for Stardog HTTP resources running under CXF. They read the current request
 * through PhaseInterceptorChain, so they only work on the thread serving that request.
 * assertClient turns the SD-Connection-String header into connection properties and binds the
 * authenticated Shiro subject to the thread. openConnection then opens a kernel connection,
 * mapping authorization failures to 403 and authentication failures to 401 responses, while the
 * database and named-graph checks report failure as 404. The static Accept-header sniffing ranks
 * the requested media types and tests them against the tuple, graph and boolean result type lists.
 */
package com.clarkparsia.stardog.http.server;

import static javax.ws.rs.core.MediaType.TEXT_PLAIN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.clarkparsia.openrdf.util.Values;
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
import com.clarkparsia.stardog.http.shared.ProtocolUtils;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.transaction.xa.XAException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.json.JSONException;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class for all Stardog HTTP services.</p>
 *
 */
public class BaseStardogHttpService {

	/**
	 * logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BaseStardogHttpService.class);

	/**
	 * The three SPARQL result formats listed here also appear in BOOLEAN_RESULT_MIME_TYPES, so an
	 * Accept header naming one of them sniffs as both tuple and boolean.
	 */
	protected static final List<MediaType> TUPLE_RESULT_MIME_TYPES = Lists.newArrayList(SparqlBinaryResults.mimeType(), SparqlXmlResults.mimeType(), SparqlJsonResults.mimeType());
	protected static final List<MediaType> GRAPH_RESULT_MIME_TYPES = Lists.newArrayList(NQuads.mimeType(), NTriples.mimeType(), RdfXml.mimeType(), Trig.mimeType(), Trix.mimeType(), Turtle.mimeType(), JSONLD.mimeType());
	protected static final List<MediaType> BOOLEAN_RESULT_MIME_TYPES = Lists.newArrayList(SparqlBooleanResults.mimeType(), SparqlBinaryResults.mimeType(), SparqlXmlResults.mimeType(), SparqlJsonResults.mimeType());

	/**
	 * Consulted on every use rather than cached, so each call gets whatever kernel instance the
	 * provider hands out.
	 */
	private final Provider<StardogKernel> kernelProvider;

	protected BaseStardogHttpService(final Provider<StardogKernel> kernelProvider) {
		this.kernelProvider = kernelProvider;
	}

	/**
	 * Asserts that the given database exists or throws a WebApplicationException.
	 * 
	 * @param db the database name
	 */
	protected final void assertDbExists(final String db) {
		try {
			// check that server knows about this database
			if (!getKernel().exists(db)) {
				throw new WebApplicationException(Response.status(NOT_FOUND).entity(String.format("Database '%s' does not exist", db)).type(TEXT_PLAIN).build());
			}
		} catch (StardogException e) {
			// A failure of the existence check itself is also reported as 404, with the kernel's
			// message as the body.
			throw new WebApplicationException(Response.status(NOT_FOUND).entity(e.getMessage()).type(TEXT_PLAIN).build());
		}
	}

	/**
	 * Lists every named graph that holds at least one triple, so an empty named graph is reported
	 * as missing. tx, when given, must be a UUID string; the connection then joins that
	 * transaction and is left open for the caller.
	 */
	protected final void assertDbContextExists(final String db, final String context, final String tx) {
		DatabaseConnection conn = null;

		// Called outside the try, so its 500 for an unauthenticated subject is not rewritten into
		// a 404 below.
		Properties props = assertClient();
		
		try {
			assertDbExists(db);
			
			final String qry = "SELECT DISTINCT ?g WHERE { GRAPH ?g { ?s ?p ?o } }";
			
			Map<String, Value> bindings = getBindings();
			
			conn = openConnection(db, props, true, tx == null ? null : UUID.fromString(tx));
			// The query contains no relative IRIs, so this base URI does not affect which graphs
			// are found.
			IndexQuery query = conn.createQuery(qry, "http://api.example");
			
			// Client bindings from the SD-Query-Bindings header are applied to this listing too,
			// so a binding for g narrows the graphs that can match.
			if (bindings != null) {
				for (Map.Entry<String, Value> b : bindings.entrySet()) {
					query.parameter(b.getKey(), b.getValue());
				}
			}
			
			TupleQueryResult result = query.executeSelect();
			
			Set<String> graphs = Sets.newHashSet();
			try {
				while (result.hasNext()) {
					graphs.add(result.next().getValue("g").stringValue());
				}
			}
			finally {
				// Closed in finally so the result is released even if reading a row throws.
				result.close();
			}
			
			// Matching uses the graph's string value, so context must be spelled exactly as the
			// stored IRI.
			if (!graphs.contains(context)) {
				throw new WebApplicationException(Response.status(Status.NOT_FOUND).entity(String.format("Context/Named Graph '%s' does not exist in database '%s'", context, db)).type(TEXT_PLAIN).build());
			}
		}
		catch (final Throwable e) {
			// WebApplicationExceptions pass through unchanged, including the 404s above and the
			// 401 or 403 from openConnection. Anything else, such as a query error or a tx that is
			// not a valid UUID, becomes a 404 carrying the exception's message.
			Throwables.propagateIfInstanceOf(e, WebApplicationException.class);
			throw new WebApplicationException(Response.status(NOT_FOUND).entity(e.getMessage()).type(TEXT_PLAIN).build());
		}
		finally {
			// a connection that joined the caller's transaction is closed by the caller
			if (tx == null) {
				// close ignores null, which covers failures that happen before the connection was
				// opened.
				close(conn);
			}
		}
	}

	protected final StardogKernel getKernel() {
		return kernelProvider.get();
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers write throw
	 * toAuthenticationError(e). The message is logged at info and becomes the 401 body, and that
	 * body may be null.
	 */
	protected final WebApplicationException toAuthenticationError(final Exception e) {
		String msg = e.getMessage();
		LOG.info(String.format("Unauthenticated access attempt for query: %s", msg != null ? msg : "[no details]"));
		Response response = Response.status(Response.Status.UNAUTHORIZED)
			.entity(msg)
			.build();
		return new WebApplicationException(response);
	}
	
	/**
	 * Same pattern as toAuthenticationError, but the message becomes the body of a 403 Forbidden
	 * response.
	 */
	protected final WebApplicationException toAuthorizationError(final Exception e) {
		String msg = e.getMessage();
		LOG.info(String.format("Unauthorized access attempt for query: %s", msg != null ? msg : "[no details]"));
		Response response = Response.status(Response.Status.FORBIDDEN)
			.entity(msg)
			.build();
		return new WebApplicationException(response);
	}

	/**
	 * Only the first SD-Query-Bindings value is decoded. A request without that header yields an
	 * empty mutable map, never null.
	 */
	protected final Map<String, Value> getBindings() throws JSONException {
		org.apache.cxf.message.Message message = PhaseInterceptorChain.getCurrentMessage();
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) message.get(org.apache.cxf.message.Message.PROTOCOL_HEADERS);

		if (headers.containsKey("SD-Query-Bindings")) {
			String bindingsHeader = headers.get("SD-Query-Bindings").get(0);
			return ProtocolUtils.decodeBindings(bindingsHeader);
		}

		return Maps.newHashMap();
	}

	protected final Properties assertClient() {
		org.apache.cxf.message.Message message = PhaseInterceptorChain.getCurrentMessage();

		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) message.get(org.apache.cxf.message.Message.PROTOCOL_HEADERS);

		Properties props = new Properties();
		if (headers.containsKey("SD-Connection-String")) {
			List<String> cstrList = headers.get("SD-Connection-String");

			if (!cstrList.isEmpty()) {
				String cstr = cstrList.get(0);
				// Parts are split on ';', trimmed, and empty ones skipped. For example, "k1=v1;
				// ;k2=v2" gives two properties. A part without '=', or with more than one such as
				// "a=b=c", splits into something other than two pieces and is dropped.
				for (String part : Splitter.on(';').omitEmptyStrings().trimResults().split(cstr)) {
					String[] keyValue = part.split("=");
					if (keyValue.length == 2) {
						props.put(keyValue[0], keyValue[1]);
					} else {
						LOG.debug("Ignoring value '{}' in connection string from client", part);
					}
				}
			}
		}

		// A subject stored under "subject" by BasicAuthenticationInterceptor takes precedence;
		// otherwise the subject already bound to this thread is used.
		final Subject subject = message.containsKey("subject") ? (Subject) message.get("subject") : SecurityUtils.getSubject();

		if (!subject.isAuthenticated()) {
			// An unauthenticated subject is answered with 500 rather than 401.
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity("Subject is not authenticated").build());
		}

		// Binding makes later SecurityUtils lookups on this thread, including kernel calls, see
		// this subject.
		ThreadContext.bind(subject);

		return props;
	}

	protected final void logout() {
		// end kernel connection
		kernelProvider.get().logout();
	}
	
	protected final void close(final DatabaseConnection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		}
		catch (StardogException e) {
			// Close failures surface as unchecked exceptions, so callers in finally blocks need no
			// catch.
			throw new RuntimeException(e);
		}
	}

	protected final DatabaseConnection openConnection(final String db, final Properties clientProperties, final boolean reasoning) throws StardogException, UnknownTransactionException {
		try {
			// Opens a connection outside any transaction. Shiro failures are already mapped by the
			// four-argument overload; the catches here add the Stardog security exceptions, mapped
			// to the same 403 and 401 responses.
			return openConnection(db, clientProperties, reasoning, null);
		} catch (StardogAuthorizationException e) {
			throw toAuthorizationError(e);
		} catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		} catch (StardogAuthenticationException e) {
			throw toAuthenticationError(e);
		} catch (AuthenticationException e) {
			throw toAuthenticationError(e);
		}
	}

	protected final DatabaseConnection openConnection(final String db, final Properties clientProperties, final boolean reasoning, final UUID txId) throws StardogException, UnknownTransactionException {
		try {
			// A null txId gives a standalone connection. A non-null txId joins that server
			// transaction, and an unknown id raises UnknownTransactionException to the caller.
			return kernelProvider.get().getConnection(db, clientProperties, txId, reasoning);
		} catch (AuthorizationException e) {
			throw toAuthorizationError(e);
		} catch (AuthenticationException e) {
			throw toAuthenticationError(e);
		}
	}

	protected final RDFFormat getRDFFormat(final String mimeType) {
		RDFFormat fmt = RDFFormat.forMIMEType(mimeType);
		if(fmt == null && Turtle.mimeType().isCompatible(MediaType.valueOf(mimeType))) {
			fmt = RDFFormat.TURTLE;
		}
		
		return fmt;
	}

	/**
	 * Walks the cause chain and returns the first RDF parse message it finds. For an XAException
	 * whose message contains "RDFParseException:", it returns the text after that marker. Any
	 * failure during the walk, such as a missing message or nothing after the marker, returns
	 * null, as does a chain with no parse error.
	 */
	protected final String getParseError(Throwable e) {
		try {
			while (e != null) {
				if (e instanceof RDFParseException) {
					return e.getMessage();
				} else if (e instanceof XAException && e.getMessage().contains("RDFParseException")) {
					return e.getMessage().split("RDFParseException:")[1];
				}
				e = e.getCause();
			}
			return null;
		}catch ( Exception ex) {
			return null;
		}
	}

	/**
	 * A null list means use the single graph gctx. Otherwise Lists.transform returns a lazy view
	 * that converts each string when the element is read, so an invalid IRI fails at read time and
	 * the view tracks later changes to strings.
	 */
	protected final List<URI> mapURIs(final List<String> strings, final URI gctx) {
		if (strings == null) {
			return Lists.newArrayList(gctx);
		} else {
			return Lists.transform(strings, new Function<String, URI>() {
				@Override
				public URI apply(final String arg0) {
					return Values.uri(arg0);
				}
			});
		}
	}


	/*
	 * ==================================================================
	 * Following methods are for mime type sniffing
	 * ==================================================================
	 */

	protected static <T extends Iterable<MediaType>> boolean canSniffAs(final T types){
		// Returns true once any given type is compatible with any accepted entry. The weight order
		// only changes how soon a match is found, not the answer.
		org.apache.cxf.message.Message message = PhaseInterceptorChain.getCurrentMessage();
		Object accept = message.get("Accept");
		if (accept == null){
			return false; // when no accept header, assume they don't accept the given types
		}
		String acceptText = accept.toString();
		try {
			List<WeightedMediaType> acceptTypes = parseAccept(acceptText);
			for (MediaType queryType : types) {
				for (WeightedMediaType weightedMt : acceptTypes) {
					if (queryType.isCompatible(weightedMt.mediaType)) {
						return true;
					}
				}
			}
			return false;
		}catch (Exception e) {
			// Any parse failure, such as a bad q value or a type without '/', means the types are
			// treated as not accepted.
			return false; // failed parsing accept text
		}
	}

	private static List<WeightedMediaType> parseAccept(String acceptText) throws Exception {
		List<WeightedMediaType> list = Lists.newArrayList();
		// split on mime types
		Iterable<String> mimeTypes = Splitter.on(",").trimResults().omitEmptyStrings().split(acceptText);
		for (String mimeType : mimeTypes) {
			// split on parameters including q
			Iterator<String> parts = Splitter.on(";").trimResults().omitEmptyStrings().split(mimeType).iterator();
			if (!parts.hasNext()) {
				// Reached for an entry made only of semicolons, such as the ";" in "text/html, ;".
				throw new Exception("No mime type specified.");
			}
			String type = parts.next();
			if (type.equals("*")) {
				type = "*/*";
			}

			Map<String, String> parms = Maps.newHashMap();
			while (parts.hasNext()) {
				String[] keyValue = parts.next().split("=");
				// Parameters that are not a single key=value pair are silently skipped.
				if (keyValue.length == 2) {
					parms.put(keyValue[0].trim(), keyValue[1].trim());
				}
			}

			double weight = 1;
			if (parms.containsKey("q")) {
				// q is removed from the parameters, so it does not count toward the tie-breaking
				// parameter count in compareTo.
				weight = Double.valueOf(parms.remove("q"));
			}
			String[] split = type.split("/");
			String mainType = split[0].trim();
			// A type without '/' throws here, which canSniffAs turns into false.
			String subType = split[1].trim();
			list.add(new WeightedMediaType(new MediaType(mainType, subType, parms), weight));
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Orders accepted media types for the sort in parseAccept, most preferred first.
	 */
	public static class WeightedMediaType implements Comparable<WeightedMediaType>{
		private final MediaType mediaType;
		/**
		 * The q value, 1 when the entry gave none.
		 */
		private final double weight;

		public WeightedMediaType(MediaType mt, double q){
			this.mediaType = mt;
			this.weight = q;
		}

		@Override
		public int compareTo(WeightedMediaType o) {
			int compare = Doubles.compare(weight, o.weight);
			if (compare == 0){
				if (mediaType.isWildcardSubtype() && mediaType.isWildcardType() && (!o.mediaType.isWildcardSubtype() || !o.mediaType.isWildcardType())){
					compare = -1;
				}
				else if ((!mediaType.isWildcardSubtype() || !mediaType.isWildcardType()) && (o.mediaType.isWildcardSubtype() && o.mediaType.isWildcardType())){
					compare = 1;
				}
				else if (mediaType.isWildcardSubtype() && o.mediaType.isWildcardSubtype()){
					if (mediaType.isWildcardType() && o.mediaType.isWildcardType()){
						compare = 0;
					}
					else if (!mediaType.isWildcardType() && o.mediaType.isWildcardType()){
						compare = 1;
					}
					else if (mediaType.isWildcardType() && !o.mediaType.isWildcardType()){
						compare = -1;
					}
				}
				else if (!mediaType.isWildcardSubtype() && o.mediaType.isWildcardSubtype()){
					compare = 1;
				}
				else if (mediaType.isWildcardSubtype() && !o.mediaType.isWildcardSubtype()){
					compare = -1;
				}
			}
			if (compare == 0){
				// Still tied: more parameters ranks first, so text/turtle;charset=utf-8 comes
				// before text/turtle.
				compare = Ints.compare(mediaType.getParameters().size(), o.mediaType.getParameters().size());
			}
			return -1 * compare; // sort in descending order
		}
		@Override
		public String toString(){
			return mediaType + ";q=" + weight;
		}

	}

}
