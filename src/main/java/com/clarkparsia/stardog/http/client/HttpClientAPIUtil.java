/*
 * Client-side HTTP access to one database on a server: it builds request URIs under a base URL,
 * sends each request through one pooled Apache HttpClient, turns error statuses into exceptions
 * and parses the replies into UUIDs, booleans, counts, tuple and graph results, search hits and
 * reasoning explanations. Each request goes through execute, which adds the protocol and
 * connection-string headers and then calls checkResponseCode; the caller then reads or drains the
 * returned entity so the pooled connection is released. Transactional calls take the UUID returned
 * by beginTransaction and place it in the path of add, remove, clear, query, commit and rollback
 * requests. Copies made by withoutReasoning share the client, context, URIs and shutdown flag and
 * differ only in properties, so shutting down any copy closes the pool for all of them.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.common.base.Strings2;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.DatabaseExistsException;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.search.SearchResult;
import com.clarkparsia.stardog.api.search.SearchResults;
import com.clarkparsia.stardog.http.shared.Protocol;
import com.clarkparsia.stardog.http.shared.ProtocolUtils;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;
import com.clarkparsia.stardog.rdf.io.IOBindingSetIteration;
import com.clarkparsia.stardog.rdf.io.StatementIterationInputStream;
import com.clarkparsia.stardog.rdf.io.StreamStatementIteration;
import com.clarkparsia.stardog.rdf.json.JSONUtil;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.sesame.GraphQueryResultIteration;
import com.clarkparsia.stardog.sesame.IterationAsGraphQueryResult;
import com.clarkparsia.stardog.sesame.IterationAsTupleQueryResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParserRegistry;

/**
 * Holds the per-database request targets, the shared connection pool and the connection properties
 * that travel with every request as a header.
 */
public class HttpClientAPIUtil {
	/**
	 * Used both as the Accept type for select queries and as the fallback parser format when the
	 * reply has no content type or an unknown one.
	 */
	private static final TupleQueryResultFormat BINARY_FORMAT = TupleQueryResultFormat.BINARY;
	/**
	 * Added to every request by addHeaders, together with the per-instance connection-string
	 * header.
	 */
	private static final Header PROTOCOL_HEADER = new BasicHeader("SD-Protocol", "1.1");
	private static final Header BINARY_ACCEPT_HEADER = new BasicHeader("Accept", BINARY_FORMAT.getDefaultMIMEType());
	private static final Header BOOLEAN_ACCEPT_HEADER = new BasicHeader("Accept", "text/boolean");
	private static final Header TRIG_ACCEPT_HEADER = new BasicHeader("Accept", RDFFormat.TRIG.getDefaultMIMEType());
	private static final Header JSON_ACCEPT_HEADER = new BasicHeader("Accept", "application/json");
	private static final Header TURTLE_ACCEPT_HEADER = new BasicHeader("Accept", RDFFormat.TURTLE.getDefaultMIMEType());
	/**
	 * Parameter name carrying the query text, whether it goes in a GET query string, a POST form
	 * body or the explain URI.
	 */
	private final static String QUERY_PARAM = "query";

