/*
 * Loads one TriG data set into the disk database "qengine" before all tests and queries it through
 * a single shared connection, closed after all tests. The helpers render every answer term in a
 * short text form, so each expectation is a list of strings. rows and graph sort their output for
 * order-free comparison, and select keeps the engine's order for the ORDER BY and single-row
 * tests. The last three tests build optimizer stages and plan nodes directly, without the
 * database.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.StardogKernel.KernelDatabaseConnection;
import com.clarkparsia.stardog.plan.Costs;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodeFinder;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.plan.optimizer.PushFilters;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * SPARQL through {@link KernelDatabaseConnection#createQuery}, on a small data set that the kernel loads: each query
 * form and feature group with its exact answers, then the rules that fail quietly.
 */
public class QueryEngineTest {
	/**
	 * Prepended by every helper, so queries can use : and xsd: without declaring them.
	 */
	private static final String PREFIXES = "PREFIX : <urn:q:> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> ";

	private static final String DATA = "@prefix : <urn:q:> . @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
	                                   + "{ :alice a :Person ; :name \"Alice\" ; :age 30 ; :knows :bob ; :mail \"alice@x.org\" .\n"
	                                   + "  :bob a :Person ; :name \"Bob\" ; :age 25 ; :knows :carol .\n"
	                                   + "  :carol a :Person ; :name \"Carol\"@en ; :age \"41.5\"^^xsd:decimal ; :knows :dave .\n"
	                                   + "  :dave a :Robot ; :name \"Dave\" ; :born \"2012-03-04T05:06:07Z\"^^xsd:dateTime ; :knows _:x .\n"
	                                   + "  _:x :name \"Anon\" . }\n"
	                                   + ":g1 { :alice :likes :bob . }\n"
	                                   + ":g2 { :bob :likes :carol . :carol :likes :alice . }\n"
	                                   + ":g3 { :eve :self :eve . }\n";

	/**
	 * Shared by every test, and opened with the same last getConnection argument as
	 * KernelTest.size.
	 */
	private static KernelDatabaseConnection mConn;

	@BeforeClass
	public static void load() throws Exception {
		File aFile = File.createTempFile("qengine", ".trig");
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(DATA);
		aWriter.close();
		// A .trig file, so the named graphs come straight from the data.
		KernelTest.kernel().disk("qengine").create(aFile);
		mConn = KernelTest.kernel().getConnection("qengine", new Properties(), null, true);
	}

	@AfterClass
	public static void close() throws Exception {
		mConn.close();
	}

	/**
	 * A term in short form: :local for the test's URIs, lexical form with ^^type or @lang for literals, _ for a
	 * blank node, - for no binding.
	 */
	private static String term(Value theValue) {
		// Renders terms: unbound as "-", any blank node as "_", URIs with two prefixes shortened,
		// and literals as label plus ^^local datatype name or @lang. For example,
		// "41.5"^^xsd:decimal becomes "41.5^^decimal" and "Carol"@en becomes "Carol@en".
		if (theValue == null) {
			return "-";
		}
		else if (theValue instanceof BNode) {
			return "_";
		}
		else if (theValue instanceof URI) {
			// A URI outside these two namespaces is printed in full. A literal holding a URI
			// string, such as STR(:carol), is not shortened.
			return theValue.stringValue().replace("urn:q:", ":").replace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:");
		}
		Literal aLit = (Literal) theValue;
		return aLit.getLabel()
		       + (aLit.getDatatype() != null ? "^^" + aLit.getDatatype().getLocalName() : "")
		       + (aLit.getLanguage() != null ? "@" + aLit.getLanguage() : "");
	}

	/**
	 * The rows of a SELECT in the order of the answer, each the terms of the projection joined by spaces.
	 */
	private static List<String> select(String theQuery) throws Exception {
		TupleQueryResult aResult = mConn.createQuery(PREFIXES + theQuery, null).executeSelect();
		List<String> aRows = Lists.newArrayList();
		while (aResult.hasNext()) {
			BindingSet aSet = aResult.next();
			List<String> aRow = Lists.newArrayList();
			// Columns follow the result's binding names, which are the projection order, and an
			// unbound column shows "-".
			for (String aName : aResult.getBindingNames()) {
				aRow.add(term(aSet.getValue(aName)));
			}
			// An empty string term still takes its place between spaces. SUBSTR results that are
			// both empty therefore render as a single " ".
			aRows.add(Joiner.on(' ').join(aRow));
		}
		aResult.close();
		return aRows;
	}

