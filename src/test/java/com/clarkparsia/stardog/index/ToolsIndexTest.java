package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.ToolsTest;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.index.disk.store.BPlusTreeSkippingIteratorEval;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.collect.Sets;
import edu.lehigh.swat.bench.uba.Generator;
import edu.lehigh.swat.bench.uba.RDFHandlerWriter;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.helpers.StatementCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;

import static com.clarkparsia.stardog.ToolsTest.number;
import static com.clarkparsia.stardog.ToolsTest.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The index and dictionary tools, each run through its main on an index or input the test makes.
 */
public class ToolsIndexTest {
	static final String FOAF = "@prefix foaf: <http://xmlns.com/foaf/0.1/> .\n"
		+ "<urn:a> foaf:name \"A\" ; foaf:knows <urn:b> .\n"
		+ "<urn:b> foaf:name \"B\" .\n"
		+ "<urn:c> foaf:name \"C\" , \"Cee\" .\n";

	/**
	 * A new disk index of the data, bulk loaded with the given options.
	 */
	static File index(String theData, Metadata theOptions) throws Exception {
		File aDir = new File(theOptions.get(IndexOptions.HOME).toString());
		IndexBulkLoader aLoader = TestUtil.getLoaderFactory().createDiskIndexBulkLoader(theOptions);
		StardogIndexLoader.load(aLoader, new ByteArrayInputStream(theData.getBytes("UTF-8")), RDFFormat.TURTLE);
		aLoader.build().close();
		return aDir;
	}

	public static File index(String theData) throws Exception {
		return index(theData, DiskOptions.diskDefault(newDir()));
	}

	static File newDir() throws Exception {
		File aDir = File.createTempFile("toolidx", "");
		aDir.delete();
		return aDir;
	}

	public static String[] args(Object... theArgs) {
		String[] aArgs = new String[theArgs.length];
		for (int i = 0; i < theArgs.length; i++) {
			aArgs[i] = theArgs[i].toString();
		}
		return aArgs;
	}

	/**
	 * Each value is counted once by its kind; the namespaces of URIs and the datatypes which are not built in are
	 * values of the dictionary too.
	 */
	@Test
	public void printDictInfo() throws Exception {
		final File aDir = index("@prefix : <urn:x:> .\n"
		                        + ":a :p _:b . _:b :p \"plain\" . :a :q \"hello\"@en . :a :r true . :a :s \"v\"^^<urn:dt:t> .");
		String aOut = out(new Main() { public void run() throws Exception { PrintDictInfo.main(args(aDir)); } });
		// urn:x:a, p, q, r, s, the namespace urn:x:, the datatype urn:dt:t and its namespace
		assertTrue(aOut, aOut.contains("Total size   : 13 (13)"));
		assertTrue(aOut, aOut.contains("URI          : 8 (8)"));
		assertTrue(aOut, aOut.contains("BNODE        : 1 (1)"));
		assertTrue(aOut, aOut.contains("LITERAL      : 1 (1)"));
		assertTrue(aOut, aOut.contains("LANG_LITERAL : 1 (1)"));
		assertTrue(aOut, aOut.contains("TYPED_LITERAL: 2 (2)"));
	}

	/**
	 * The tool's fixed pattern is any triple with the predicate foaf:name.
	 */
	@Test
	public void printCardinalityInfo() throws Exception {
		final File aDir = index(FOAF);
		String aOut = out(new Main() { public void run() throws Exception { PrintCardinalityInfo.main(args(aDir)); } });
		assertTrue(aOut, aOut.contains("pattern: null http://xmlns.com/foaf/0.1/name null null"));
		assertEquals(4, number(aOut, "estimate: \\S+ \\((\\d+)\\)"));
		assertEquals(4, number(aOut, "actual  : \\S+ \\((\\d+)\\)"));
	}

