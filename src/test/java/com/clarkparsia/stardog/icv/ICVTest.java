/*
 * Checks integrity constraints through the ICV view of connections, on small databases of
 * employees, through three routes. The first is the embedded server started once in start. The
 * second is a SNARL server on a free port. The third is the icv commands of the two command lines,
 * run with their output captured. Constraints are built from Turtle text by ConstraintFactory, and
 * a test builds the same constraint again to compare it by equality. The shared database "icvapi"
 * holds DATA, and tests that add constraints to it clear them before they end. The other tests
 * create databases of their own.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.cli.CLIBase;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.snarl.server.SNARLServerFactory;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;

import static com.clarkparsia.stardog.KernelTest.injected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Integrity constraints on small databases with a class (:Employee), a property (:worksFor) and the constraints written
 * here: through the ICV view of a connection to the embedded server, over SNARL on a port, and through the icv
 * commands of the command lines.
 */
public class ICVTest {
	/**
	 * The prefixes that every Turtle string in the tests starts with.
	 */
	static final String PREFIXES = "@prefix : <urn:icv:> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . @prefix owl: <http://www.w3.org/2002/07/owl#> . ";

	/** alice is an employee of acme, bob works for acme but is not said to be an employee */
	static final String DATA = PREFIXES + ":alice a :Employee, :Person ; :worksFor :acme . :bob :worksFor :acme .";

	/** the domain of worksFor is Employee: bob breaks it */
	static final String DOMAIN = PREFIXES + ":worksFor rdfs:domain :Employee .";

	/** every employee is a person: met */
	static final String SUBCLASS = PREFIXES + ":Employee rdfs:subClassOf :Person .";

	/** no constraint can be made of it */
	static final String ASYMMETRIC = PREFIXES + ":worksFor a owl:AsymmetricProperty .";

