package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.ToolsTest;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexStrategy;
import com.clarkparsia.stardog.index.StardogIndexLoader;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The disk hash table evaluations, each run through its main.
 */
public class ToolsDhtTest {
	static File newFile(String theName) throws Exception {
		File aFile = File.createTempFile(theName, "");
		aFile.delete();
		return aFile;
	}

	/**
	 * Each subject of the index's S order goes into a new table and is read back from it.
	 */
	@Test
	public void dht4CharSetsPerformance() throws Exception {
		final File aIndex = newFile("tooldht");
		IndexBulkLoader aLoader = TestUtil.getLoaderFactory().createDiskIndexBulkLoader(DiskOptions.diskDefault(aIndex).set(IndexOptions.INDEX_STRATEGY, IndexStrategy.TRIPLES));
		StardogIndexLoader.load(aLoader, new ByteArrayInputStream("<urn:a> <urn:p> <urn:b> . <urn:b> <urn:p> <urn:c> . <urn:b> <urn:q> <urn:a> . <urn:c> <urn:q> \"x\" .".getBytes("UTF-8")), RDFFormat.TURTLE);
		aLoader.build().close();
		final File aTable = newFile("tooldht4");

		String aOut = ToolsTest.out(new Main() { public void run() throws Exception {
			DHT4CharSetsPerformance.main(new String[] { aTable.getPath(), aIndex.getPath() });
		} });
		// as many keys in the table as subjects, and no subject printed as missing
		assertTrue(aOut, aOut.matches("(?s).*\\n3, 3\\n.*"));
		assertFalse(aOut, aOut.contains("Exception"));
	}

	/**
	 * Ten million random keys, each put checked by reading back a random earlier key: a few seconds of it without a
	 * failure.
	 */
	@Test
	public void diskHashTablePerformance() throws Exception {
		String aOut = ToolsTest.runFor(6, DiskHashTablePerformance.class, newFile("tooldhtp").getPath());
		assertTrue(aOut, aOut.matches("(?s).*Seed \\d+.*"));
		assertFalse(aOut, aOut.contains("AssertionError") || aOut.contains("Exception"));
	}
}
