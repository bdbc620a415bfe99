package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.index.ToolsIndexTest;
import com.clarkparsia.stardog.plan.OptimalPlans;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static com.clarkparsia.stardog.ToolsTest.err;
import static com.clarkparsia.stardog.ToolsTest.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The query tools (QueryExecutor, QueryBenchmark, CostEvaluator, SP2BRunner, EvalTest), each run
 * as its usage says on a small database or input the test makes. The tools read fixed paths relative to
 * the working directory: the test writes its input there and removes what it made.
 */
public class ToolsQueryTest {
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/** two rows on DATA */
	private static final String SELECT = "SELECT ?s ?o WHERE { ?s <urn:t:p> ?o }";

	/** one row on DATA, through one join */
	private static final String JOIN = "SELECT ?x ?z WHERE { ?x <urn:t:p> ?y . ?y <urn:t:p> ?z }";

	private static StardogDBMS dbms;

	private final List<File> mCreated = Lists.newArrayList();

	@BeforeClass
	public static void start() throws Exception {
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.login("admin", "admin".toCharArray());

		File aData = File.createTempFile("tools", ".ttl");
		Files.write(DATA, aData, Charsets.UTF_8);
		// QueryExecutor queries the database of this name
		dbms.memory("sp2b5m").create(aData);
		dbms.memory("toolsbench").create(aData);
		// QueryBenchmark connects with the default credentials, those of the user "anonymous"
		dbms.getPermissionManager().addUserPerm("anonymous", ActionType.READ, ResourceType.DATABASE, "toolsbench");
	}