	/**
	 * Changes to an index past its differential limit stay in the differential indexes until the index is optimized.
	 */
	@Test
	public void optimizeIndex() throws Exception {
		final File aDir = index(FOAF, DiskOptions.diskDefault(newDir()).set(IndexOptions.DIFF_INDEX_MIN_LIMIT, 0));
		Index aIndex = TestUtil.getIndexIO().read(aDir);
		Indexes.add(aIndex, RDFFormat.TURTLE, new ByteArrayInputStream("<urn:d> <urn:p> <urn:e> . <urn:e> <urn:p> <urn:f> .".getBytes("UTF-8")));
		IndexConnection aConn = aIndex.openConnection();
		aConn.getWriter().begin();
		Indexes.remove(aConn.getWriter(), RDFFormat.TURTLE, new ByteArrayInputStream("<urn:b> <http://xmlns.com/foaf/0.1/name> \"B\" .".getBytes("UTF-8")));
		aConn.getWriter().commit();
		aConn.close();
		aIndex.close();

		String aOut = out(new Main() { public void run() throws Exception { OptimizeIndex.main(args(aDir)); } });
		assertTrue(aOut, aOut.contains("Index Base: 5 Adds: 2 Removes: 1"));
		assertTrue(aOut, aOut.contains("Optimized in "));

		aIndex = TestUtil.getIndexIO().read(aDir);
		try {
			assertFalse(((AbstractIndex) aIndex).getData() instanceof AggregateIndexData);
			assertEquals(6, Indexes.size(aIndex));
		}
		finally {
			aIndex.close();
		}
	}

	@Test
	public void testStatisticsBuild() throws Exception {
		final File aDir = index(FOAF);
		String aOut = out(new Main() { public void run() throws Exception { TestStatisticsBuild.main(args(aDir)); } });
		assertTrue(aOut, aOut.contains("Building stats"));
		assertEquals(5, number(aOut, "Finished in \\S+\\s+(\\d+)"));
		// the subjects with foaf:name alone and the one with foaf:name and foaf:knows
		assertTrue(aOut, aOut.contains("Char Sets: 2"));
		assertTrue(aOut, aOut.contains("Subject Count: 3"));
	}

	/**
	 * Two threads map the values of the generated university into a disk dictionary: each value once, with the
	 * namespaces of the URIs.
	 */
	@Test
	public void testDictionary() throws Exception {
		final File aDir = newDir();
		Set<Statement> aAll = Sets.newHashSet();
		Generator aGenerator = new Generator();
		aGenerator.out = new PrintStream(new ByteArrayOutputStream());
		aGenerator.start(1, 1, 0, 0, new RDFHandlerWriter(aGenerator, new StatementCollector(aAll)));
		Set<Value> aValues = Sets.newHashSet();
		for (Statement aStmt : aAll) {
			for (Value aValue : new Value[] { aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject() }) {
				aValues.add(aValue);
				if (aValue instanceof URI && ((URI) aValue).getLocalName().length() > 0) {
					aValues.add(new URIImpl(((URI) aValue).getNamespace()));
				}
			}
		}

		String aErr = ToolsTest.err(new Main() { public void run() throws Exception { TestDictionary.main(args(aDir, 2, 1)); } });
		assertTrue(aErr, aErr.contains("Parsing finished"));
		assertEquals(aValues.size(), number(aErr, "Finished Mem: .* Size: ([\\d,]+) "));
	}

	/**
	 * The stress test runs until a thread fails: two threads put random keys for a few seconds without a failure.
	 */
	@Test
	public void testMap() throws Exception {
		String aErr = ToolsTest.runFor(5, TestMap.class, newDir().getPath(), "2");
		assertTrue(aErr, aErr.contains("ThreadCount = 2"));
		assertTrue(aErr, aErr.contains("Thread 0 seed = ") && aErr.contains("Thread 1 seed = "));
		assertFalse(aErr, aErr.contains("Exception") || aErr.contains("Error"));
	}

	/**
	 * The schema, read from its fixed path under the working directory, goes into a new database ten statements a
	 * commit.
	 */
	@Test
	public void sizeExplosion() throws Exception {
		final String[] aOut = new String[1];
		ToolsTest.withWorkingFile(ToolsTest.LUBM_SCHEMA_PATH, ToolsTest.LUBM_SCHEMA, new Main() { public void run() throws Exception {
			aOut[0] = out(new Main() { public void run() throws Exception { SizeExplosion.main(new String[0]); } });
		} });
		assertTrue(aOut[0], aOut[0].contains("init size: 0"));
		assertTrue(aOut[0], aOut[0].contains("final size: 13"));
		assertTrue(aOut[0], aOut[0].contains("home: " + Stardog.getHome()));
	}

	/**
	 * The whole SPO index is iterated once, without skipping.
	 */
	@Test
	public void bPlusTreeSkippingIteratorEval() throws Exception {
		final File aDir = index(FOAF);
		String aOut = out(new Main() { public void run() throws Exception { BPlusTreeSkippingIteratorEval.main(args(aDir)); } });
		assertTrue(aOut, aOut.matches("(?s)Picking random Xs\nIterating and skipping\nIteration done in \\d+ ms\n0\n.*"));
	}
}
