/*
 * Starts the embedded server once and keeps one admin login for creating databases. Each test
 * builds its own in-memory database from a small Turtle text, then opens connections at two
 * reasoning levels. It compares the set of ?x answers: the lower level, or NONE, misses what the
 * higher level entails. The levels are checked in pairs: NONE and RDFS, RDFS and QL, QL and RL, RL
 * and EL, EL and DL. Other tests cover explanations, consistency checks, named graphs, direct and
 * strict hierarchy predicates, and transitive closure.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

import java.io.File;
import java.io.FileWriter;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Queries on connections opened with a reasoning level, through the client API on the embedded server:
 * each level answers with what its schema axioms entail, and a lower level, or none, does not.
 */
public class ReasoningTest {
	/**
	 * Each data text is prefixed with these, so :rex in a test's data is the IRI urn:r:rex that
	 * the answers contain.
	 */
	private static final String PREFIXES = "@prefix : <urn:r:> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . "
	                                       + "@prefix owl: <http://www.w3.org/2002/07/owl#> . ";

	/**
	 * The shared admin login that create uses; it is set in start and logged out in stop.
	 */
	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		// The server must be running before login; this login takes no URL and goes to the
		// embedded server.
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.login("admin", "admin".toCharArray());
	}

	@AfterClass
	public static void stop() throws Exception {
		// Logging out comes before the server stops, while the server can still answer.
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	/**
	 * Each test passes a database name of its own, so the databases of different tests stay apart.
	 */
	private static void create(String theDb, String theData) throws Exception {
		File aFile = File.createTempFile("rsn", ".ttl");
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(PREFIXES + theData);
		// The writer is closed before create, so the whole text is flushed to the file the
		// database is loaded from.
		aWriter.close();
		dbms.memory(theDb).create(aFile);
	}

	private static Connection connect(String theDb, ReasoningType theType) throws Exception {
		// Each call opens a new admin connection at the given level; the callers close it.
		return ConnectionConfiguration.to(theDb).credentials("admin", "admin").reasoning(theType).connect();
	}

	/**
	 * The values of ?x in the answers of the query at the level.
	 */
	private static Set<String> answers(String theDb, ReasoningType theType, String theQuery) throws Exception {
		Connection aConn = connect(theDb, theType);
		try {
			Set<String> aAnswers = Sets.newHashSet();
			// The ":" prefix is prepended here, so test queries can write :Animal without
			// declaring it.
			TupleQueryResult aResult = aConn.query("prefix : <urn:r:> " + theQuery).executeSelect();
			while (aResult.hasNext()) {
				// stringValue gives the bare IRI, as in urn:r:rex; a set makes the check ignore
				// answer order and duplicates.
				aAnswers.add(aResult.next().getValue("x").stringValue());
			}
			// The result is closed before the finally block closes its connection.
			aResult.close();
			return aAnswers;
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * ImmutableSet compares equal to the HashSet from answers by the Set equality contract, so the
	 * assertions compare members only.
	 */
	private static Set<String> set(String... theValues) {
		return ImmutableSet.copyOf(theValues);
	}

	@Test(timeout = 60000)
	public void rdfs() throws Exception {
		// Nothing is stored with type :Animal: rex gets it through the subclass axiom and tom
		// through the range of hasPet.
		create("rsnrdfs", ":Dog rdfs:subClassOf :Animal . :hasPet rdfs:range :Animal . :rex a :Dog . :ann :hasPet :tom .");
		String aQuery = "select ?x where { ?x a :Animal }";
		assertEquals(set(), answers("rsnrdfs", ReasoningType.NONE, aQuery));
		assertEquals(set("urn:r:rex", "urn:r:tom"), answers("rsnrdfs", ReasoningType.RDFS, aQuery));
	}

	@Test(timeout = 60000)
	public void ql() throws Exception {
		// Only ann hasPet rex is stored; owl:inverseOf is beyond RDFS, and QL turns it into rex
		// hasOwner ann.
		create("rsnql", ":hasOwner owl:inverseOf :hasPet . :ann :hasPet :rex .");
		String aQuery = "select ?x where { ?x :hasOwner :ann }";
		assertEquals(set(), answers("rsnql", ReasoningType.RDFS, aQuery));
		assertEquals(set("urn:r:rex"), answers("rsnql", ReasoningType.QL, aQuery));
	}

	@Test(timeout = 60000)
	public void rl() throws Exception {
		// The someValuesFrom restriction sits on the subclass side: ann has a pet that is a Dog,
		// so RL makes ann a DogOwner, while QL does not.
		create("rsnrl", "[ owl:onProperty :hasPet ; owl:someValuesFrom :Dog ] rdfs:subClassOf :DogOwner . :ann :hasPet :rex . :rex a :Dog .");
		String aQuery = "select ?x where { ?x a :DogOwner }";
		assertEquals(set(), answers("rsnrl", ReasoningType.QL, aQuery));
		assertEquals(set("urn:r:ann"), answers("rsnrl", ReasoningType.RL, aQuery));
	}

	@Test(timeout = 60000)
	public void el() throws Exception {
		// Dog ⊑ ∃hasParent.Animal and ∃hasParent.Animal ⊑ Child make rex a Child through a parent
		// no triple names; EL derives this and RL does not.
		create("rsnel", ":Dog rdfs:subClassOf [ owl:onProperty :hasParent ; owl:someValuesFrom :Animal ] . "
		                + "[ owl:onProperty :hasParent ; owl:someValuesFrom :Animal ] rdfs:subClassOf :Child . :rex a :Dog .");
		String aQuery = "select ?x where { ?x a :Child }";
		assertEquals(set(), answers("rsnel", ReasoningType.RL, aQuery));
		assertEquals(set("urn:r:rex"), answers("rsnel", ReasoningType.EL, aQuery));
	}

	@Test(timeout = 60000)
	public void dl() throws Exception {
		// The union in the class definition makes every Dog a Pet; this is answered at DL and not
		// at EL.
		create("rsndl", ":Pet owl:equivalentClass [ owl:unionOf ( :Dog :Cat ) ] . :rex a :Dog .");
		String aQuery = "select ?x where { ?x a :Pet }";
		assertEquals(set(), answers("rsndl", ReasoningType.EL, aQuery));
		assertEquals(set("urn:r:rex"), answers("rsndl", ReasoningType.DL, aQuery));
	}

	/**
	 * The direct and strict sub classes and sub properties, answered from the schema.
	 */
	@Test(timeout = 60000)
	public void directStrict() throws Exception {
		// Dog ⊑ Mammal ⊑ Animal with Hound ≡ Dog, and hasDog ⊑ hasPet ⊑ owns. The direct answers
		// are the one step below, and the strict answers are everything below except the class or
		// property itself.
		create("rsndirect", ":Dog rdfs:subClassOf :Mammal . :Mammal rdfs:subClassOf :Animal . :Hound owl:equivalentClass :Dog . "
		                    + ":hasDog rdfs:subPropertyOf :hasPet . :hasPet rdfs:subPropertyOf :owns .");
		String aPf = "prefix sdle: <http://pellet.owldl.com/ns/sdle#> ";
		assertEquals(set("urn:r:Mammal"), answers("rsndirect", ReasoningType.QL, aPf + "select ?x where { ?x sdle:directSubClassOf :Animal }"));
		assertEquals(set("urn:r:Mammal", "urn:r:Dog", "urn:r:Hound"),
		             answers("rsndirect", ReasoningType.QL, aPf + "select ?x where { ?x sdle:strictSubClassOf :Animal }"));
		assertEquals(set("urn:r:hasPet"), answers("rsndirect", ReasoningType.QL, aPf + "select ?x where { ?x sdle:directSubPropertyOf :owns }"));
		assertEquals(set("urn:r:hasPet", "urn:r:hasDog"),
		             answers("rsndirect", ReasoningType.QL, aPf + "select ?x where { ?x sdle:strictSubPropertyOf :owns }"));
		// Under reasoning, Dog's superclasses also include itself, its equivalent Hound and
		// owl:Thing; the filter drops those and leaves Mammal and Animal.
		assertEquals(set("urn:r:Mammal", "urn:r:Animal"), answers("rsndirect", ReasoningType.QL,
		                                                            "select ?x where { :Dog rdfs:subClassOf ?x filter(?x != :Dog && ?x != :Hound && ?x != owl:Thing) }"));
	}

	/**
	 * sdle:directSubClassOf without reasoning keeps the asserted edges not implied through another class;
	 * with reasoning it is answered from the schema, equivalent classes included.
	 */
	@Test(timeout = 60000)
	public void directSubClassOf() throws Exception {
		// Dog ⊑ Animal is asserted but also follows through Mammal, so without reasoning only
		// Mammal is direct under Animal.
		create("rsndirectpf", ":Dog rdfs:subClassOf :Mammal , :Animal . :Mammal rdfs:subClassOf :Animal . :Hound owl:equivalentClass :Dog .");
		String aPf = "prefix sdle: <http://pellet.owldl.com/ns/sdle#> ";
		assertEquals(set("urn:r:Mammal"), answers("rsndirectpf", ReasoningType.NONE, aPf + "select ?x where { ?x sdle:directSubClassOf :Animal }"));
		assertEquals(set("urn:r:Dog"), answers("rsndirectpf", ReasoningType.NONE, aPf + "select ?x where { ?x sdle:directSubClassOf :Mammal }"));
		// With reasoning, Hound ≡ Dog makes Hound a direct subclass of Mammal too.
		assertEquals(set("urn:r:Dog", "urn:r:Hound"), answers("rsndirectpf", ReasoningType.QL, aPf + "select ?x where { ?x sdle:directSubClassOf :Mammal }"));
	}

	/**
	 * Patterns over a class or property variable, and over owl:Thing, answered with their inferred values.
	 */
	@Test(timeout = 60000)
	public void typeAndPropertyVariables() throws Exception {
		// rex has only the stored type Dog, and ann has only the stored property hasDog.
		create("rsnvars", ":Dog rdfs:subClassOf :Animal . :hasDog rdfs:subPropertyOf :hasPet . :ann :hasDog :rex . :rex a :Dog .");
		assertEquals(set("urn:r:Dog"), answers("rsnvars", ReasoningType.NONE, "select ?x where { :rex a ?x }"));
		assertEquals(set("urn:r:Dog", "urn:r:Animal"), answers("rsnvars", ReasoningType.RDFS, "select ?x where { :rex a ?x }"));
		assertEquals(set("urn:r:hasDog", "urn:r:hasPet"), answers("rsnvars", ReasoningType.RDFS, "select ?x where { :ann ?x :rex }"));
		// Both individuals are instances of owl:Thing at RDFS: rex through its type, and ann as
		// the subject of hasDog.
		assertEquals(set("urn:r:ann", "urn:r:rex"), answers("rsnvars", ReasoningType.RDFS, "select ?x where { ?x a <http://www.w3.org/2002/07/owl#Thing> }"));
	}

	/**
	 * The patterns inside FILTER NOT EXISTS are answered with reasoning too.
	 */
	@Test(timeout = 60000)
	public void notExists() throws Exception {
		// Only through reasoning does ann hasPet rex with rex an Animal, so ann is filtered out
		// and bob remains. Without reasoning neither would be filtered.
		create("rsnnotexists", ":Dog rdfs:subClassOf :Animal . :hasDog rdfs:subPropertyOf :hasPet . :ann a :Person ; :hasDog :rex . :rex a :Dog . :bob a :Person .");
		assertEquals(set("urn:r:bob"), answers("rsnnotexists", ReasoningType.RDFS, "select ?x where { ?x a :Person filter not exists { ?x :hasPet ?y . ?y a :Animal } }"));
	}

	/**
	 * The getter reads a pattern with a variable predicate: with reasoning it gives the stored and the inferred types.
	 */
	@Test(timeout = 60000)
	public void getTypes() throws Exception {
		create("rsngettypes", ":Dog rdfs:subClassOf :Animal . :rex a :Dog ; :name \"Rex\" .");
		Connection aConn = connect("rsngettypes", ReasoningType.RDFS);
		try {
			Set<String> aTypes = Sets.newHashSet();
			// Subject and predicate are fixed and the object is open; the iterator is closed after
			// it is drained.
			Iteration<Statement, StardogException> aStmts = aConn.get().subject(new URIImpl("urn:r:rex")).predicate(RDF.TYPE).iterator();
			while (aStmts.hasNext()) {
				aTypes.add(aStmts.next().getObject().stringValue());
			}
			aStmts.close();
			assertEquals(set("urn:r:Dog", "urn:r:Animal"), aTypes);
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * A transitive property behind a sub property: an inference through it explained, and a contradiction reached through it.
	 */
	@Test(timeout = 60000)
	public void recursiveExplainConsistency() throws Exception {
		// a inside b gives a partOf b, and transitivity with b partOf c gives a partOf c. partOf's
		// domain Part is disjoint with Whole, which w already has.
		create("rsnrecexplain", ":partOf a owl:TransitiveProperty . :inside rdfs:subPropertyOf :partOf . :partOf rdfs:domain :Part . "
		                        + ":Part owl:disjointWith :Whole . :a :inside :b . :b :partOf :c . :w a :Whole .");
		Connection aConn = connect("rsnrecexplain", ReasoningType.RL);
		try {
			Set<Statement> aWhy = Sets.newHashSet();
			// Each explanation is a graph of statements; their union is the set of asserted
			// statements the inference rests on.
			for (Expression aExpr : aConn.as(ReasoningConnection.class).explain(new StatementImpl(new URIImpl("urn:r:a"), new URIImpl("urn:r:partOf"), new URIImpl("urn:r:c")))) {
				aWhy.addAll(aExpr.graph());
			}
			assertEquals(ImmutableSet.of(new StatementImpl(new URIImpl("urn:r:partOf"), RDF.TYPE, OWL.TRANSITIVEPROPERTY),
			                             new StatementImpl(new URIImpl("urn:r:inside"), RDFS.SUBPROPERTYOF, new URIImpl("urn:r:partOf")),
			                             new StatementImpl(new URIImpl("urn:r:a"), new URIImpl("urn:r:inside"), new URIImpl("urn:r:b")),
			                             new StatementImpl(new URIImpl("urn:r:b"), new URIImpl("urn:r:partOf"), new URIImpl("urn:r:c"))), aWhy);
			// This is consistent here because w has no partOf edge yet.
			assertTrue(aConn.as(ReasoningConnection.class).isConsistent());
			aConn.begin();
			// w inside b makes w partOf b, so w becomes a Part beside Whole, and the next check
			// finds the database inconsistent.
			aConn.add().statement(new URIImpl("urn:r:w"), new URIImpl("urn:r:inside"), new URIImpl("urn:r:b"));
			aConn.commit();
			assertFalse(aConn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * A pattern in GRAPH ?g binds the graph that asserts an answer; an inferred answer has none.
	 */
	@Test(timeout = 60000)
	public void graphOfAsserted() throws Exception {
		create("rsngraph", ":Dog rdfs:subClassOf :Animal .");
		Connection aConn = connect("rsngraph", ReasoningType.RDFS);
		try {
			aConn.begin();
			// The type triple is stored in the named graph urn:r:g, and the schema triple in the
			// default graph.
			aConn.add().statement(new URIImpl("urn:r:rex"), RDF.TYPE, new URIImpl("urn:r:Dog"), new URIImpl("urn:r:g"));
			aConn.commit();
			Set<String> aAnswers = Sets.newHashSet();
			TupleQueryResult aResult = aConn.query("select ?x ?g where { graph ?g { <urn:r:rex> ?p ?x } }").executeSelect();
			while (aResult.hasNext()) {
				BindingSet aRow = aResult.next();
				aAnswers.add(aRow.getValue("x") + " " + aRow.getValue("g"));
			}
			aResult.close();
			// The inferred type Animal has no graph, so getValue("g") is null, and string
			// concatenation turns it into "null".
			assertEquals(set("urn:r:Dog urn:r:g", "urn:r:Animal null"), aAnswers);
		}
		finally {
			aConn.close();
		}
	}

	@Test(timeout = 60000)
	public void explain() throws Exception {
		// The Cat axiom is not needed to derive rex a Animal, so it must not appear in the
		// explanation.
		create("rsnexplain", ":Dog rdfs:subClassOf :Animal . :Cat rdfs:subClassOf :Animal . :rex a :Dog .");
		Connection aConn = connect("rsnexplain", ReasoningType.RDFS);
		try {
			Statement aInferred = new StatementImpl(new URIImpl("urn:r:rex"), RDF.TYPE, new URIImpl("urn:r:Animal"));
			Set<Statement> aWhy = Sets.newHashSet();
			for (Expression aExpr : aConn.as(ReasoningConnection.class).explain(aInferred)) {
				aWhy.addAll(aExpr.graph());
			}
			assertEquals(ImmutableSet.of(new StatementImpl(new URIImpl("urn:r:Dog"), RDFS.SUBCLASSOF, new URIImpl("urn:r:Animal")),
			                             new StatementImpl(new URIImpl("urn:r:rex"), RDF.TYPE, new URIImpl("urn:r:Dog"))), aWhy);
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * An inconsistent database: the disjoint classes share an instance, directly or through the schema;
	 * below the level of the disjointness axiom it is not seen.
	 */
	@Test(timeout = 60000)
	public void inconsistent() throws Exception {
		// rex is a Kitten and so a Cat, disjoint with Dog. owl:disjointWith is beyond RDFS, so the
		// RDFS connection reports the database consistent.
		create("rsninconsistent", ":Dog owl:disjointWith :Cat . :Kitten rdfs:subClassOf :Cat . :rex a :Dog , :Kitten .");
		Connection aConn = connect("rsninconsistent", ReasoningType.QL);
		try {
			assertFalse(aConn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			aConn.close();
		}
		aConn = connect("rsninconsistent", ReasoningType.RDFS);
		try {
			assertTrue(aConn.as(ReasoningConnection.class).isConsistent());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Schema axioms outside the level's profile take no part in its answers, and do not keep those in it from theirs.
	 */
	@Test(timeout = 60000)
	public void outsideProfile() throws Exception {
		// The restriction on the superclass side and the union are outside RL, but Dog ⊑ Animal is
		// inside it; rex stays an Animal and gets no Pet type.
		create("rsnprofile", ":Dog rdfs:subClassOf [ owl:onProperty :hasParent ; owl:someValuesFrom :Dog ] . "
		                     + ":Pet owl:equivalentClass [ owl:unionOf ( :Dog :Cat ) ] . :Dog rdfs:subClassOf :Animal . :rex a :Dog .");
		assertEquals(set("urn:r:rex"), answers("rsnprofile", ReasoningType.RL, "select ?x where { ?x a :Animal }"));
		assertEquals(set(), answers("rsnprofile", ReasoningType.RL, "select ?x where { ?x a :Pet }"));
	}

	/**
	 * A transitive property: its answers are the closure of the stored edges, over a cycle as well.
	 */
	@Test(timeout = 120000)
	public void recursiveRule() throws Exception {
		// The edges are a→b, b→c (through inside ⊑ partOf), c→d and d→b, which closes the cycle
		// b→c→d→b.
		create("rsnrecursive", ":partOf a owl:TransitiveProperty . :inside rdfs:subPropertyOf :partOf . "
		                       + ":a :partOf :b . :b :inside :c . :c :partOf :d . :d :partOf :b .");
		// QL does not apply transitivity here, leaving only the stored edge from a.
		assertEquals(set("urn:r:b"), answers("rsnrecursive", ReasoningType.QL, "select ?x where { :a :partOf ?x }"));
		assertEquals(set("urn:r:b", "urn:r:c", "urn:r:d"), answers("rsnrecursive", ReasoningType.RL, "select ?x where { :a :partOf ?x }"));
		// Through the cycle, d reaches itself (d→b→c→d), so d is in the answers along with a, b
		// and c.
		assertEquals(set("urn:r:a", "urn:r:b", "urn:r:c", "urn:r:d"), answers("rsnrecursive", ReasoningType.RL, "select ?x where { ?x :partOf :d }"));
		// The property path gives the same three answers as the transitive property at RL.
		assertEquals(set("urn:r:b", "urn:r:c", "urn:r:d"), answers("rsnrecursive", ReasoningType.RL, "select ?x where { :a :partOf+ ?x }"));
	}

	/**
	 * The types of an individual with a variable class: a class inferred from a property is given beside a sibling
	 * class under the same super class.
	 */
	@Test(timeout = 60000)
	public void siblingTypes() throws Exception {
		// rex has only Dog stored; Cat comes from the domain of hasKitten, and Animal from both.
		create("rsnsiblings", ":Dog rdfs:subClassOf :Animal . :Cat rdfs:subClassOf :Animal . :hasKitten rdfs:domain :Cat . "
		                      + ":rex a :Dog ; :hasKitten :tom .");
		assertEquals(set("urn:r:Dog", "urn:r:Cat", "urn:r:Animal"), answers("rsnsiblings", ReasoningType.RDFS, "select ?x where { :rex a ?x }"));
	}

	/**
	 * A has-value restriction as super class gives the value of the property to a variable object.
	 */
	@Test(timeout = 60000)
	public void hasValueObject() throws Exception {
		// The restriction makes every Dog have hasOwner ann, so rex gets that value with no triple
		// stating it.
		create("rsnhasvalue", ":Dog rdfs:subClassOf [ owl:onProperty :hasOwner ; owl:hasValue :ann ] . :rex a :Dog .");
		assertEquals(set("urn:r:ann"), answers("rsnhasvalue", ReasoningType.RL, "select ?x where { :rex :hasOwner ?x }"));
	}
}