	@AfterClass
	public static void stop() throws Exception {
		dbms.drop("sp2b5m");
		dbms.drop("toolsbench");
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	@After
	public void removeInput() {
		for (int i = mCreated.size() - 1; i >= 0; i--) {
			mCreated.get(i).delete();
		}
	}

	/**
	 * Writes a file at a path relative to the working directory, making (and recording) its missing folders.
	 */
	private File write(String thePath, String theText) throws IOException {
		File aFile = new File(thePath);
		Deque<File> aMissing = new ArrayDeque<File>();
		for (File aDir = aFile.getAbsoluteFile().getParentFile(); !aDir.exists(); aDir = aDir.getParentFile()) {
			aMissing.push(aDir);
		}
		for (File aDir : aMissing) {
			aDir.mkdir();
			mCreated.add(aDir);
		}
		Files.write(theText, aFile, Charsets.UTF_8);
		mCreated.add(aFile);
		return aFile;
	}

	@Test
	public void queryExecutor() throws Exception {
		write("test/data/query.sparql", "# comment lines are dropped\n" + SELECT + "\n");

		String aOut = out(new Main() {
			public void run() throws Exception {
				QueryExecutor.main(new String[0]);
			}
		});

		assertTrue(aOut, aOut.contains("2 results"));
	}

	@Test
	public void queryBenchmark() throws Exception {
		final File aDir = Files.createTempDir();
		Files.write(SELECT, new File(aDir, "q1.sparql"), Charsets.UTF_8);
		Files.write("ASK { <urn:t:c> <urn:t:q> \"x\" }", new File(aDir, "q2.sparql"), Charsets.UTF_8);

		String aErr = err(new Main() {
			public void run() throws Exception {
				QueryBenchmark.main(new String[] { "1", "1", "snarl://local/toolsbench", aDir.getPath() + "/*.sparql" });
			}
		});

		String aRow = "\ttoolsbench\t" + Numbers.readable(3) + "\t";
		assertTrue(aErr, aErr.contains(aRow + "q1\t2\t"));
		assertTrue(aErr, aErr.contains(aRow + "q2\t1\t"));
	}

	@Test
	public void costEvaluator() throws Exception {
		write("test/data/eval/sp2b/sp2b_10k.n3", DATA);
		write("test/data/eval/sp2b/queries/q1.sparql", JOIN);
		File aResults = new File("cost_results.csv");
		mCreated.add(0, aResults);

		CostEvaluator.main(new String[0]);

		// size, joins, expected cardinality, expected cost, actual cardinality, actual cost
		List<String> aLines = Files.readLines(aResults, Charsets.UTF_8);
		assertEquals(aLines.toString(), 1, aLines.size());
		String[] aRow = aLines.get(0).split("\t");
		assertEquals("3", aRow[0]);
		assertEquals("1", aRow[1]);
		// the estimates are those of the join under the projection
		assertTrue(aLines.toString(), Double.parseDouble(aRow[2]) > 0 && Double.parseDouble(aRow[3]) < Double.MAX_VALUE);
		assertEquals(1.0, Double.parseDouble(aRow[4]), 0);
	}

	/**
	 * Only the queries whose file names hold "12b" are timed, each row of the result file under its name.
	 */
	@Test
	public void sp2bRunner() throws Exception {
		final File aIndex = ToolsIndexTest.index(DATA);
		write("test/sp2b/q12b.sparql", JOIN);
		write("test/sp2b/q1.sparql", "not parsed");
		File aResults = new File("sd" + Stardog.VERSION.replace(".", "") + "d_sp2b_5M.txt");
		mCreated.add(aResults);

		SP2BRunner.NUM = 1;
		err(new Main() {
			public void run() throws Exception {
				SP2BRunner.main(new String[] { "test/sp2b", aIndex.getPath() });
			}
		});

		List<String> aLines = Files.readLines(aResults, Charsets.UTF_8);
		assertEquals(2, aLines.size());
		String[] aRow = aLines.get(1).split("\t");
		assertEquals("Q12B", aRow[2]);
		assertEquals("1", aRow[3]);
	}

	/**
	 * The generated plan of the fixed query is run 20 times after 20 runs to warm up.
	 */
	@Test
	public void optimalPlans() throws Exception {
		final File aData = ToolsTest.rdfXml("@prefix b: <http://data.example/baseball/> .\n"
			+ "<urn:r> b:position <urn:first> ; b:team <urn:ari> ; b:player <urn:p> .\n"
			+ "<urn:p> a b:Player ; b:careerBatting <urn:cb> . <urn:cb> b:homeruns 3 .\n"
			+ "<urn:ari> a <http://data.example/baseball/team/Team> . <urn:first> a <http://data.example/baseball/position/Position> .");
		final String[] aOut = new String[1];
		String aErr = err(new Main() {
			public void run() throws Exception {
				aOut[0] = out(new Main() {
					public void run() throws Exception {
						OptimalPlans.main(new String[] { aData.getPath() });
					}
				});
			}
		});

		assertTrue(aErr, aErr.startsWith("Our plan:\n"));
		assertTrue(aOut[0], aOut[0].startsWith("loaded"));
		assertTrue(aOut[0], aOut[0].contains("n: 20\n"));
	}

	/**
	 * The tenth query, of the sequence annotations, is timed.
	 */
	@Test
	public void sbolTest() throws Exception {
		final File aData = ToolsTest.rdfXml("@prefix sbol: <http://sbol.bhi.washington.edu/rdf/sbol.owl#> .\n"
			+ "<urn:a1> a sbol:SequenceAnnotation . <urn:a2> a sbol:SequenceAnnotation . <urn:f1> a sbol:SequenceFeature .");
		String aErr = err(new Main() {
			public void run() throws Exception {
				SBOLTest.main(new String[] { aData.getPath() });
			}
		});

		assertTrue(aErr, aErr.contains("Num results: 2\n"));
	}

	@Test
	public void evalTest() throws Exception {
		write("test/data/data-r2/algebra/data-2.ttl",
		      "@prefix : <http://example/> .\n" +
		      ":x :p 1, 2 .\n" +
		      ":x :q 1, 2 .\n");

		String aErr = err(new Main() {
			public void run() throws Exception {
				EvalTest.main(new String[0]);
			}
		});

		// the FILTER in the OPTIONAL sees ?v unbound: every ?v, ?w pair and no ?v2, on both sides
		assertTrue(aErr, aErr.contains("Results are equal"));
		assertTrue(aErr, aErr.contains("Num results: 4"));
	}
}