	/**
	 * The rows of a SELECT, sorted
	 */
	private static List<String> rows(String theQuery) throws Exception {
		// Sorted as strings, so these checks do not depend on the order the engine answers in.
		List<String> aRows = select(theQuery);
		Collections.sort(aRows);
		return aRows;
	}

	private static List<String> graph(String theQuery) throws Exception {
		// Each statement is rendered as "s p o", and its graph is dropped.
		GraphQueryResult aResult = mConn.createQuery(PREFIXES + theQuery, null).executeGraph();
		List<String> aRows = Lists.newArrayList();
		while (aResult.hasNext()) {
			Statement aStmt = aResult.next();
			aRows.add(term(aStmt.getSubject()) + " " + term(aStmt.getPredicate()) + " " + term(aStmt.getObject()));
		}
		aResult.close();
		Collections.sort(aRows);
		return aRows;
	}

	private static boolean ask(String theQuery) throws Exception {
		// An ASK result holds one boolean; next() takes it.
		return mConn.createQuery(PREFIXES + theQuery, null).executeAsk().next();
	}

	@Test
	public void selectJoin() throws Exception {
		// Carol knows Dave, a Robot, so only two pairs have a Person on both ends.
		assertEquals(Arrays.asList("Alice Bob", "Bob Carol@en"),
		             rows("SELECT ?n ?m WHERE { ?p a :Person ; :name ?n ; :knows ?q . ?q a :Person ; :name ?m }"));
	}

	@Test
	public void ask() throws Exception {
		// Alice knows Bob, who knows Carol. The + path then reaches Dave through Carol, while the
		// direct edge to Carol does not exist.
		assertTrue(ask("ASK { :alice :knows/:knows :carol }"));
		assertTrue(ask("ASK { :alice :knows+ :dave }"));
		assertFalse(ask("ASK { :alice :knows :carol }"));
	}

	@Test
	public void construct() throws Exception {
		// The pattern requires ?b to be a Person, which excludes Carol's edge to Dave.
		assertEquals(Arrays.asList(":bob :knownBy :alice", ":carol :knownBy :bob"),
		             graph("CONSTRUCT { ?b :knownBy ?a } WHERE { ?a :knows ?b . ?b a :Person }"));
	}

	@Test
	public void describe() throws Exception {
		// Dave's description includes the incoming :carol :knows :dave as well as all of his own
		// statements, with the blank node shown as "_".
		assertEquals(Arrays.asList(":carol :knows :dave", ":dave :born 2012-03-04T05:06:07Z^^dateTime", ":dave :knows _",
		                           ":dave :name Dave", ":dave rdf:type :Robot"),
		             graph("DESCRIBE :dave"));
	}

	@Test
	public void optionalUnionMinus() throws Exception {
		assertEquals(Arrays.asList(":alice alice@x.org", ":bob -", ":carol -"),
		             rows("SELECT ?p ?m WHERE { ?p a :Person OPTIONAL { ?p :mail ?m } }"));
		// The second branch binds only ?v and the third only ?p. Sorted as strings, "-" comes
		// before ":".
		assertEquals(Arrays.asList("- alice@x.org", ":alice -", ":dave 2012-03-04T05:06:07Z^^dateTime"),
		             rows("SELECT ?p ?v WHERE { { ?p :born ?v } UNION { :alice :mail ?v } UNION { ?p :age 30 } }"));
		assertEquals(Arrays.asList(":bob", ":carol"),
		             rows("SELECT ?p WHERE { ?p a :Person MINUS { ?p :mail ?m } }"));
	}

	@Test
	public void filterComparisonLogical() throws Exception {
		// Ages: Alice 30 passes >= 30, Bob's 25 fails, and Carol's decimal 41.5 passes. Dave has
		// no age.
		assertEquals(Arrays.asList(":alice", ":carol"),
		             rows("SELECT ?p WHERE { ?p :age ?a FILTER (?a >= 30 && !(?a = 35) || ?a < 0) }"));
		assertEquals(Arrays.asList(":bob", ":dave"),
		             rows("SELECT ?p WHERE { ?p :name ?n FILTER (?n IN (\"Bob\", \"Dave\") && ?n != \"x\") }"));
		// Bob knows Carol, a Person, and has no mail. Alice has mail, and Carol knows only the
		// Robot.
		assertEquals(Arrays.asList(":bob"),
		             rows("SELECT ?p WHERE { ?p a :Person FILTER (EXISTS { ?p :knows ?q . ?q a :Person } && NOT EXISTS { ?p :mail ?m }) }"));
	}

