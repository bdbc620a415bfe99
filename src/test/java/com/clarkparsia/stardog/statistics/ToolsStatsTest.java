package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.ToolsTest;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.index.ToolsIndexTest;
import info.aduna.io.FileUtil;
import org.junit.Test;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.clarkparsia.stardog.ToolsTest.out;
import static com.clarkparsia.stardog.index.ToolsIndexTest.args;
import static org.junit.Assert.assertTrue;

/**
 * The statistics evaluators, each run through its main on data the test makes.
 */
public class ToolsStatsTest {
	/** two documents, issued, with a creator, typed with a subclass of foaf:Document */
	private static final String DATA =
		"@prefix dc: <http://purl.org/dc/elements/1.1/> . @prefix dcterms: <http://purl.org/dc/terms/> .\n" +
		"@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . @prefix : <urn:t:> .\n" +
		":Article rdfs:subClassOf <http://xmlns.com/foaf/0.1/Document> .\n" +
		":d1 a :Article ; dcterms:issued \"1990\" ; dc:creator :p1 .\n" +
		":d2 a :Article ; dcterms:issued \"1991\" ; dc:creator :p2 .\n";

	@Test
	public void statsAccuracyEvaluator() throws Exception {
		final File aDir = ToolsIndexTest.index(DATA);
		String aOut = out(new Main() { public void run() throws Exception { StatsAccuracyEvaluator.main(args(aDir)); } });

		Matcher aMatcher = Pattern.compile("Correct: 0\\.0; estimated: (\\S+)\n").matcher(aOut);
		assertTrue(aOut, aMatcher.lookingAt());
		double aEstimate = Double.parseDouble(aMatcher.group(1));
		// every pattern matches, so the join is estimated to have results, no more than the patterns' product
		assertTrue(aOut, aEstimate > 0 && aEstimate <= 2 * 2 * 2 * 1);
	}

	/**
	 * The data is loaded into a new disk index in the folder TEST_SUITE of the working directory.
	 */
	@Test
	public void statsEvaluator() throws Exception {
		final File aData = ToolsTest.rdfXml(DATA);
		File aDir = new File("TEST_SUITE");
		try {
			String aOut = out(new Main() { public void run() throws Exception { StatsEvaluator.main(args(aData)); } });
			assertTrue(aOut, aOut.endsWith("Loading data...\nData loaded, getting some signature.... \n"));
			assertTrue(aDir.list().length > 0);
		}
		finally {
			FileUtil.deltree(aDir);
		}
	}
}