	/**
	 * Any status below 300 returns at once and leaves the entity untouched for the caller; every
	 * other status throws, and the finally block drains the entity in all those cases. Example: a
	 * 404 gives ResourceNotFoundException, while a 400 whose SD-Error-Code is the ordinal of
	 * Protocol.Error.Authentication gives StardogAuthenticationException.
	 */
	public static void checkResponseCode(final String errorDesc, final HttpResponse response) throws StardogException, HttpClientException, DatabaseExistsException {
		final int responseCode = response.getStatusLine().getStatusCode();
		// Redirect statuses (3xx) are not below 300, so they are reported as errors like 4xx and
		// 5xx.
		if (responseCode < 300) {
			return;
		}
		try {
			// Fixed statuses are mapped first; their exceptions leave through the finally block,
			// so the SD-Error-Code check below is only reached for other codes.
			switch (responseCode) {
				case HttpStatus.SC_UNAUTHORIZED:
					throw new StardogAuthenticationException(String.format("Authentication failure during %s", errorDesc));
				case HttpStatus.SC_FORBIDDEN:
					throw new StardogAuthorizationException(String.format("Authorization failure during %s", errorDesc));
				case HttpStatus.SC_NOT_FOUND:
					throw new ResourceNotFoundException(String.format("Resource not found failure during %s", errorDesc));
				case HttpStatus.SC_NOT_ACCEPTABLE:
					throw new ResourceExistsException(String.format("Resource already exists failure during %s", errorDesc));
				case HttpStatus.SC_CONFLICT:
					throw new DatabaseExistsException(String.format("Database already exists failure during %s", errorDesc));
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					throw new HttpClientException(String.format("Internal server failure during %s", errorDesc), responseCode);
				default:
			}

			// Only the last SD-Error-Code header counts; codes other than Authentication and
			// Authorization fall through to the generic exception.
			if (response.getLastHeader("SD-Error-Code") != null) {
				try {
					int intCode = Integer.parseInt(response.getLastHeader("SD-Error-Code").getValue());
					// The SD-Error-Code value is used as an ordinal into Protocol.Error, so the
					// constant order of that enum has to match the codes the server sends. A value
					// that is negative, too large or not numeric is ignored, and the generic
					// HttpClientException below is thrown instead.
					final Protocol.Error code = (intCode >= 0) && (intCode < Protocol.Error.values().length) ? Protocol.Error.values()[intCode] : null;

					if (code != null) {
						switch (code) {
							case Authentication:
								throw new StardogAuthenticationException(String.format("Authentication failure during %s", errorDesc));
							case Authorization:
								throw new StardogAuthorizationException(String.format("Authorization failure during %s", errorDesc));
							default:
						}
					}
				}
				catch (NumberFormatException e) {
				}
			}

			// Exact string match: executeSelect and search pass "search query", so only their
			// failures carry the hint about disabled search.
			if (errorDesc.equals("search query")) {
				throw new HttpClientException(String.format("Unexpected HTTP error during %s: %d '%s'. %s.", errorDesc, responseCode, response.getStatusLine().getReasonPhrase(), "The database might have search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation"), responseCode);
			}
			else {
				throw new HttpClientException(String.format("Unexpected HTTP error during %s: %d '%s'", errorDesc, responseCode, response.getStatusLine().getReasonPhrase()), responseCode);
			}
		}
		finally {
			// Runs on every exit from the try, which here is always a throw, so the connection
			// goes back to the pool before the exception reaches the caller.
			consumeResponse(response);
		}
	}

	/**
	 * Reads out whatever remains of the entity so the connection can be reused; a response without
	 * an entity needs nothing, and an I/O failure while draining is wrapped.
	 */
	static void consumeResponse(final HttpResponse response) throws StardogException {
		final HttpEntity e = response.getEntity();
		if (e != null) {
			try {
				EntityUtils.consume(e);
			}
			catch (IOException ex) {
				throw new StardogException(ex);
			}
		}
	}

	/**
	 * The body is an input stream over the iteration serialized in the given format, with that
	 * format's MIME type as content type and no length set.
	 */
	static HttpPost createStatementPost(final URI uri, final StatementIteration<?> iter, final RDFFormat format) {
		final HttpPost post = new HttpPost(uri);
		final BasicHttpEntity body = new BasicHttpEntity();
		body.setContent(new StatementIterationInputStream(iter, format));
		body.setContentType(format.getDefaultMIMEType());
		post.setEntity(body);
		return post;
	}

	private final String baseUrl;
	/**
	 * The transaction id is appended directly to form the commit target, e.g.
	 * ".../db/transaction/commit/<uuid>".
	 */
	private final String commitPrefix;
	private final String rollbackPrefix;
	private final String queryUrl;
	/**
	 * Built from the properties joined as key=value pairs separated by ';' in the map's iteration
	 * order; e.g. {reasoning=QL, x=1} could give "reasoning=QL;x=1".
	 */
	private final Header connectionStringHeader;
	private final URI explainUri;
	private final URI sizeUri;
	private final URI beginUri;
	private final URI rootUri;
	private final URI consistencyUri;
	private final HttpHost httpHost;
	private final HttpClient httpClient;
	/**
	 * One context shared by every request on this instance and by every copy made from it.
	 */
	private final BasicHttpContext httpContext;
	private final RDFFormat format;
	private final StardogDBMS.LoginConfiguration loginConfiguration;
	private final Properties properties;
	/**
	 * Shared with every copy, so a shutdown through any one of them marks all of them as shut
	 * down.
	 */
	private final AtomicBoolean shutdownFlag;