	@Test
	public void filterBigInteger() throws Exception {
		// 3000000000 is beyond the 32-bit int range, so the literal must be compared as a wider
		// integer.
		assertEquals(Arrays.asList(":alice", ":bob", ":carol"), rows("SELECT ?p WHERE { ?p :age ?a FILTER (?a < 3000000000) }"));
	}

	@Test
	public void filterString() throws Exception {
		// For Alice: STRLEN 5, SUBSTR(2,2) "li", STRBEFORE("Alice","i") "Al" joined with
		// STRAFTER(mail,"e") "@x.org", and REPLACE "alice-x". The functions on "Carol"@en keep the
		// tag. ENCODE_FOR_URI escapes the space, / and * but leaves ~.
		assertEquals(Arrays.asList("5^^integer ALICE alice li true^^boolean true^^boolean false^^boolean Al@x.org x.org alice-x "
		                           + "CAROL@en Ca@en Los%20Angeles%2Fa~b%2Ac"),
		             select("SELECT (STRLEN(?n) AS ?l) (UCASE(?n) AS ?u) (LCASE(?n) AS ?lo) (SUBSTR(?n, 2, 2) AS ?s) "
		                    + "(CONTAINS(?m, \"@\") AS ?c) (STRSTARTS(?n, \"Al\") AS ?st) (STRENDS(?n, \"z\") AS ?e) "
		                    + "(CONCAT(STRBEFORE(?n, \"i\"), STRAFTER(?m, \"e\")) AS ?cc) (STRAFTER(?m, \"@\") AS ?af) "
		                    + "(REPLACE(?m, \"@.*\", \"-x\") AS ?r) (UCASE(?cn) AS ?uc) (STRBEFORE(?cn, \"r\") AS ?bc) "
		                    + "(ENCODE_FOR_URI(\"Los Angeles/a~b*c\") AS ?enc) "
		                    + "WHERE { :alice :name ?n ; :mail ?m . :carol :name ?cn FILTER regex(?n, \"^al\", \"i\") }"));
	}

	@Test
	public void filterNumericCast() throws Exception {
		// Result types follow the argument: ABS of an integer stays integer, CEIL, FLOOR and ROUND
		// of decimals stay decimal, and the math functions give double. The cast of "x" to integer
		// fails and leaves ?bad unbound, shown as "-", instead of dropping the row.
		assertEquals(Arrays.asList("2^^integer 3^^decimal 2^^decimal 8^^decimal 1024.0^^double 1^^integer 1.0^^double "
		                           + "1.0^^double 7^^integer 42^^integer true^^boolean 30^^string - 2012-01-02T03:04:05Z^^dateTime"),
		             select("SELECT (ABS(-2) AS ?a) (CEIL(2.5) AS ?c) (FLOOR(2.5) AS ?f) (ROUND(7.6) AS ?r) "
		                    + "(<http://www.w3.org/2005/xpath-functions/math#pow>(2, 10) AS ?p) "
		                    + "(<http://www.w3.org/2005/xpath-functions#numeric-mod>(7, 3) AS ?m) "
		                    + "(<http://www.w3.org/2005/xpath-functions/math#cos>(0) AS ?cos) "
		                    + "(xsd:double(\"1\") AS ?d) (xsd:integer(\"7\") AS ?i) (xsd:integer(42.0) AS ?ii) (xsd:boolean(\"1\") AS ?b) "
		                    + "(xsd:string(?age) AS ?s) (xsd:integer(\"x\") AS ?bad) (xsd:dateTime(\"2012-01-02T03:04:05Z\") AS ?dt) "
		                    + "WHERE { :alice :age ?age }"));
	}

	@Test
	public void booleanCastOfNumbers() throws Exception {
		// Any non-zero number casts to true and zero to false, for integers, decimals and doubles
		// alike.
		assertEquals(Arrays.asList("true^^boolean true^^boolean false^^boolean"),
		             select("SELECT (xsd:boolean(2) AS ?i) (xsd:boolean(-1.5) AS ?d) (xsd:boolean(0.0e0) AS ?z) WHERE { }"));
	}

