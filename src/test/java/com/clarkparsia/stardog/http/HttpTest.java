/*
 * Runs an HTTP server on a free loopback port and checks it both with hand-built HTTP requests and
 * with the program's own HTTP client: queries, exports, graph store calls, transactions,
 * administration, security, reasoning and integrity constraints. The start method runs once before
 * any test. It sets the shared server, base url and dbms, and it creates "httpq", the
 * three-statement database that most tests read and none changes in size. The call method sends
 * raw requests with Basic credentials and returns the status and body. The connect method opens
 * client connections to the same url. Tests that write data create their own databases.
 */
package com.clarkparsia.stardog.http;

import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintFactory;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Namespace;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static com.clarkparsia.stardog.api.ApiTest.count;
import static com.clarkparsia.stardog.api.ApiTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The HTTP server that "server start" runs, on a free loopback port behind the test licence, reached by plain
 * HTTP requests and by the program's own HTTP client (connections and the DBMS for an http:// URL).
 */
public class HttpTest {
	/**
	 * Three statements: a p b, b p c and c q "x". The size checks expect 3. The construct queries
	 * expect 2, one for each p statement.
	 */
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/**
	 * Only a p b has subject a and predicate p, so the answer is the single row y = urn:t:b.
	 */
	private static final String SELECT = "select ?y where { <urn:t:a> <urn:t:p> ?y }";

	private static Server server;

	/**
	 * Ends with a slash, so the paths passed to call and get must not start with one.
	 */
	private static String url;

	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed so the server can
		// bind that port itself.
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		server = TestUtil.startHttpServer(aPort);
		assertTrue(server.isRunning());
		url = "http://127.0.0.1:" + aPort + "/";
		// A login by URL, so every dbms call in these tests goes over HTTP to this server.
		dbms = StardogDBMS.login(url, "admin", "admin".toCharArray());
		dbms.memory("httpq").create(file(DATA, ".ttl"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Logout runs before the server stops, while it can still answer.
		dbms.logout();
		server.stop();
	}

	static Connection connect(String theDb) throws StardogException {
		return ConnectionConfiguration.to(theDb).url(url).credentials("admin", "admin").connect();
	}

	/**
	 * Counts the statements a body parses to, so answers in different RDF formats can be checked
	 * by one number. The base "urn:b" resolves any relative IRI in the body.
	 */
	static int parse(byte[] theBody, RDFFormat theFormat) throws Exception {
		RDFParser aParser = Rio.createParser(theFormat);
		StatementCollector aCollector = new StatementCollector();
		aParser.setRDFHandler(aCollector);
		aParser.parse(new ByteArrayInputStream(theBody), "urn:b");
		return aCollector.getStatements().size();
	}

	/**
	 * A status and a body of a plain HTTP request.
	 */
	static final class Reply {
		final int status;
		final byte[] body;

		Reply(int theStatus, byte[] theBody) {
			status = theStatus;
			body = theBody;
		}

		String text() throws Exception {
			return new String(body, "UTF-8");
		}
	}

	/**
	 * theUser is "name:password" and is sent Base64-encoded as Basic credentials. theType is sent
	 * only with a non-null theBody. A null theAccept leaves the Accept header unset.
	 */
	static Reply call(String theMethod, String thePath, String theAccept, String theType, String theBody, String theUser) throws Exception {
		HttpURLConnection aConn = (HttpURLConnection) new URL(url + thePath).openConnection();
		aConn.setRequestMethod(theMethod);
		aConn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(theUser.getBytes("UTF-8")));
		if (theAccept != null) {
			aConn.setRequestProperty("Accept", theAccept);
		}
		if (theBody != null) {
			aConn.setDoOutput(true);
			aConn.setRequestProperty("Content-Type", theType);
			OutputStream aOut = aConn.getOutputStream();
			aOut.write(theBody.getBytes("UTF-8"));
			aOut.close();
		}
		int aStatus = aConn.getResponseCode();
		// For a status of 400 or more, HttpURLConnection throws from getInputStream, so the body
		// comes from the error stream. That stream may be null, and then the reply body is empty.
		InputStream aIn = aStatus < 400 ? aConn.getInputStream() : aConn.getErrorStream();
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		if (aIn != null) {
			byte[] aBuf = new byte[4096];
			for (int n; (n = aIn.read(aBuf)) != -1; ) {
				aBytes.write(aBuf, 0, n);
			}
			aIn.close();
		}
		return new Reply(aStatus, aBytes.toByteArray());
	}

