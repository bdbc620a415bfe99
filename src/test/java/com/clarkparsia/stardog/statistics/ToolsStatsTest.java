package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The statistics evaluators of 003. Their mains read data or an index from fixed folders outside the
 * working directory (StatsEvaluator: /Users/..., StatsAccuracyEvaluator: /home/...), so only the evaluation
 * that StatsAccuracyEvaluator's main runs can run here, on an index of the test's own.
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
		IndexBulkLoader aLoader = TestUtil.createMemLoader();
		StardogIndexLoader.load(aLoader, new ByteArrayInputStream(DATA.getBytes("UTF-8")), RDFFormat.TURTLE);
		Index aIndex = aLoader.build();

		PrintStream aOld = System.out;
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true, "UTF-8"));
		try {
			StatsAccuracyEvaluator.evalSP2BQ6(aIndex);
		}
		finally {
			System.setOut(aOld);
		}

		String aOut = aBytes.toString("UTF-8");
		assertTrue(aOut, aOut.startsWith("Correct: 0.0; estimated: "));
		double aEstimate = Double.parseDouble(aOut.substring("Correct: 0.0; estimated: ".length()).trim());
		// every pattern matches, so the join is estimated to have results, no more than the patterns' product
		assertTrue(aOut, aEstimate > 0 && aEstimate <= 2 * 2 * 2 * 1);
	}
}