	@Test
	public void castWideValues() throws Exception {
		// A value beyond long keeps all its digits as a decimal, and an xsd:long of 3000000000
		// casts to integer intact.
		assertEquals(Arrays.asList("12345678901234567891.0^^decimal"), select("SELECT (xsd:decimal(12345678901234567891) AS ?d) WHERE { }"));
		assertEquals(Arrays.asList("3000000000^^integer"), select("SELECT (xsd:integer(\"3000000000\"^^xsd:long) AS ?i) WHERE { }"));
	}

	@Test
	public void integerArithmeticExact() throws Exception {
		// Integer division by zero gives no binding. Long.MAX_VALUE * 2 and + 1 must not wrap
		// around, so integer arithmetic runs past 64 bits.
		assertEquals(Arrays.asList("-"), select("SELECT (<http://www.w3.org/2005/xpath-functions#numeric-integer-divide>(7.0e0, 0.0e0) AS ?q) WHERE { }"));
		assertEquals(Arrays.asList("18446744073709551614^^integer"), select("SELECT (9223372036854775807 * 2 AS ?m) WHERE { }"));
		assertEquals(Arrays.asList("9223372036854775808^^integer"), select("SELECT (9223372036854775807 + 1 AS ?a) WHERE { }"));
	}

	@Test
	public void substrBeforeStart() throws Exception {
		// Both substrings are empty (a start of 0 with length 0, and a start of -3 with length 1
		// both end before the first character), so the row renders as one space.
		assertEquals(Arrays.asList(" "), select("SELECT (SUBSTR(\"12345\", 0, 0) AS ?s) (SUBSTR(\"12345\", -3, 1) AS ?t) WHERE { }"));
	}

	@Test
	public void filterDateTimeHash() throws Exception {
		// From 2012-03-04T05:06:07Z: the parts 2012, 3, 4, 5, 6, seconds 7 as a decimal, TZ "Z"
		// and TIMEZONE PT0S. The -05:00 zone gives -PT5H. A dateTime without a zone has an empty
		// TZ, hence the double space. The last three terms are fixed digests of "foo".
		assertEquals(Arrays.asList("2012^^integer 3^^integer 4^^integer 5^^integer 6^^integer 7^^decimal Z PT0S^^dayTimeDuration "
		                           + "-PT5H^^dayTimeDuration  dateTime acbd18db4cc2f85cedef654fccc4a4d8 0beec7b5ea3f0fdbc95d0dd47f3c5bc275da8a33 "
		                           + "2c26b46b68ffc68ff99b453c1d30413413422d706483bfa0f98a5e886266e7ae"),
		             select("SELECT (YEAR(?b) AS ?y) (MONTH(?b) AS ?mo) (DAY(?b) AS ?d) (HOURS(?b) AS ?h) (MINUTES(?b) AS ?mi) "
		                    + "(SECONDS(?b) AS ?s) (TZ(?b) AS ?tz) (TIMEZONE(?b) AS ?t) "
		                    + "(TIMEZONE(\"2012-03-04T05:06:07-05:00\"^^xsd:dateTime) AS ?t5) (TZ(\"2012-03-04T05:06:07\"^^xsd:dateTime) AS ?tz0) "
		                    + "(STRAFTER(STR(DATATYPE(NOW())), \"#\") AS ?now) "
		                    + "(MD5(\"foo\") AS ?md5) (SHA1(\"foo\") AS ?sha1) (SHA256(\"foo\") AS ?sha256) "
		                    + "WHERE { :dave :born ?b }"));
	}

	@Test
	public void filterRdfTerm() throws Exception {
		// Only Carol has an @en name, and sameTerm pins her. STR(?p) is a literal, so it prints
		// unshortened as urn:q:carol, while IRI() gives a URI printed as :x.
		assertEquals(Arrays.asList(":carol true^^boolean false^^boolean true^^boolean en urn:q:carol Carol 41.5^^decimal :x "
		                           + "Carol^^string decimal true^^boolean x@fr true^^boolean"),
		             select("SELECT ?p (isIRI(?p) AS ?i) (isBlank(?p) AS ?b) (isLiteral(?n) AS ?l) (LANG(?n) AS ?la) "
		                    + "(STR(?p) AS ?s) (STR(?n) AS ?sn) ?a (IRI(\"urn:q:x\") AS ?iri) (STRDT(STR(?n), xsd:string) AS ?dt) "
		                    + "(STRAFTER(STR(DATATYPE(?a)), \"#\") AS ?t) (isBlank(BNODE()) AS ?bn) (STRLANG(\"x\", \"fr\") AS ?sl) "
		                    + "(isNumeric(?a) AS ?num) "
		                    + "WHERE { ?p :name ?n ; :age ?a FILTER (langMatches(LANG(?n), \"EN\") && sameTerm(?p, :carol)) }"));
	}

