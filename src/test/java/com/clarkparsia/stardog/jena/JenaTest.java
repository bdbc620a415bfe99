/*
 * Tests the Jena binding against five in-memory databases created once on the embedded server, one
 * per test, so tests share no data. Models and datasets come from SDJenaFactory over a new client
 * connection, and writes are bracketed by begin and commit on a model. In the dataset test,
 * changes made through the dataset graph are bracketed by the default model's transaction and then
 * seen through the named model. Each test closes its model or dataset in finally.
 */
package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Jena binding: models, datasets, SPARQL through the Stardog query engine and the model assembler over the
 * embedded server.
 */
public class JenaTest {
	/**
	 * A, B, C and the properties P, Q are the fixed terms from which addData and the tests build
	 * every triple.
	 */
	private static final Resource A = ResourceFactory.createResource("urn:j:a");

	private static final Resource B = ResourceFactory.createResource("urn:j:b");

	private static final Resource C = ResourceFactory.createResource("urn:j:c");

	private static final Property P = ResourceFactory.createProperty("urn:j:p");

	private static final Property Q = ResourceFactory.createProperty("urn:j:q");

	/**
	 * Logged in once in start, used to create the five databases and logged out in stop.
	 */
	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.toEmbeddedServer().credentials("admin", "admin".toCharArray()).login();
		// Created before any test runs, so each test starts on an empty database; sizes such as 3
		// after addData rely on that.
		dbms.memory("jenamodel").create();
		dbms.memory("jenabulk").create();
		dbms.memory("jenaquery").create();
		dbms.memory("jenads").create();
		dbms.memory("jenaasm").create();
	}

	@AfterClass
	public static void stop() throws Exception {
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	private static Connection connect(String theDb) throws Exception {
		return ConnectionConfiguration.to(theDb).credentials("admin", "admin").connect();
	}

	/**
	 * Counts by draining the iterator and then closes it; an empty iterator gives 0.
	 */
	private static long count(StmtIterator theIt) {
		long aCount = 0;
		while (theIt.hasNext()) {
			theIt.next();
			aCount++;
		}
		theIt.close();
		return aCount;
	}

	/**
	 * a p b . b p c . c q "x" . in a transaction of the model
	 */
	private static void addData(Model theModel) {
		// All three statements commit in one transaction, so the model's size is 3 right after.
		theModel.begin();
		theModel.add(A, P, B);
		theModel.add(B, P, C);
		theModel.add(C, Q, "x");
		theModel.commit();
	}

	@Test
	public void modelAddFindDeleteAndRollback() throws Exception {
		Model aModel = SDJenaFactory.createModel(connect("jenamodel"));
		try {
			addData(aModel);
			assertEquals(3, aModel.size());
			assertTrue(aModel.contains(A, P, B));
			// The Resource cast picks the overload that takes a node object, which a bare null
			// would leave ambiguous; a p b and b p c both match, giving 2.
			assertEquals(2, count(aModel.listStatements(null, P, (Resource) null)));
			// The String cast picks the overload with a string object; c q "x" is the only match.
			assertEquals("x", aModel.listStatements(C, Q, (String) null).next().getString());

			aModel.begin();
			aModel.remove(A, P, B);
			aModel.commit();
			assertFalse(aModel.contains(A, P, B));
			// Left are b p c and c q "x".
			assertEquals(2, aModel.size());

			// a rolled-back transaction leaves nothing
			aModel.begin();
			aModel.add(A, Q, C);
			aModel.abort();
			assertFalse(aModel.contains(A, Q, C));
			assertEquals(2, aModel.size());

			// and a plain add after it is written again
			aModel.add(A, Q, C);
			assertTrue(aModel.contains(A, Q, C));
		}
		finally {
			aModel.close();
		}
	}

	@Test
	public void bulkUpdates() throws Exception {
		Model aModel = SDJenaFactory.createModel(connect("jenabulk"));
		try {
			// Changes made through the graph's bulk handler land in the model's current
			// transaction.
			BulkUpdateHandler aBulk = aModel.getGraph().getBulkUpdateHandler();
			Triple aAPB = Triple.create(A.asNode(), P.asNode(), B.asNode());
			Triple aBPC = Triple.create(B.asNode(), P.asNode(), C.asNode());
			Triple aAQC = Triple.create(A.asNode(), Q.asNode(), C.asNode());

			aModel.begin();
			aBulk.add(ImmutableList.of(aAPB, aBPC, aAQC));
			aModel.commit();
			assertEquals(3, aModel.size());

			aModel.begin();
			aBulk.delete(new Triple[] { aBPC });
			aModel.commit();
			assertEquals(2, aModel.size());

			// a wildcard remove: everything about A
			aModel.begin();
			// Node.ANY predicate and null object match anything; after b p c was deleted both
			// remaining triples, a p b and a q c, have subject A, so the size falls to 0.
			aBulk.remove(A.asNode(), Node.ANY, null);
			aModel.commit();
			assertEquals(0, aModel.size());

			// removeAll of a named graph's model empties that graph alone
			Model aNamed = SDJenaFactory.createDataset(connect("jenabulk")).getNamedModel("urn:j:g");
			aModel.begin();
			aModel.add(A, P, B);
			aModel.commit();
			aNamed.begin();
			aNamed.add(B, P, C);
			aNamed.commit();
			assertTrue(aNamed.contains(B, P, C));
			aNamed.begin();
			aNamed.getGraph().getBulkUpdateHandler().removeAll();
			aNamed.commit();
			assertFalse(aNamed.contains(B, P, C));
			// The default graph's a p b survives the named graph's removeAll.
			assertTrue(aModel.contains(A, P, B));
		}
		finally {
			aModel.close();
		}
	}

	@Test
	public void sparqlWithBindings() throws Exception {
		Model aModel = SDJenaFactory.createModel(connect("jenaquery"));
		try {
			aModel.begin();
			aModel.add(C, P, A);
			aModel.add(A, P, B);
			aModel.commit();

			QuerySolutionMap aBinding = new QuerySolutionMap();
			// Binding ?x to C before execution restricts the pattern to C's statements: from c p a
			// and a p b only y = A remains.
			aBinding.add("x", C);
			QueryExecution aExec = QueryExecutionFactory.create("select ?y where { ?x <urn:j:p> ?y }", aModel, aBinding);
			ResultSet aRes = aExec.execSelect();
			assertEquals(A, aRes.next().getResource("y"));
			assertFalse(aRes.hasNext());
			aExec.close();

			assertTrue(QueryExecutionFactory.create("ask { <urn:j:c> <urn:j:p> <urn:j:a> }", aModel).execAsk());
			assertFalse(QueryExecutionFactory.create("ask { <urn:j:a> <urn:j:p> <urn:j:c> }", aModel).execAsk());

			// The first pattern gives ?y = A; the second then needs ?x p A, giving ?x = C, so the
			// only constructed triple is A r C.
			Model aConstructed = QueryExecutionFactory.create("construct { ?y <urn:j:r> ?x } where { <urn:j:c> <urn:j:p> ?y . ?x <urn:j:p> ?y }", aModel).execConstruct();
			assertTrue(aConstructed.contains(A, ResourceFactory.createProperty("urn:j:r"), C));
		}
		finally {
			aModel.close();
		}
	}

	@Test
	public void datasetNamedGraph() throws Exception {
		Dataset aDataset = SDJenaFactory.createDataset(connect("jenads"));
		try {
			Model aDefault = aDataset.getDefaultModel();
			Model aNamed = aDataset.getNamedModel("urn:j:g");
			aNamed.begin();
			aNamed.add(A, P, B);
			// The default-graph add falls inside the named model's transaction; both models come
			// from one dataset over one connection.
			aDefault.add(B, P, C);
			aNamed.commit();

			// the statement of the named graph is in that graph only
			Statement aStmt = aNamed.listStatements().next();
			assertEquals(A, aStmt.getSubject());
			assertEquals(1, count(aNamed.listStatements()));
			assertFalse(aDefault.contains(A, P, B));
			assertTrue(aDefault.contains(B, P, C));

			// the size of a model is that of its own graph
			assertEquals(1, aNamed.size());
			assertEquals(1, aDefault.size());
			// A named model for a graph with no statements is empty rather than an error.
			assertTrue(aDataset.getNamedModel("urn:j:none").isEmpty());

			// The graph clause restricts the match to urn:j:g, so only A p B answers.
			ResultSet aRes = QueryExecutionFactory.create("select ?s where { graph <urn:j:g> { ?s ?p ?o } }", aDataset).execSelect();
			assertEquals(A, aRes.next().getResource("s"));
			assertFalse(aRes.hasNext());

			// the dataset graph: its named graphs, quads and their changes through the connection
			DatasetGraph aGraphs = aDataset.asDatasetGraph();
			Node aG = Node.createURI("urn:j:g");
			assertTrue(aDataset.containsNamedModel("urn:j:g"));
			assertFalse(aDataset.containsNamedModel("urn:j:none"));
			// Only urn:j:g is listed; the default graph has no name.
			assertEquals(ImmutableList.of("urn:j:g"), ImmutableList.copyOf(aDataset.listNames()));
			// A dataset graph's size counts named graphs, here 1, while find() with no arguments
			// walks every quad: A p B in urn:j:g and B p C in the default graph, 2 in all.
			assertEquals(1, aGraphs.size());
			assertEquals(2, Iterators.size(aGraphs.find()));
			assertTrue(aGraphs.contains(aG, A.asNode(), P.asNode(), B.asNode()));
			aDefault.begin();
			// The add and delete commit with the default model's transaction, and the named model
			// sees both changes.
			aGraphs.add(aG, C.asNode(), P.asNode(), A.asNode());
			aGraphs.delete(aG, A.asNode(), P.asNode(), B.asNode());
			aDefault.commit();
			assertTrue(aNamed.contains(C, P, A));
			assertFalse(aNamed.contains(A, P, B));
			aDefault.begin();
			// With the graph fixed and every other slot ANY, only urn:j:g is cleared; the default
			// graph keeps B p C.
			aGraphs.deleteAny(aG, Node.ANY, Node.ANY, Node.ANY);
			aDefault.commit();
			assertTrue(aNamed.isEmpty());
			assertTrue(aDefault.contains(B, P, C));
		}
		finally {
			aDataset.close();
		}
	}

	@Test
	public void assembler() throws Exception {
		// sd:Database is declared a subclass of ja:Model with its assembler class, so
		// Assembler.general can build it; the store resource carries the database name, the local
		// server URL and the credentials.
		String aDescription = "@prefix ja: <http://jena.hpl.hp.com/2005/11/Assembler#> .\n"
		                      + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
		                      + "@prefix sd: <http://stardog.com/#> .\n"
		                      + "sd:Database ja:assembler \"com.clarkparsia.stardog.jena.StardogModelAssembler\" ; rdfs:subClassOf ja:Model .\n"
		                      + "<urn:j:store> a sd:Database ; sd:name \"jenaasm\" ; sd:url \"snarl://local/\" ;\n"
		                      + "  sd:username \"admin\" ; sd:password \"admin\" .\n";
		Model aSpec = ModelFactory.createDefaultModel().read(new StringReader(aDescription), null, "TURTLE");

		// Builds the model from the description, connected to the database jenaasm.
		Model aModel = Assembler.general.openModel(aSpec.getResource("urn:j:store"));
		try {
			addData(aModel);
			// The three statements of addData.
			assertEquals(3, aModel.size());
			assertTrue(aModel.contains(B, P, C));
		}
		finally {
			aModel.close();
		}
	}
}