	/**
	 * Uses TriG as the serialization for statements sent by the add and remove calls.
	 */
	public HttpClientAPIUtil(final URL baseUrl, final String user, final String password, final Properties p) {
		this(baseUrl, user, password, RDFFormat.TRIG, p);
	}

	@VisibleForTesting
	HttpClientAPIUtil(final URL baseUrl, final String user, final String password, final RDFFormat format, final Properties p) {
		// URL.getPort is -1 when the URL names no port; HttpHost then falls back to the scheme's
		// default, and the credential scope below does the same explicitly.
		final String host = baseUrl.getHost();
		final int port = baseUrl.getPort();
		this.format = format;
		this.httpHost = new HttpHost(host, baseUrl.getPort(), baseUrl.getProtocol());
		// password must not be null: toCharArray is called on it here before the HTTP credentials
		// are built.
		this.loginConfiguration = StardogDBMS.toServer(baseUrl.toString()).credentials(user, password.toCharArray());
		SchemeRegistry registry = new SchemeRegistry();
		
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		registry.register(http);
		Scheme https = new Scheme("https", 443, SSLSocketFactory.getSocketFactory());
		registry.register(https);
		
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(registry);
		// Pool limits: the whole pool has HTTP_MAX_CONNECTIONS, other routes get a tenth of it but
		// at least 10 (100 gives 10, 250 gives 25), and the route to this server may use the full
		// total.
		manager.setMaxTotal(StardogConfiguration.get().HTTP_MAX_CONNECTIONS);
		manager.setDefaultMaxPerRoute(Math.max(10, StardogConfiguration.get().HTTP_MAX_CONNECTIONS/10));
		manager.setMaxForRoute(new HttpRoute(httpHost), StardogConfiguration.get().HTTP_MAX_CONNECTIONS);

		final DefaultHttpClient client = new DefaultHttpClient(manager);
		client.getCredentialsProvider().setCredentials(new AuthScope(host, port >= 0 ? port : baseUrl.getDefaultPort()), new UsernamePasswordCredentials(user, password));
		
		this.httpContext = new BasicHttpContext();
		shutdownFlag = new AtomicBoolean(false);
		this.httpClient = client;

		final String b = baseUrl.toString();
		// Normalizes the trailing slash that every derived URI below relies on.
		this.baseUrl = b.endsWith("/") ? b : b + "/";
		properties = p;
		// Computed once per instance, so changing the Properties object later does not change the
		// header that is sent.
		connectionStringHeader = new BasicHeader("SD-Connection-String", Joiner.on(';').withKeyValueSeparator("=").join(properties));
		explainUri = URI.create(this.baseUrl + "explain");
		consistencyUri = URI.create(this.baseUrl + "reasoning" + "/" + "consistency");
		sizeUri = URI.create(this.baseUrl + "size");
		rootUri = URI.create(this.baseUrl);
		beginUri = URI.create(this.baseUrl + "transaction" + '/' + "begin");
		queryUrl = this.baseUrl + "query";
		commitPrefix = this.baseUrl + "transaction" + '/' + "commit" + '/';
		rollbackPrefix = this.baseUrl + "transaction" + '/' + "rollback" + '/';
	}

	/**
	 * Shares the pool, context, shutdown flag, credentials and every URI with other; only the
	 * properties and the connection-string header derived from them are new.
	 */
	private HttpClientAPIUtil(final HttpClientAPIUtil other, final Properties p) {
		this.format = other.format;
		this.httpHost = other.httpHost;
		this.loginConfiguration = other.loginConfiguration;
		this.httpContext = other.httpContext;
		this.httpClient = other.httpClient;
		this.shutdownFlag = other.shutdownFlag;

		this.baseUrl = other.baseUrl;
		properties = p;
		connectionStringHeader = new BasicHeader("SD-Connection-String", Joiner.on(';').withKeyValueSeparator("=").join(properties));

		explainUri = other.explainUri;
		consistencyUri = other.consistencyUri;
		sizeUri = other.sizeUri;
		rootUri = other.rootUri;
		beginUri = other.beginUri;
		queryUrl = other.queryUrl;
		commitPrefix = other.commitPrefix;
		rollbackPrefix = other.rollbackPrefix;
	}