	@Test
	public void langMatchesEmptyRange() throws Exception {
		// An empty range matches only untagged names, so "Carol"@en drops out and the blank node's
		// "Anon" stays.
		assertEquals(Arrays.asList("Alice", "Anon", "Bob", "Dave"),
		             rows("SELECT ?n WHERE { ?p :name ?n FILTER langMatches(LANG(?n), \"\") }"));
	}

	@Test
	public void bindValues() throws Exception {
		// :nobody has no age and drops out of the join, and Bob's 25 + 1 gives 26.
		assertEquals(Arrays.asList(":alice 31^^integer", ":bob 26^^integer"),
		             rows("SELECT ?p ?b WHERE { ?p :age ?a BIND (?a + 1 AS ?b) } BINDINGS ?p { (:alice) (:bob) (:nobody) }"));
		// UNDEF leaves ?n free for Bob. Alice's fixed "Alicia" matches none of her names.
		assertEquals(Arrays.asList(":bob Bob"),
		             rows("SELECT ?p ?n WHERE { ?p :name ?n } BINDINGS ?p ?n { (:bob UNDEF) (:alice \"Alicia\") }"));
	}

	@Test
	public void bindBNodePerRow() throws Exception {
		TupleQueryResult aResult = mConn.createQuery(PREFIXES + "SELECT ?s ?b WHERE { ?s ?p ?o BIND (BNODE() AS ?b) }", null).executeSelect();
		Set<Value> aNodes = Sets.newHashSet();
		int aRows = 0;
		// Each row's ?b goes into a set. Equal sizes below mean every row got its own blank node,
		// and more than five rows makes that meaningful.
		while (aResult.hasNext()) {
			aNodes.add(aResult.next().getValue("b"));
			aRows++;
		}
		aResult.close();
		assertTrue(aRows > 5);
		assertEquals(aRows, aNodes.size());
	}

	@Test
	public void modifiers() throws Exception {
		// Both DISTINCT and REDUCED reduce the four type rows to two here.
		assertEquals(Arrays.asList(":Person", ":Robot"), select("SELECT DISTINCT ?t WHERE { ?p a ?t } ORDER BY ?t"));
		assertEquals(Arrays.asList(":Person", ":Robot"), select("SELECT REDUCED ?t WHERE { ?p a ?t } ORDER BY ?t"));
		// Decimal 41.5 and integers are ordered numerically: 41.5, 30, 25.
		assertEquals(Arrays.asList(":carol", ":alice", ":bob"), select("SELECT ?p WHERE { ?p :age ?a } ORDER BY DESC(?a)"));
		// Robot comes first under DESC, then Carol leads the Persons by descending string.
		assertEquals(Arrays.asList(":Robot :dave", ":Person :carol"),
		             select("SELECT ?t ?p WHERE { ?p a ?t } ORDER BY DESC(?t) DESC(STR(?p)) LIMIT 2"));
		assertEquals(Arrays.asList(":alice"), select("SELECT ?p WHERE { ?p :age ?a } ORDER BY DESC(?a) LIMIT 1 OFFSET 1"));
		// Only three rows have an age, so OFFSET 3 leaves nothing.
		assertEquals(Collections.emptyList(), select("SELECT ?p WHERE { ?p :age ?a } ORDER BY ?a OFFSET 3"));
	}