	/**
	 * A named graph used to show that the guard covers only the default graph.
	 */
	static final URI G = new URIImpl("urn:icv:g");

	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		// The embedded server must be running before login and before any connection without a
		// URL.
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.login("admin", "admin".toCharArray());
		// Alice is typed and bob is not, so DOMAIN is broken only by bob and SUBCLASS holds.
		dbms.memory("icvapi").create(file(DATA));
	}

	@AfterClass
	public static void stop() throws Exception {
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	static ByteArrayInputStream stream(String theData) throws Exception {
		return new ByteArrayInputStream(theData.getBytes("UTF-8"));
	}

	/**
	 * Builds one constraint from Turtle. unsupportedAxiom shows that Turtle giving no constraint
	 * throws IllegalArgumentException.
	 */
	static Constraint constraint(String theTurtle) throws Exception {
		return ConstraintFactory.constraint(OpenRdfIO.readGraph(new StringReader(theTurtle), RDFFormat.TURTLE));
	}

	/**
	 * No URL is set, unlike the SNARL and HTTP connections.
	 */
	static ICVConnection connect(String theDb) throws StardogException {
		return ConnectionConfiguration.to(theDb).credentials("admin", "admin").connect().as(ICVConnection.class);
	}

	/**
	 * A fresh connection, closed in finally even when the read throws.
	 */
	static Set<Constraint> constraints(String theDb) throws Exception {
		ICVConnection aConn = connect(theDb);
		try {
			return aConn.getConstraints();
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Writes the text to a temp .ttl file, for database creation and for command-line file
	 * arguments.
	 */
	static File file(String theData) throws Exception {
		File aFile = File.createTempFile("constraints", ".ttl");
		Files.write(theData, aFile, Charsets.UTF_8);
		return aFile;
	}

	/**
	 * Run a command line as the program's main does, and return what it prints.
	 */
	static String run(CLIBase theCLI, int theExit, String... theArgs) throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a wrong exit code does
		// not leave later output captured.
		PrintStream aOut = System.out;
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true, "UTF-8"));
		try {
			assertEquals(theExit, theCLI.execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return aBytes.toString("UTF-8");
	}

	@Test
	public void addListRemoveDropConstraints() throws Exception {
		ICVConnection aConn = connect("icvapi");
		try {
			Constraint aDomain = constraint(DOMAIN);
			Constraint aSubClass = constraint(SUBCLASS);

			// One constraint is added as an object and one as parsed Turtle. Both compare equal to
			// constraints built locally from the same text.
			aConn.addConstraint(aDomain);
			aConn.addConstraints().format(RDFFormat.TURTLE).stream(stream(SUBCLASS));
			assertEquals(Sets.newHashSet(aDomain, aSubClass), aConn.getConstraints());

			aConn.removeConstraint(aDomain);
			assertEquals(Collections.singleton(aSubClass), aConn.getConstraints());

			// Re-adding DOMAIN before clearing shows that clear removes every constraint, not only
			// the last one.
			aConn.addConstraint(aDomain);
			aConn.clearConstraints();
			assertTrue(aConn.getConstraints().isEmpty());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void validateReportsEachViolationWithItsConstraint() throws Exception {
		ICVConnection aConn = connect("icvapi");
		try {
			Constraint aDomain = constraint(DOMAIN);
			Constraint aSubClass = constraint(SUBCLASS);

			assertTrue(aConn.isValid(aSubClass));
			assertFalse(aConn.isValid(aDomain));

			// SUBCLASS is passed first but holds, so the only violation reported belongs to
			// DOMAIN.
			Iteration<ConstraintViolation<BindingSet>, StardogException> aViolations = aConn.getViolationBindings(aSubClass, aDomain);
			assertTrue(aViolations.hasNext());
			ConstraintViolation<BindingSet> aViolation = aViolations.next();
			assertEquals(aDomain, aViolation.getConstraint());
			Iteration<BindingSet, StardogException> aBindings = aViolation.getViolations();
			// x0 holds the subject that breaks the constraint.
			assertEquals("urn:icv:bob", aBindings.next().getValue("x0").stringValue());
			assertFalse(aBindings.hasNext());
			assertFalse(aViolations.hasNext());
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void convertToSparql() throws Exception {
		ICVConnection aConn = connect("icvapi");
		try {
			// The SPARQL form of a constraint selects its violators, so running it finds bob
			// alone.
			String aQuery = aConn.convertConstraint(constraint(DOMAIN));
			TupleQueryResult aResult = aConn.query(aQuery).executeSelect();
			assertEquals("urn:icv:bob", aResult.next().getValue("x0").stringValue());
			assertFalse(aResult.hasNext());
			aResult.close();
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void guardedCommitRefused() throws Exception {
		// ICV_ENABLED is set at creation, so each commit to this database is checked against its
		// constraints.
		dbms.memory("icvguard").set(DatabaseOptions.ICV_ENABLED, true).create();
		ICVConnection aConn = connect("icvguard");
		try {
			aConn.addConstraint(constraint(DOMAIN));

			aConn.begin();
			// Typed alice meets the domain, and her two statements commit.
			aConn.add().io().format(RDFFormat.TURTLE).stream(stream(PREFIXES + ":alice a :Employee ; :worksFor :acme ."));
			aConn.commit();
			assertEquals(2, aConn.size());

			aConn.begin();
			// Untyped bob breaks the domain. The refused commit adds nothing, and the size stays
			// 2.
			aConn.add().io().format(RDFFormat.TURTLE).stream(stream(PREFIXES + ":bob :worksFor :acme ."));
			try {
				aConn.commit();
				fail("a commit that breaks a constraint of a guarded database must be refused");
			}
			catch (StardogException e) {
				// refused
			}
			assertEquals(2, aConn.size());

			aConn.begin();
			// Bob with his type commits, giving 4 statements.
			aConn.add().io().format(RDFFormat.TURTLE).stream(stream(PREFIXES + ":bob a :Employee ; :worksFor :acme ."));
			aConn.commit();
			assertEquals(4, aConn.size());

			// only the active graphs (the default one) are guarded
			aConn.begin();
			// Carol breaks the domain, but only in G, so the commit is accepted. The checks that
			// follow show the default graph valid and G not.
			aConn.add().io().format(RDFFormat.TURTLE).context(G).stream(stream(PREFIXES + ":carol :worksFor :acme ."));
			aConn.commit();
			assertEquals(5, aConn.size());
			assertTrue(aConn.isValid(ContextSets.DEFAULT_ONLY, constraint(DOMAIN)));
			assertFalse(aConn.isValid(Collections.<URI>singleton(G), constraint(DOMAIN)));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void overSnarl() throws Exception {
		// A free port found by binding port 0 and closing the socket before the server binds it.
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		Server aServer = injected(SNARLServerFactory.class).createServer(aPort, false);
		aServer.start();
		dbms.createMemory("icvsnarl");
		ICVConnection aConn = ConnectionConfiguration.to("icvsnarl").url("snarl://127.0.0.1:" + aPort + "/").credentials("admin", "admin").connect().as(ICVConnection.class);
		try {
			aConn.begin();
			aConn.add().io().format(RDFFormat.TURTLE).stream(stream(DATA));
			aConn.commit();

			Constraint aDomain = constraint(DOMAIN);
			// One stream holding two axioms yields both constraints.
			aConn.addConstraints().format(RDFFormat.TURTLE).stream(stream(DOMAIN + SUBCLASS));
			assertEquals(Sets.newHashSet(aDomain, constraint(SUBCLASS)), aConn.getConstraints());

			// With no constraints given, the check uses the stored ones, and DOMAIN fails on bob.
			assertFalse(aConn.isValid());
			Iteration<ConstraintViolation<BindingSet>, StardogException> aViolations = aConn.getViolationBindings();
			ConstraintViolation<BindingSet> aViolation = aViolations.next();
			assertEquals(aDomain, aViolation.getConstraint());
			assertEquals("urn:icv:bob", aViolation.getViolations().next().getValue("x0").stringValue());
			assertFalse(aViolations.hasNext());
			assertTrue(aConn.convertConstraint(aDomain).contains("<urn:icv:worksFor>"));

			// Only SUBCLASS is left, and it holds, so the database is valid. The command line
			// reports the same through the server's URL.
			aConn.removeConstraint(aDomain);
			assertTrue(aConn.isValid());
			String aOut = run(injected(com.clarkparsia.stardog.cli.CLI.class), 0, "icv", "validate", "-c", "snarl://127.0.0.1:" + aPort + "/icvsnarl", "-u", "admin", "-p", "admin");
			assertTrue(aOut, aOut.contains("Data is valid."));
			aConn.clearConstraints();
			assertTrue(aConn.getConstraints().isEmpty());
		}
		finally {
			aConn.close();
			aServer.stop();
		}
	}

	@Test
	public void commandLines() throws Exception {
		dbms.memory("icvcli").create(file(DATA));
		// The first command line runs validate and convert. The second one, the admin command
		// line, adds, removes and drops constraints.
		CLIBase aStardog = injected(com.clarkparsia.stardog.cli.CLI.class);
		CLIBase aAdmin = injected(com.clarkparsia.stardog.cli.admin.CLI.class);
		String aDb = "snarl://local/icvcli";
		File aDomain = file(DOMAIN);

		assertTrue(run(aAdmin, 0, "icv", "add", "-c", aDb, "-u", "admin", "-p", "admin", aDomain.getPath()).contains("Constraints added"));
		String aOut = run(aStardog, 0, "icv", "validate", "-c", aDb, "-u", "admin", "-p", "admin");
		assertTrue(aOut, aOut.contains("Data is NOT valid.") && aOut.contains("urn:icv:worksFor"));
		// With -C the constraints come from the file. The database counts as valid although its
		// stored DOMAIN is broken, so -C is used in their place.
		aOut = run(aStardog, 0, "icv", "validate", "-c", aDb, "-u", "admin", "-p", "admin", "-C", file(SUBCLASS).getPath());
		assertTrue(aOut, aOut.contains("Data is valid."));
		aOut = run(aStardog, 0, "icv", "convert", "-c", aDb, "-u", "admin", "-p", "admin");
		// Convert prints the number of stored constraints and each one's query, where x0 is the
		// subject of worksFor.
		assertTrue(aOut, aOut.contains("Constraints: 1") && aOut.contains("?x0 <urn:icv:worksFor>"));

		// Removing uses the same file as adding, and afterwards no stored constraint remains.
		assertTrue(run(aAdmin, 0, "icv", "remove", "-c", aDb, "-u", "admin", "-p", "admin", aDomain.getPath()).contains("Constraints removed"));
		assertTrue(constraints("icvcli").isEmpty());
		run(aAdmin, 0, "icv", "add", "-c", aDb, "-u", "admin", "-p", "admin", file(DOMAIN + SUBCLASS).getPath());
		// Drop removes both constraints added from the combined file.
		assertTrue(run(aAdmin, 0, "icv", "drop", "-c", aDb, "-u", "admin", "-p", "admin").contains("All constraints were dropped."));
		assertTrue(constraints("icvcli").isEmpty());

		// A file that yields no constraint makes validate exit with -1.
		aOut = run(aStardog, -1, "icv", "validate", "-c", aDb, "-u", "admin", "-p", "admin", "-C", file(ASYMMETRIC).getPath());
		assertTrue(aOut, aOut.contains("holds no constraints"));
	}

	/**
	 * The individuals that break the constraint
	 */
	static Set<String> violators(ICVConnection theConn, String theConstraint) throws Exception {
		// Gathers the x0 value of every violation of every violated constraint. A set merges
		// repeats, so each violator is counted once.
		Set<String> aResult = Sets.newHashSet();
		Iteration<ConstraintViolation<BindingSet>, StardogException> aViolations = theConn.getViolationBindings(constraint(theConstraint));
		while (aViolations.hasNext()) {
			Iteration<BindingSet, StardogException> aBindings = aViolations.next().getViolations();
			while (aBindings.hasNext()) {
				aResult.add(aBindings.next().getValue("x0").stringValue());
			}
		}
		return aResult;
	}

	@Test
	public void compiledRules() throws Exception {
		// Acme is a Company. Alice is an Employee with employers acme and globex and age 30. Bob
		// works for acme and has no type. Carol is an Employee with no employer and age "thirty".
		// Dave is only owl:Thing.
		dbms.createMemory("icvrules");
		ICVConnection aConn = connect("icvrules");
		try {
			aConn.begin();
			aConn.add().io().format(RDFFormat.TURTLE).stream(stream(PREFIXES + ":acme a :Company . :alice a :Employee ; :worksFor :acme, :globex ; :age 30 . "
			                                                        + ":bob :worksFor :acme . :carol a :Employee ; :age \"thirty\" . :dave a owl:Thing ."));
			aConn.commit();

			// Alice is the only one with two worksFor values.
			assertEquals(Sets.newHashSet("urn:icv:alice"), violators(aConn, PREFIXES + ":worksFor a owl:FunctionalProperty ."));
			assertEquals(Sets.newHashSet("urn:icv:alice"), violators(aConn, PREFIXES + ":Employee rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :worksFor ; owl:maxCardinality 1 ] ."));
			// Carol is an employee with no employer. Bob is not said to be an employee, so the
			// rule does not cover him.
			assertEquals(Sets.newHashSet("urn:icv:carol"), violators(aConn, PREFIXES + ":Employee rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :worksFor ; owl:someValuesFrom :Company ] ."));
			// Globex is not typed Company, which breaks the rule for alice.
			assertEquals(Sets.newHashSet("urn:icv:alice"), violators(aConn, PREFIXES + ":Employee rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :worksFor ; owl:allValuesFrom :Company ] ."));
			// Carol's age is a plain string, not an integer.
			assertEquals(Sets.newHashSet("urn:icv:carol"), violators(aConn, PREFIXES + ":age a owl:DatatypeProperty ; rdfs:range <http://www.w3.org/2001/XMLSchema#integer> ."));
			// a union with a branch of negations only: dave, not an employee, is in it; carol has at most one employer
			assertEquals(Sets.newHashSet("urn:icv:acme", "urn:icv:dave"), violators(aConn, PREFIXES + "[ owl:unionOf ( :Company [ owl:complementOf :Employee ] ) ] rdfs:subClassOf :Person ."));
			// Alice is neither a Company nor has she at most one employer. Carol has none, so she
			// meets the maximum.
			assertEquals(Sets.newHashSet("urn:icv:alice"), violators(aConn, PREFIXES + ":Employee rdfs:subClassOf [ owl:unionOf ( :Company [ a owl:Restriction ; owl:onProperty :worksFor ; owl:maxCardinality 1 ] ) ] ."));
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void unsupportedAxiom() throws Exception {
		// A graph with an unsupported and a supported axiom. The plural factory skips the
		// unsupported one, while the single form on that axiom alone throws.
		Graph aGraph = OpenRdfIO.readGraph(new StringReader(ASYMMETRIC + ":worksFor rdfs:domain :Employee ."), RDFFormat.TURTLE);
		assertEquals(Collections.singleton(constraint(DOMAIN)), ConstraintFactory.constraints(aGraph));
		try {
			constraint(ASYMMETRIC);
			fail("an unsupported axiom is no constraint");
		}
		catch (IllegalArgumentException e) {
			// expected
		}
	}
}