	/**
	 * Copies the properties and drops the "reasoning" key, leaving this instance untouched; e.g.
	 * {reasoning=QL, x=1} yields a copy whose header is "x=1", while both still use one connection
	 * pool.
	 */
	HttpClientAPIUtil withoutReasoning() throws StardogException {
		Properties p = new Properties();
		p.putAll(properties);
		p.remove("reasoning");

		return new HttpClientAPIUtil(this, p);
	}

	Properties getProperties() {
		return properties;
	}

	/**
	 * Logs in with the user and password given to the constructor, against the same base URL.
	 */
	StardogDBMS login() throws StardogException {
		return loginConfiguration.login();
	}

	String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Shuts down this client; this client can no longer be used and a new client must be obtained to connect to the server.
	 */
	void shutdown() {
		// compareAndSet lets only the first caller shut the pool down, even with repeated or
		// concurrent calls on this instance or its copies.
		if (shutdownFlag.compareAndSet(false, true)) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/*package*/ boolean isShutdown() {
		return shutdownFlag.get();
	}

	/**
	 * Called by execute on every request, so callers never add these headers themselves.
	 */
	void addHeaders(HttpMessage msg) {
		msg.addHeader(PROTOCOL_HEADER);
		msg.addHeader(connectionStringHeader);
	}

	public void appendAdd(final UUID txId, final GraphQueryResult result) throws StardogException {
		addStatements(txId, new GraphQueryResultIteration(result));
	}

	public void appendAdd(final UUID txId, final StatementSource<?> iter) throws StardogException {
		addStatements(txId, toStatementIteration(iter));
	}

	/**
	 * Posts the statements to "<base><txId>/add" and drains the reply; a null txId fails with a
	 * NullPointerException inside the try, which is wrapped in a StardogException.
	 */
	private void addStatements(final UUID txId, final StatementIteration<?> iter) throws StardogException {
		try {
			final HttpPost post = createStatementPost(URI.create(baseUrl + txId.toString() + '/' + "add"), iter, format);
			consumeResponse(execute(post, "add of data"));
		}
		catch (final Exception e) {
			// StardogException and its subclasses, such as HttpClientException from execute, pass
			// through unchanged; anything else is wrapped.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	public void appendRemove(final UUID txId, final GraphQueryResult result) throws StardogException {
		removeStatements(txId, new GraphQueryResultIteration(result));
	}

	public void appendRemove(final UUID txId, final StatementSource<?> iter) throws StardogException {
		removeStatements(txId, toStatementIteration(iter));
	}

	/**
	 * Any checked failure from the source is wrapped so the public append methods only throw
	 * StardogException.
	 */
	private StatementIteration<?> toStatementIteration(final StatementSource<?> iter) throws StardogException {
		try {
			return iter.statements();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * Same flow as addStatements, but the target path ends in "remove".
	 */
	private void removeStatements(final UUID txId, final StatementIteration<?> iter) throws StardogException {
		try {
			final HttpPost post = createStatementPost(URI.create(baseUrl + txId.toString() + '/' + "remove"), iter, format);
			consumeResponse(execute(post, "remove of data"));
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * The reply body is read fully as UTF-8 and parsed as a UUID; a body that is not a UUID string
	 * makes UUID.fromString throw IllegalArgumentException, which is not caught here.
	 */
	public UUID beginTransaction() throws StardogException {
		final HttpEntity e = execute(new HttpPost(beginUri), "transaction start").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to transaction start request");
		}

		try {
			return UUID.fromString(EntityUtils.toString(e, "UTF-8"));
		}
		catch (IOException ex) {
			throw new StardogException("Error parsing response to transaction start request", ex);
		}
	}

	/**
	 * A POST with no body to "<base><txId>/clear"; the reply is drained.
	 */
	public void clear(final UUID txId) throws StardogException {
		final URI target = URI.create(baseUrl + txId.toString() + '/' + "clear");
		consumeResponse(execute(new HttpPost(target), "clear"));
	}

	/**
	 * A null context is sent as graph-uri=DEFAULT; a context "urn:g" is form-encoded as
	 * graph-uri=urn%3Ag.
	 */
	public void clearContext(final UUID txId, final Resource context) throws StardogException {
		final List<NameValuePair> params = Lists.newArrayList();
		params.add(new BasicNameValuePair("graph-uri", context == null ? "DEFAULT" : context.stringValue()));

		final URI target = buildUri(baseUrl + txId.toString() + '/' + "clear", params);
		consumeResponse(execute(new HttpPost(target), "clear context"));
	}

	/**
	 * Varargs form of buildUri, used for single-parameter URIs such as explain.
	 */
	private URI buildUri(final String baseUri, final NameValuePair... pairs) {
		return buildUri(baseUri, Lists.newArrayList(pairs));
	}
	/**
	 * Builds a URI for the given base URI / query parameters combination.
	 */
	static URI buildUri(final String uri, final List<? extends NameValuePair> params) {
		return URI.create(uri + (params != null && params.size() > 0 ? "?" + URLEncodedUtils.format(params, Charsets.UTF_8.displayName()) : ""));
	}

	/**
	 * The null check gives a bare NullPointerException before any URI is built or request sent.
	 */
	public void commitTransaction(final UUID txId) throws StardogException {
		if (txId == null) {
			throw new NullPointerException();
		}

		final URI target = URI.create(commitPrefix + txId.toString());
		consumeResponse(execute(new HttpPost(target), "transaction commit of '" + txId + "'"));
	}

	/**
	 * On success the caller owns the response and must read or drain its entity to free the pooled
	 * connection; on an error status checkResponseCode has already drained it.
	 */
	HttpResponse execute(final HttpRequest req, final String errorDesc) throws StardogException {
		addHeaders(req);

		try {
			final HttpResponse r = httpClient.execute(httpHost, req, httpContext);
			checkResponseCode(errorDesc, r);
			return r;
		}
		catch (ClientProtocolException e) {
			// Wrapping another failure (e.g. the parse error of the statements sent), it has no
			// message of its own: the message of the first failure is given.
			throw new StardogException(String.format("Unexpected HTTP error during %s: '%s'", errorDesc, Throwables.getRootCause(e).getMessage()), e);
		}
		catch (IOException e) {
			// I/O failures have no HTTP status, so this HttpClientException carries the cause
			// instead of a response code.
			throw new HttpClientException(String.format("Error during %s.  Cause was %s: %s", errorDesc, e.getClass().getSimpleName(), e.getMessage()), e);
		}
	}

	/**
	 * The reply is parsed with Boolean.valueOf, so only a body equal to "true" ignoring case
	 * yields true; "yes" or "true\n" yields false.
	 */
	public boolean executeAsk(UUID txId, String query, String base, long limit, long offset, Map<String, Value> bindings) throws StardogException {
		final HttpRequestBase req = buildQueryRequest(txId, query, base, limit, offset);
		req.addHeader(BOOLEAN_ACCEPT_HEADER);
		addBindings(req, bindings);

		final HttpEntity e = execute(req, "ask query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to ask query");
		}

		try {
			return Boolean.valueOf(EntityUtils.toString(e, "UTF-8"));
		}
		catch (IOException io) {
			throw new StardogException("Error parsing response to ask query", io);
		}
	}

	/**
	 * Sends the query text as the single parameter of a GET to the explain URI and returns the
	 * whole reply body as a UTF-8 string.
	 */
	public String executeExplain(final String query, final String base, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		final HttpRequestBase req = new HttpGet(buildUri(explainUri.toString(), new BasicNameValuePair(QUERY_PARAM, query)));

		final HttpEntity e = execute(req, "explain query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to explain query");
		}

		try {
			return EntityUtils.toString(e, "UTF-8");
		}
		catch (IOException e1) {
			throw new StardogException("Error getting content in response to explain query", e1);
		}
	}

	/**
	 * Cleanup for error paths: drains only when the entity has content and a known positive
	 * length, and swallows every Throwable so the exception already in flight is the one the
	 * caller sees.
	 */
	static void consumeEntity(final HttpEntity e) {
		try {
			final InputStream is = e.getContent();
            if (is != null && e.getContentLength() > 0) {
            	EntityUtils.consume(e);
            }
		}
		catch (final Throwable ignore) {
		}
	}

	/**
	 * Asks for TriG but parses whatever format the content type names, falling back to TriG when
	 * it is missing or unknown; the returned result reads from the open stream, so the caller must
	 * close it to free the connection.
	 */
	public GraphQueryResult executeGraph(final UUID txId, final String query, final String base, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		final HttpRequestBase req = buildQueryRequest(txId, query, base, limit, offset);
		req.addHeader(TRIG_ACCEPT_HEADER);
		addBindings(req, bindings);

		final HttpEntity e = execute(req, "graph query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to graph query");
		}

		try {
			final Header contentType = e.getContentType();
			final RDFFormat format = contentType == null ? RDFFormat.TRIG : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue(), RDFFormat.TRIG);

			try {
				final InputStream is = e.getContent();
				// Closing the result closes the response stream first and then the wrapped
				// iteration.
				return new IterationAsGraphQueryResult(new StreamStatementIteration(is, format)) {
					@Override
					public void close() throws QueryEvaluationException {
						Closeables.closeQuietly(is);
						super.close();
					}
				};
			}
			catch (IOException e2) {
				consumeEntity(e);
				throw new StardogException("Error getting content in response to graph query", e2);
			}
		}
		catch (StardogException ex) {
			consumeEntity(e);
			throw ex;
		}

	}

	/**
	 * A null or empty map adds nothing; otherwise the bindings travel encoded in the
	 * SD-Query-Bindings header, and an encoding failure is wrapped.
	 */
	private void addBindings(final HttpRequestBase req, final Map<String, Value> bindings) throws StardogException {
		if ((bindings != null) && !bindings.isEmpty()) {
			try {
				req.addHeader(new BasicHeader("SD-Query-Bindings", ProtocolUtils.encodeBindings(bindings)));
			}
			catch (final JSONException e) {
				throw new StardogException("Query bindings could not be encoded", e);
			}
		}
	}

	/**
	 * An empty map means no bindings header is sent.
	 */
	public TupleQueryResult executeSelect(final UUID txId, final String query, final String base, final long limit, final long offset) throws StardogException {
		return executeSelect(txId, query, base, limit, offset, Maps.<String, Value>newHashMap());
	}

	public TupleQueryResult executeSelect(final UUID txId, final String query, final String base, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		final HttpRequestBase req = buildQueryRequest(txId, query, base, limit, offset);
		req.addHeader(BINARY_ACCEPT_HEADER);
		addBindings(req, bindings);

		// queries using the text match property are reported as search queries
		final boolean isSearch = query.contains("http://jena.hpl.hp.com/ARQ/property#textMatch");

		// The chosen description decides whether a failure message from checkResponseCode carries
		// the search hint.
		final HttpEntity e = isSearch ? execute(req, "search query").getEntity() : execute(req, "select query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to select query");
		}

		try {
			final Header contentType = e.getContentType();
			// Falls back to the binary format when the reply has no content type or one that names
			// no known tuple format.
			final TupleQueryResultFormat format = contentType == null ? BINARY_FORMAT : TupleQueryResultFormat.forMIMEType(contentType.getValue(), BINARY_FORMAT);

			try {
				final InputStream is = e.getContent();
				final IOBindingSetIteration iter = new IOBindingSetIteration(is, format);
				iter.hasNext();

				// Closing the result closes the response stream before the iteration, which
				// releases the connection.
				return new IterationAsTupleQueryResult(iter) {
					@Override
					public void close() throws QueryEvaluationException {
						Closeables.closeQuietly(is);
						super.close();
					}
				};
			}
			catch (final IOException io) {
				consumeEntity(e);
				throw new StardogException("Error getting content in response to select query", io);
			}
		}
		catch (StardogException ex) {
			consumeEntity(e);
			throw ex;
		}
	}