	@Test
	public void groupAggregates() throws Exception {
		// Persons: 30 + 25 + 41.5 = 96.5, averaged to a decimal with 24 fraction digits. Dave has
		// no age, so his group counts one ?p, sums and averages to 0, and leaves MIN and MAX
		// unbound.
		assertEquals(Arrays.asList(":Person 3^^integer 96.5^^decimal 32.166666666666666666666667^^decimal 25^^integer 41.5^^decimal 3^^integer",
		                           ":Robot 1^^integer 0^^integer 0^^integer - - 0^^integer"),
		             select("SELECT ?t (COUNT(?p) AS ?c) (SUM(?a) AS ?s) (AVG(?a) AS ?av) (MIN(?a) AS ?mi) (MAX(?a) AS ?ma) "
		                    + "(COUNT(?a) AS ?ca) WHERE { ?p a ?t OPTIONAL { ?p :age ?a } } GROUP BY ?t ORDER BY ?t"));
		// The datatype filter keeps untagged names and drops "Carol"@en, and "Anon" is excluded by
		// name. The IF maps Bob to "Bob" and the rest to "Alice", so two distinct values remain.
		assertEquals(Arrays.asList("Alice|Bob|Dave Alice 2^^integer"),
		             select("SELECT (GROUP_CONCAT(?n; SEPARATOR=\"|\") AS ?g) (SAMPLE(?m) AS ?s) (COUNT(DISTINCT ?m) AS ?d) "
		                    + "WHERE { { SELECT ?n WHERE { ?p :name ?n FILTER (datatype(?n) = xsd:string && ?n != \"Anon\") } ORDER BY ?n } "
		                    + "BIND (IF(?n = \"Bob\", \"Bob\", \"Alice\") AS ?m) }"));
		// Dave has no age and never joins, and HAVING removes Bob's group.
		assertEquals(Arrays.asList(":alice 1^^integer", ":carol 1^^integer"),
		             select("SELECT ?p (COUNT(?n) AS ?c) WHERE { ?p :name ?n ; :age ?a } GROUP BY ?p HAVING (?p != :bob) ORDER BY ?p"));
	}

	@Test
	public void propertyPaths() throws Exception {
		// From Alice the path reaches Bob, Carol, Dave and the blank node, and isIRI drops the
		// blank.
		assertEquals(Arrays.asList(":bob", ":carol", ":dave"), rows("SELECT ?x WHERE { :alice :knows+ ?x FILTER isIRI(?x) }"));
		// * also matches the zero-length path, so Carol reaches herself.
		assertEquals(Arrays.asList(":alice", ":bob", ":carol"), rows("SELECT ?x WHERE { ?x :knows* :carol }"));
		// ? gives Bob himself (zero steps) and Alice, who knows Bob (one inverse step).
		assertEquals(Arrays.asList(":alice", ":bob"), rows("SELECT ?x WHERE { :bob ^:knows? ?x }"));
		assertEquals(Arrays.asList(":alice :carol", ":bob :carol"), rows("SELECT ?x ?y WHERE { ?x :knows+ ?y FILTER (?y = :carol) }"));
		// Walking back from Dave reaches Carol, Bob and Alice, but not Dave, since + needs one
		// step. Their names and Alice's mail are the answers.
		assertEquals(Arrays.asList("Alice", "Bob", "Carol@en", "alice@x.org"),
		             rows("SELECT ?n WHERE { :dave (^:knows)+/(:name|:mail) ?n }"));
	}

	@Test
	public void datasets() throws Exception {
		// GRAPH ?g ranges over named graphs only, so the default graph adds nothing.
		assertEquals(Arrays.asList(":g1 :alice :bob", ":g2 :bob :carol", ":g2 :carol :alice"),
		             rows("SELECT ?g ?s ?o WHERE { GRAPH ?g { ?s :likes ?o } }"));
		assertEquals(Arrays.asList(":bob :carol", ":carol :alice"), rows("SELECT ?s ?o WHERE { GRAPH :g2 { ?s :likes ?o } }"));
		// FROM makes g1 the whole default graph.
		assertEquals(Arrays.asList(":alice :bob"), rows("SELECT ?s ?o FROM :g1 WHERE { ?s :likes ?o }"));
		// With only g2 named, g1's edge to Bob is out of reach.
		assertEquals(Arrays.asList(":g2 :bob"), rows("SELECT ?g ?s FROM NAMED :g2 WHERE { GRAPH ?g { ?s :likes :carol } }"));
		// The default graph is g1. The OPTIONAL finds Alice as a subject only in g1, since g2 has
		// no :likes edge from Alice.
		assertEquals(Arrays.asList(":g1 :alice"),
		             rows("SELECT ?g ?s FROM :g1 FROM NAMED :g1 FROM NAMED :g2 WHERE { ?s :likes :bob OPTIONAL { GRAPH ?g { ?s :likes ?o } } }"));
		// The loaded default graph is replaced by g1, which holds no names.
		assertEquals(Collections.emptyList(), rows("SELECT ?s FROM :g1 WHERE { ?s :name ?n }"));
	}