	/**
	 * A GET with the admin credentials and no body.
	 */
	static Reply get(String thePath, String theAccept) throws Exception {
		return call("GET", thePath, theAccept, null, null, "admin:admin");
	}

	/**
	 * Form-encodes query text for use in a URL or a form body, so spaces become '+' and braces are
	 * percent-escaped.
	 */
	static String enc(String theText) throws Exception {
		return URLEncoder.encode(theText, "UTF-8");
	}

	@Test
	public void queriesByGetAndPostInEachFormat() throws Exception {
		// Each result is parsed back with the parser of its own format, so a reply in the wrong
		// format fails here.
		for (TupleQueryResultFormat aFormat : Arrays.asList(TupleQueryResultFormat.SPARQL, TupleQueryResultFormat.BINARY)) {
			Reply aReply = get("httpq/query?query=" + enc(SELECT), aFormat.getDefaultMIMEType());
			assertEquals(aFormat.getName(), 200, aReply.status);
			TupleQueryResult aResult = QueryResultIO.parse(new ByteArrayInputStream(aReply.body), aFormat);
			assertEquals("urn:t:b", aResult.next().getValue("y").stringValue());
			assertFalse(aResult.hasNext());
		}
		Reply aJson = get("httpq/query?query=" + enc(SELECT), TupleQueryResultFormat.JSON.getDefaultMIMEType());
		assertEquals(200, aJson.status);
		// SPARQL JSON results are read as plain JSON, from results.bindings, with no result parser
		// involved.
		JSONArray aRows = new JSONObject(aJson.text()).getJSONObject("results").getJSONArray("bindings");
		assertEquals(1, aRows.length());
		assertEquals("urn:t:b", aRows.getJSONObject(0).getJSONObject("y").getString("value"));

		// The query goes in a form-encoded POST body. text/boolean asks for a bare true or false.
		Reply aAsk = call("POST", "httpq/query", "text/boolean", "application/x-www-form-urlencoded", "query=" + enc("ask { <urn:t:c> <urn:t:q> \"x\" }"), "admin:admin");
		assertEquals(200, aAsk.status);
		assertEquals("true", aAsk.text().trim());
		// No statement has c q "y", so the XML boolean answer is false.
		Reply aXmlAsk = get("httpq/query?query=" + enc("ask { <urn:t:c> <urn:t:q> \"y\" }"), BooleanQueryResultFormat.SPARQL.getDefaultMIMEType());
		assertFalse(QueryResultIO.parse(new ByteArrayInputStream(aXmlAsk.body), BooleanQueryResultFormat.SPARQL));

		// Turns each x p y into y r x. The two p statements in DATA give two statements.
		String aConstruct = "construct { ?y <urn:t:r> ?x } where { ?x <urn:t:p> ?y }";
		// Covers both triple formats and quad formats. The count is 2 in each.
		for (RDFFormat aFormat : Arrays.asList(RDFFormat.TURTLE, RDFFormat.RDFXML, RDFFormat.NTRIPLES, RDFFormat.TRIG, RDFFormat.TRIX, RDFFormat.NQUADS)) {
			Reply aReply = call("POST", "httpq/query", aFormat.getDefaultMIMEType(), "application/x-www-form-urlencoded", "query=" + enc(aConstruct), "admin:admin");
			assertEquals(aFormat.getName(), 200, aReply.status);
			assertEquals(2, parse(aReply.body, aFormat));
		}

		// JSON-LD is only checked for the new predicate and is not parsed.
		Reply aJsonLd = call("POST", "httpq/query", "application/ld+json", "application/x-www-form-urlencoded", "query=" + enc(aConstruct), "admin:admin");
		assertEquals(200, aJsonLd.status);
		assertTrue(aJsonLd.text().contains("urn:t:r"));

		// a select offers no graph format
		assertEquals(406, get("httpq/query?query=" + enc(SELECT), "text/turtle").status);

		// The same three query forms, this time through the client API over HTTP.
		Connection aConn = connect("httpq");
		try {
			TupleQueryResult aResult = aConn.query(SELECT).executeSelect();
			assertEquals("urn:t:b", aResult.next().getValue("y").stringValue());
			aResult.close();
			assertTrue(aConn.query("ask { <urn:t:c> <urn:t:q> \"x\" }").executeAsk());
			assertEquals(2, count(aConn.query(aConstruct).executeGraph()));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void sizeNamespacesExport() throws Exception {
		assertEquals("3", get("httpq/size", null).text());

		// Exports the default graph as Turtle. All three statements of DATA are in it.
		Reply aExport = get("httpq?default", "text/turtle");
		assertEquals(200, aExport.status);
		assertEquals(3, parse(aExport.body, RDFFormat.TURTLE));

		Connection aConn = connect("httpq");
		try {
			assertEquals(3, aConn.size());
			// The prefix is added on one connection and read on a second one, which shows that it
			// is held by the server.
			assertTrue(aConn.namespaces().add("t", "urn:t:"));
			Connection aOther = connect("httpq");
			boolean aFound = false;
			for (Namespace aNs : aOther.namespaces()) {
				aFound |= aNs.getPrefix().equals("t") && aNs.getName().equals("urn:t:");
			}
			aOther.close();
			assertTrue(aFound);
			// All contexts together hold the same three statements, so nothing lies outside the
			// ones counted by size.
			assertEquals(3, count(aConn.get().context(Contexts.ALL).iterator()));
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * A named graph is replaced, added to and dropped by the graph store protocol.
	 */
	@Test
	public void graphStoreNamedGraph() throws Exception {
		// A database of its own, so the graph changes leave httpq untouched.
		dbms.createMemory("httpgraph");
		String aGraph = "httpgraph?graph=" + enc("urn:t:g");
		// The first PUT creates the graph (201). The second PUT replaces its content with one
		// statement (200). The POST then adds one more, which gives the size of 2.
		assertEquals(201, call("PUT", aGraph, null, "text/turtle", DATA, "admin:admin").status);
		assertEquals(200, call("PUT", aGraph, null, "text/turtle", "<urn:t:a> <urn:t:p> <urn:t:b> .", "admin:admin").status);
		assertEquals(200, call("POST", aGraph, null, "text/turtle", "<urn:t:b> <urn:t:p> <urn:t:c> .", "admin:admin").status);
		assertEquals("2", get("httpgraph/size", null).text());
		// Dropping the only graph leaves the database empty, since nothing was written to the
		// default graph.
		assertEquals(200, call("DELETE", aGraph, null, null, null, "admin:admin").status);
		assertEquals("0", get("httpgraph/size", null).text());
	}

	@Test
	public void transactionsCommitAndRollBack() throws Exception {
		dbms.createMemory("httptx");

		// The body of begin is the transaction id. It is used both as a path segment for add,
		// remove and query, and after commit/ and rollback/.
		String aTx = call("POST", "httptx/transaction/begin", null, null, null, "admin:admin").text();
		assertEquals(200, call("POST", "httptx/" + aTx + "/add", null, "text/turtle", DATA, "admin:admin").status);
		assertEquals(200, call("POST", "httptx/" + aTx + "/remove", null, "text/turtle", "<urn:t:a> <urn:t:p> <urn:t:b> .", "admin:admin").status);
		// 3 statements added minus 1 removed leaves 2 once committed.
		assertEquals(200, call("POST", "httptx/transaction/commit/" + aTx, null, null, null, "admin:admin").status);
		assertEquals("2", get("httptx/size", null).text());

		aTx = call("POST", "httptx/transaction/begin", null, null, null, "admin:admin").text();
		assertEquals(200, call("POST", "httptx/" + aTx + "/add", null, "text/turtle", "<urn:t:x> <urn:t:p> <urn:t:y> .", "admin:admin").status);
		// the query of the transaction reads its add, a query outside it the committed data only
		String aAll = enc("select * where { ?s ?p ?o }");
		// 2 committed statements plus the 1 added inside the transaction gives 3.
		assertEquals(3, count(QueryResultIO.parse(new ByteArrayInputStream(get("httptx/" + aTx + "/query?query=" + aAll, "application/sparql-results+xml").body), TupleQueryResultFormat.SPARQL)));
		assertEquals(2, count(QueryResultIO.parse(new ByteArrayInputStream(get("httptx/query?query=" + aAll, "application/sparql-results+xml").body), TupleQueryResultFormat.SPARQL)));
		// After rollback the pending add is gone and the size stays 2.
		assertEquals(200, call("POST", "httptx/transaction/rollback/" + aTx, null, null, null, "admin:admin").status);
		assertEquals("2", get("httptx/size", null).text());
		// a transaction rolled back is over
		assertEquals(400, call("POST", "httptx/transaction/commit/" + aTx, null, null, null, "admin:admin").status);

		// The same rules checked through client transactions on a connection.
		Connection aConn = connect("httptx");
		try {
			aConn.begin();
			aConn.add().io().format(RDFFormat.NTRIPLES).stream(new ByteArrayInputStream("<urn:t:z> <urn:t:p> <urn:t:y> .\n".getBytes("UTF-8")));
			// The streamed add is discarded, so the size is still 2.
			aConn.rollback();
			assertEquals(2, aConn.size());

			aConn.begin();
			aConn.add().statement(new URIImpl("urn:t:z"), new URIImpl("urn:t:p"), new URIImpl("urn:t:y"));
			// the size in the transaction counts its own add, the size outside it does not
			assertEquals(3, aConn.size());
			assertEquals("2", get("httptx/size", null).text());
			// The committed data is b p c and c q "x", plus the pending z p y. Removing every
			// statement with subject b takes out b p c, which leaves 2 after commit.
			aConn.remove().statements(new URIImpl("urn:t:b"), null, null);
			aConn.commit();
			assertEquals(2, aConn.size());
			assertEquals(1, count(aConn.get().subject(new URIImpl("urn:t:z")).iterator()));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void databaseAdministration() throws Exception {
		// A disk database, so copy, optimize and the online and offline switches act on stored
		// data.
		dbms.disk("httpdisk").create(file(DATA, ".ttl"));
		assertTrue(dbms.list().contains("httpdisk"));
		assertTrue(get("admin/databases", "application/json").text().contains("httpdisk"));

		// Copy and optimize run here while the source is offline, and the source is brought back
		// online afterwards.
		dbms.offline("httpdisk");
		assertFalse(dbms.get("httpdisk", DatabaseOptions.ONLINE));
		dbms.copy("httpdisk", "httpcopy");
		dbms.optimize("httpdisk");
		dbms.online("httpdisk");
		assertTrue(dbms.get("httpdisk", DatabaseOptions.ONLINE));

		// a copy is made offline, where its options may be set
		assertFalse(dbms.get("httpcopy", DatabaseOptions.ONLINE));
		// The option is set while the copy is still offline and is read back once it is online.
		dbms.set("httpcopy", DatabaseOptions.CONSISTENCY_AUTOMATIC, true);
		dbms.online("httpcopy");
		assertTrue(dbms.get("httpcopy", DatabaseOptions.CONSISTENCY_AUTOMATIC));
		// The copy holds the three statements of its source.
		assertEquals("3", get("httpcopy/size", null).text());

		dbms.drop("httpcopy");
		assertFalse(dbms.list().contains("httpcopy"));
	}

	/**
	 * The server copies each uploaded file to a temporary file named after it: a name of fewer than three
	 * characters before its extension loads too.
	 */
	@Test
	public void createFromShortFileName() throws Exception {
		// A fresh directory keeps the exact name "a.ttl". A temp file would get extra characters
		// in its name.
		File aFile = new File(Files.createTempDirectory("http").toFile(), "a.ttl");
		assertTrue(file(DATA, ".ttl").renameTo(aFile));
		dbms.memory("httpshort").create(aFile);
		assertEquals("3", get("httpshort/size", null).text());
	}

	@Test
	public void usersRolesPermissionsPasswords() throws Exception {
		// A new user that is not a superuser, with a password set so that raw requests can
		// authenticate as "httpuser:secret".
		dbms.getUserManager().addUser("httpuser", false);
		dbms.getUserManager().changePassword("httpuser", "secret".toCharArray());
		assertTrue(dbms.getUserManager().getAllUsers().contains("httpuser"));
		assertTrue(dbms.getUserManager().isUserEnabled("httpuser"));
		assertFalse(dbms.getUserManager().isSuperUser("httpuser"));

		dbms.getRoleManager().addRole("httprole");
		assertTrue(dbms.getRoleManager().getAllRoles().contains("httprole"));
		dbms.getUserManager().setUserRoles("httpuser", Collections.singleton("httprole"));
		assertEquals(Collections.singletonList("httpuser"), dbms.getRoleManager().getUsersWithRole("httprole"));

		// the new user reads nothing until its role may
		assertEquals(403, call("GET", "httpq/size", null, null, null, "httpuser:secret").status);
		// Read permission on httpq goes to the role. The user only has it through that role, as
		// the effective permissions show.
		dbms.getPermissionManager().addRolePerm("httprole", ActionType.READ, ResourceType.DATABASE, "httpq");
		assertTrue(dbms.getPermissionManager().getRolePerms("httprole").toString().contains("httpq"));
		assertTrue(dbms.getPermissionManager().getEffectiveUserPerms("httpuser").toString().contains("httpq"));
		assertEquals("3", call("GET", "httpq/size", null, null, null, "httpuser:secret").text());

		// Revoking the role's permission returns the user to 403.
		dbms.getPermissionManager().deleteRolePerm("httprole", ActionType.READ, ResourceType.DATABASE, "httpq");
		assertEquals(403, call("GET", "httpq/size", null, null, null, "httpuser:secret").status);

		// Cleanup, so the user and role do not stay on the server for the other tests.
		dbms.getUserManager().setUserEnabled("httpuser", false);
		assertFalse(dbms.getUserManager().isUserEnabled("httpuser"));
		dbms.getRoleManager().deleteRole("httprole", true);
		dbms.getUserManager().deleteUser("httpuser");
		assertFalse(dbms.getUserManager().getAllUsers().contains("httpuser"));
	}

	@Test
	public void reasoningConsistency() throws Exception {
		// A connection with QL reasoning, so consistency and explanations go through the reasoner
		// over HTTP.
		Connection aConn = ConnectionConfiguration.to("httpq").url(url).credentials("admin", "admin").reasoning(ReasoningType.QL).connect();
		try {
			assertTrue(aConn.as(ReasoningConnection.class).isConsistent());
			// in a transaction; nothing makes :a a :b
			aConn.begin();
			// DATA has no type statements, so no explanation exists for a being a b.
			assertTrue(aConn.as(ReasoningConnection.class).explain(new StatementImpl(new URIImpl("urn:t:a"), RDF.TYPE, new URIImpl("urn:t:b"))).isEmpty());
			aConn.rollback();
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * A malformed file is refused with its parse error.
	 */
	@Test(timeout = 60000)
	public void malformedAdd() throws Exception {
		// The Turtle below has no object. The catch covers add and commit alike, so the error may
		// come from either. The timeout makes a hang fail instead of blocking.
		Connection aConn = connect("httpq");
		try {
			aConn.begin();
			aConn.add().io().format(RDFFormat.TURTLE).stream(new ByteArrayInputStream("<urn:t:a> <urn:t:p> .".getBytes("UTF-8")));
			aConn.commit();
			fail("a malformed file");
		}
		catch (StardogException e) {
			// The parser's own message is passed back to the client inside the exception.
			assertTrue(e.getMessage(), e.getMessage().contains("Object for statement missing"));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void integrityConstraints() throws Exception {
		String aPrefixes = "@prefix : <urn:t:> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . ";
		// the domain of q is a class nothing is typed with: :c breaks it
		Constraint aDomain = ConstraintFactory.constraint(OpenRdfIO.readGraph(new StringReader(aPrefixes + ":q rdfs:domain :Thing ."), RDFFormat.TURTLE));

		// The ICV view of an HTTP connection. Constraints added to httpq are cleared again before
		// the test ends.
		ICVConnection aConn = connect("httpq").as(ICVConnection.class);
		try {
			aConn.addConstraint(aDomain);
			assertEquals(Collections.singleton(aDomain), aConn.getConstraints());
			// :c has a q value but no type :Thing, so the domain constraint fails.
			assertFalse(aConn.isValid(aDomain));
			aConn.clearConstraints();
			assertTrue(aConn.getConstraints().isEmpty());
			// nothing violated: an empty answer
			assertFalse(aConn.getViolationBindings().hasNext());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * An empty answer gives its pooled HTTP connection back: more checks than the pool holds.
	 */
	@Test(timeout = 60000)
	public void checksPastThePoolSize() throws Exception {
		ICVConnection aConn = connect("httpq").as(ICVConnection.class);
		try {
			// Runs HTTP_MAX_CONNECTIONS + 1 checks, with i going from 0 to the maximum inclusive:
			// a pool of 3 gives 4 checks. If empty answers kept their connection, the last check
			// would wait for one and the timeout would fail the test.
			for (int i = 0; i <= StardogConfiguration.get().HTTP_MAX_CONNECTIONS; i++) {
				assertFalse(aConn.getViolationBindings().hasNext());
			}
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void errorAnswers() throws Exception {
		// An unknown database answers 404 to raw HTTP, and the client reports it as a
		// StardogException.
		assertEquals(404, get("httpnone/size", null).status);
		try {
			connect("httpnone");
			fail("a connection to an unknown database");
		}
		catch (StardogException e) {
			// expected
		}

		// A wrong password answers 401, and the client raises the authentication subtype.
		assertEquals(401, call("GET", "httpq/size", null, null, null, "admin:wrong").status);
		try {
			ConnectionConfiguration.to("httpq").url(url).credentials("admin", "wrong").connect();
			fail("a connection with bad credentials");
		}
		catch (StardogAuthenticationException e) {
			// expected
		}

		// A query that does not parse answers 400.
		assertEquals(400, get("httpq/query?query=" + enc("select where {"), "application/sparql-results+xml").status);

		// A random UUID that no begin returned. Both commit and a query under it answer 400.
		String aUnknown = java.util.UUID.randomUUID().toString();
		assertEquals(400, call("POST", "httpq/transaction/commit/" + aUnknown, null, null, null, "admin:admin").status);
		assertEquals(400, get("httpq/" + aUnknown + "/query?query=" + enc(SELECT), "application/sparql-results+xml").status);
	}
}