	/**
	 * A null txId searches the database itself, otherwise "<base><txId>/search"; only the query
	 * text is URL-encoded, so limit 10, offset 0 and threshold 0.5 give
	 * "?query=<encoded>&limit=10&offset=0&threshold=0.5".
	 */
	public SearchResults search(UUID txId, final String query, final int limit, final int offset, final double threshold) throws StardogException {
		final String queryString = "?query=" + Strings2.urlEncode(query) + "&"
		                           + "limit" + "=" + limit + "&"
		                           + "offset" + "=" + offset + "&"
		                           + "threshold" + "=" + threshold;

		final URI uri = URI.create(baseUrl + (txId == null ? "" : txId.toString() + '/') + "search" + queryString);

		HttpGet httpGet = new HttpGet(uri);
		httpGet.addHeader(JSON_ACCEPT_HEADER);

		final HttpEntity e = execute(httpGet, "search query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to search query");
		}

		try {
			final InputStream is = e.getContent();
			final JSONArray array;
			try {
				// The whole body is read into memory and decoded as UTF-8 before JSON parsing, and
				// the stream is closed even when parsing fails.
				byte[] bytes = ByteStreams.toByteArray(is);
				array = new JSONArray(new String(bytes, Charsets.UTF_8));
			}
			finally {
				is.close();
			}

			final List<SearchResult> list = Lists.newArrayList();
			// Each element must hold a "hit" object, a "score" and an "index"; a missing key
			// raises JSONException, which is reported as a parse error.
			for (int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.getJSONObject(i);
				list.add(SearchResult.create((Resource)JSONUtil.objectToValue(obj.getJSONObject("hit")),
				                             obj.getDouble("score"),
				                             obj.getInt("index")));
			}
			// Results are handed over as an in-memory iteration; the offset passed in is recorded
			// with them.
			return new SearchResults(query, Iterations.toIteration(list.iterator()), Lists.<String>newArrayList(), offset);
		}
		catch (IOException io) {
			try {
				EntityUtils.consume(e);
			}
			catch (IOException ex) {
			}
			throw new StardogException("Error trying to get content from response to search query", io);
		}
		catch (JSONException j) {
			try {
				EntityUtils.consume(e);
			}
			catch (IOException ex) {
			}
			throw new StardogException("Error trying to parse content from response to search query", j);
		}
	}

	/**
	 * Builds an HTTP query request for the given query parameters.
	 *
	 * @param txId the transaction identifier, null to not use one
	 * @param query query string: cannot be null
	 * @param baseUri base URI, <code>null</code> to not use it
	 * @param limit max number of results, <code>-1</code> to not use it
	 * @param offset number of results to skip, <code>-1</code> to not use it
	 * @return an HTTP request
	 */
	private HttpRequestBase buildQueryRequest(final UUID txId, final String query, final String baseUri, final long limit, final long offset) throws StardogException {
		// Parameters are added in a fixed order (query, then baseURI, limit and offset only when
		// given), and the same list is used for GET and POST.
		List<NameValuePair> params = Lists.newArrayList();
		params.add(new BasicNameValuePair(QUERY_PARAM, query));
		if (baseUri != null) {
			params.add(new BasicNameValuePair("baseURI", baseUri));
		}
		if (limit != -1) {
			params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		}
		if (offset != -1) {
			params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		}
        // Only the query length is compared against HTTP_MAX_HTTP_GET_QUERY_LENGTH; with a limit
        // of 1000, a 999-character query goes as a GET with the parameters in the URI and a
        // 1000-character one as a form-encoded POST.
        if (query.length() < StardogConfiguration.get().HTTP_MAX_HTTP_GET_QUERY_LENGTH) {
        	final URI uri = buildUri(txId == null ? queryUrl : baseUrl + txId + '/' + "query", params);
        	return new HttpGet(uri);
        }
        else {
        	final URI uri = URI.create(txId == null ? queryUrl : baseUrl + txId.toString() + '/' + "query");
        	final HttpPost post = new HttpPost(uri);
			try {
				post.setEntity(new StringEntity(URLEncodedUtils.format(params, Charsets.UTF_8.displayName()), URLEncodedUtils.CONTENT_TYPE, Charsets.UTF_8.displayName()));
			}
			catch (final UnsupportedEncodingException e) {
				throw new StardogException(e);
			}
			return post;
        }
	}

	/**
	 * Like commit, rejects a null id before any request and drains the reply.
	 */
	public void rollbackTransaction(final UUID txId) throws StardogException {
		if (txId == null) {
			throw new NullPointerException();
		}

		final URI target = URI.create(rollbackPrefix + txId.toString());
		consumeResponse(execute(new HttpPost(target), "transaction rollback"));
	}

	/**
	 * A null txId uses the database-wide size URI, otherwise "<base><txId>/size"; a body "42"
	 * yields 42, and a non-numeric body is reported as malformed.
	 */
	public long size(final UUID txId) throws StardogException {
		final HttpEntity e = execute(new HttpGet(txId == null ? sizeUri : URI.create(baseUrl + txId + "/size")), "size query").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to size query");
		}

		try {
			return Long.parseLong(EntityUtils.toString(e, "UTF-8"));
		}
		catch (IOException io) {
			throw new StardogException("Error parsing response to size query", io);
		}
		catch (NumberFormatException nfe) {
			throw new StardogException("Malformed response to size query", nfe);
		}
	}

	/**
	 * A GET on the base URI only to confirm the server answers; a failing status throws from
	 * execute before the later check is reached.
	 */
	public void home() throws StardogException {
		final HttpResponse response = execute(new HttpGet(rootUri), "connect");
		checkResponseCode("Could not contact server.", response);
		consumeResponse(response);
	}

	/**
	 * One graph-uri parameter per graph, in collection order; an empty collection sends no query
	 * string. The reply is parsed like an ask result: only "true", ignoring case, gives true.
	 */
	public boolean executeConsistencyCheck(final Collection<org.openrdf.model.URI> graphs) throws StardogException {
		final List<NameValuePair> params = Lists.newArrayList();
		for (org.openrdf.model.URI graph : graphs) {
			params.add(new BasicNameValuePair("graph-uri", graph.toString()));
		}

		final URI getTarget = buildUri(consistencyUri.toString(), params);
		final HttpGet get = new HttpGet(getTarget);
		final HttpEntity e = execute(get, "consistency check").getEntity();

		if (e == null) {
			throw new StardogException("Empty response to consistency check");
		}

		try {
			return Boolean.valueOf(EntityUtils.toString(e, "UTF-8"));
		}
		catch (final IOException io) {
			throw new StardogException("Error getting content in response to consistency check", io);
		}
	}

	/**
	 * A null txId posts to "<base>reasoning/explain", otherwise to
	 * "<base>reasoning/<txId>/explain"; the axiom's graph is sent as Turtle and the reply is read
	 * as a graph and converted to expressions.
	 */
	public Set<Expression> executeExplainInference(final UUID txId, Expression axiom) throws StardogException {
		final URI uri = URI.create(baseUrl + "reasoning" + "/" + (txId == null ? "" : txId.toString() + "/") + "explain");
		HttpPost post = new HttpPost(uri);
		BasicHttpEntity body = new BasicHttpEntity();
		body.setContent(new StatementIterationInputStream(new MemoryStatementSource(axiom.graph()).statements(), RDFFormat.TURTLE));
		body.setContentType(RDFFormat.TURTLE.getDefaultMIMEType());
		post.setEntity(body);
		post.addHeader(TURTLE_ACCEPT_HEADER);

		final HttpEntity e = execute(post, "explain inference").getEntity();
		if (e == null) {
			throw new StardogException("Empty response to explain inference");
		}

		try {
			final Header contentType = e.getContentType();
			// Falls back to Turtle when the reply has no content type or an unknown one.
			final RDFFormat format = contentType == null ? RDFFormat.TURTLE : RDFParserRegistry.getInstance().getFileFormatForMIMEType(contentType.getValue(), RDFFormat.TURTLE);

			try {
				final InputStream is = e.getContent();
				final Graph g = OpenRdfIO.readGraph(is, format);
				is.close();

				return ReasoningUtils.convertToExpressions(g);
			}
			catch (final IOException io) {
				throw new StardogException("Error getting content in response to inference explanation.", io);
			}
			catch (final RDFParseException rdf) {
				throw new StardogException("Error getting content in response to inference explanation.", rdf);
			}
			finally {
				// Runs after success and after both failures, so the entity is always drained,
				// even once the stream was read and closed.
				consumeEntity(e);
			}
		}
		catch (StardogException ex) {
			consumeEntity(e);
			throw ex;
		}
	}
}