	@Test
	public void binaryScans() throws Exception {
		// A variable repeated in subject and object matches only the self-loop in g3.
		assertEquals(Arrays.asList(":g3 :eve"), rows("SELECT ?g ?x WHERE { GRAPH ?g { ?x ?p ?x } }"));
		assertEquals(Arrays.asList(":bob :g2"), rows("SELECT ?s ?g WHERE { GRAPH ?g { ?s ?p :carol } }"));
	}

	@Test
	public void explain() throws Exception {
		// The expected plan text is fixed exactly. LIMIT becomes a Slice over OrderBy, and the
		// filter sits on the inner join, beneath the outer join that adds the OPTIONAL scan.
		assertEquals("Slice(offset=0, limit=2 card=-1.0 cost=1.7976931348623157E308)\n"
		             + "  OrderBy(ASC(n), offset=0, limit=2)\n"
		             + "    Projection(c, n)\n"
		             + "      Group(by=[n] aggregates=[c AS COUNT(q)])\n"
		             + "        Join(Outer)\n"
		             + "          Filter(n!=\"Bob\")\n"
		             + "            Join\n"
		             + "              Scan(subject='p', predicate='urn:q:knows', object='q')\n"
		             + "              Scan(subject='q', predicate='urn:q:name', object='n')\n"
		             + "          Scan(subject='q', predicate='urn:q:age', object='a')\n",
		             mConn.createQuery(PREFIXES + "SELECT ?n (COUNT(?q) AS ?c) WHERE { ?p :knows ?q . ?q :name ?n OPTIONAL { ?q :age ?a } "
		                               + "FILTER (?n != \"Bob\") } GROUP BY ?n ORDER BY ?n LIMIT 2", null).explain());
	}

	@Test
	public void optionalAndNullBindings() throws Exception {
		// !BOUND keeps the two Persons without mail, and COALESCE fills in "none".
		assertEquals(Arrays.asList(":bob none", ":carol none"),
		             rows("SELECT ?p (COALESCE(?m, \"none\") AS ?c) WHERE { ?p a :Person OPTIONAL { ?p :mail ?m } FILTER (!BOUND(?m)) }"));
		// The inner filter rejects Alice's mail, so ?m is unbound for all three. ?m + 1 is then an
		// error that leaves ?e unbound without dropping rows.
		assertEquals(Arrays.asList(":alice - -", ":bob - -", ":carol - -"),
		             rows("SELECT ?p ?m ?e WHERE { ?p a :Person OPTIONAL { ?p :mail ?m FILTER (?m = \"nope\") } BIND (?m + 1 AS ?e) }"));
		// For Bob and Carol the != on an unbound value is an error, but || with a true !BOUND
		// still passes. For Alice both sides are false.
		assertEquals(Arrays.asList(":bob", ":carol"),
		             rows("SELECT ?p WHERE { ?p a :Person OPTIONAL { ?p :mail ?m } FILTER (?m != \"alice@x.org\" || !BOUND(?m)) }"));
		assertEquals(Arrays.asList(":alice"),
		             rows("SELECT ?p WHERE { ?p a :Person OPTIONAL { ?p :mail ?m } FILTER (!(?m = \"x\")) }"));
		// Alice's mail is equal, so the test is false for her, and the others get an error: no
		// rows.
		assertEquals(Collections.emptyList(),
		             rows("SELECT ?p WHERE { ?p a :Person OPTIONAL { ?p :mail ?m } FILTER (\"alice@x.org\" != ?m) }"));
		// The inner filter sees ?n from outside, so only Alice gets an age. The blank node's row
		// is "_ -".
		assertEquals(Arrays.asList(":alice 30^^integer", ":bob -", ":carol -", ":dave -", "_ -"),
		             rows("SELECT ?p ?a WHERE { ?p :name ?n OPTIONAL { ?p :age ?a FILTER (?n = \"Alice\") } }"));
		// The MINUS pattern shares no variable with the outer one, so it removes nothing.
		assertEquals(Arrays.asList(":alice", ":bob", ":carol"), rows("SELECT ?p WHERE { ?p a :Person MINUS { ?x :mail ?m } }"));
	}

	@Test
	public void numericPromotion() throws Exception {
		// 1 / 2 gives decimal 0.5, float + integer stays float, float / double gives double, and 1
		// / 0 leaves ?z unbound.
		assertEquals(Arrays.asList("3^^integer 3.5^^decimal 3.5^^double 0.5^^decimal 2.5^^float 0.5^^double true^^boolean false^^boolean -"),
		             select("SELECT (1 + 2 AS ?i) (1 + 2.5 AS ?d) (1 + 2.5e0 AS ?db) (1 / 2 AS ?q) (xsd:float(\"1.5\") + 1 AS ?f) "
		                    + "(xsd:float(1) / xsd:double(2) AS ?fd) (1 = 1.0 AS ?eq) (2 < 1.5 AS ?lt) (1 / 0 AS ?z) WHERE { }"));
		// Integer 30 equals double 30.0.
		assertEquals(Arrays.asList(":alice"), rows("SELECT ?p WHERE { ?p :age ?a FILTER (?a = 30.0e0) }"));
		// a float against a double is compared as double, so a difference below float precision counts
		assertEquals(Arrays.asList("false^^boolean true^^boolean"),
		             select("SELECT (xsd:float(1) = 1.00000001e0 AS ?e) (xsd:float(1) < 1.00000001e0 AS ?l) WHERE { }"));
		// 30 + 25 + 41.5 + 30.0 + 1.0e0 = 127.5, and it is a double because one input is. MIN is
		// that double 1.0, and MAX keeps its decimal type.
		assertEquals(Arrays.asList("127.5^^double 1.0^^double 41.5^^decimal"),
		             select("SELECT (SUM(?v) AS ?s) (MIN(?v) AS ?mi) (MAX(?v) AS ?ma) "
		                    + "WHERE { { ?x :age ?v } UNION { BIND (30.0 AS ?v) } UNION { BIND (1.0e0 AS ?v) } }"));
	}

	@Test
	public void orderMixedTerms() throws Exception {
		// Kept in engine order. The last branch binds ?m, not ?v, which gives the unbound row,
		// sorted first, ahead of the blank node, the URI, the plain literal and then the numbers.
		assertEquals(Arrays.asList("-", "_", ":bob", "alice@x.org", "25^^integer", "41.5^^decimal"),
		             select("SELECT ?v WHERE { { :dave :knows ?v } UNION { ?v :age 25 } UNION { :carol :age ?v } UNION { :bob :age ?v } "
		                    + "UNION { :alice :mail ?v } UNION { :alice :mail ?m } } ORDER BY ?v"));
	}

	@Test
	public void emptyGroups() throws Exception {
		// Without GROUP BY an empty match still forms one group: counts and sums are 0, MAX and
		// SAMPLE are unbound, and GROUP_CONCAT is empty, hence the trailing space.
		assertEquals(Arrays.asList("0^^integer 0^^integer 0^^integer - - "),
		             select("SELECT (COUNT(*) AS ?c) (SUM(?a) AS ?s) (AVG(?a) AS ?av) (MAX(?a) AS ?m) (SAMPLE(?a) AS ?sa) "
		                    + "(GROUP_CONCAT(?a) AS ?g) WHERE { ?p :age ?a FILTER (?a > 100) }"));
		// With GROUP BY, no matches means no groups and so no rows.
		assertEquals(Collections.emptyList(),
		             select("SELECT ?t (COUNT(*) AS ?c) WHERE { ?p a ?t FILTER (?t = :None) } GROUP BY ?t"));
	}

	@Test
	public void replacePassUnderItsName() {
		OptimizationPipeline.PipelineStageBuilder aStage = OptimizationPipeline._default().builderForStage(OptimizationPipeline.Stage.PostOptimization);
		PushFilters aPass = new PushFilters();
		// Replacing a pass under its own name must leave the new instance in the stage's name map.
		aStage.replace("PushFilters", "PushFilters", aPass);
		assertSame(aPass, aStage.mNameToOptimizer.get("PushFilters"));
	}

	@Test
	public void sortCostsItsInput() {
		// A sort over a single-row input of cost 1000 must cost exactly its input, with a delta of
		// 0.
		SortPlanNode aSort = PlanNodes.sort().setArg(PlanNodes.singleton().setCost(1000).setCardinality(1)).sort(0).build();
		assertEquals(1000, Costs.newBuilder(null).build().costOf(aSort).getCost(), 0);
	}

	@Test
	public void findDistinct() {
		PlanNode aNode = PlanNodes.distinct(PlanNodes.singleton());
		// The root itself is a DistinctPlanNode, so the finder returns that same instance.
		assertSame(aNode, PlanNodeFinder.find(aNode, DistinctPlanNode.class));
	}
}
