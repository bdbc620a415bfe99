package com.clarkparsia.stardog;

import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.StardogKernel.KernelDatabaseConnection;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.google.common.collect.Iterators;
import org.junit.Test;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The kernel's jobs, through the kernel that the program's injector builds, behind the test licence.
 */
public class KernelTest {
	private static final String DATA = "@prefix : <urn:t:> . :a :p :b . :b :p :c . :c :q \"x\" .";

	/**
	 * The kernel, with the super user logged in: as in the servers, a job ends by logging out.
	 */
	static StardogKernel kernel() throws Exception {
		StardogKernel aKernel = Stardog.getInjected(StardogKernel.class);
		aKernel.login("127.0.0.1", "admin", "admin".toCharArray());
		return aKernel;
	}

	static File turtle(String theData) throws Exception {
		File aFile = File.createTempFile("data", ".ttl");
		FileWriter aWriter = new FileWriter(aFile);
		aWriter.write(theData);
		aWriter.close();
		return aFile;
	}

	static long size(String theDb) throws Exception {
		KernelDatabaseConnection aConn = kernel().getConnection(theDb, new Properties(), null, true);
		try {
			return aConn.size();
		}
		finally {
			aConn.close();
		}
	}

	@Test
	public void createListDrop() throws Exception {
		kernel().disk("kdisk").create(turtle(DATA));
		kernel().memory("kmem").create(turtle(DATA));
		assertTrue(kernel().list().containsAll(java.util.Arrays.asList("kdisk", "kmem")));
		assertEquals(3, size("kdisk"));
		assertEquals(3, size("kmem"));
		kernel().deleteDb("kmem");
		assertFalse(kernel().list().contains("kmem"));
	}

	@Test
	public void addQueryCommitRollback() throws Exception {
		kernel().disk("ktx").create();
		KernelDatabaseConnection aConn = kernel().getConnection("ktx", new Properties(), null, false);
		aConn.begin();
		aConn.add(StatementSources.fromStream(RDFFormat.TURTLE, new ByteArrayInputStream(DATA.getBytes("UTF-8"))));
		aConn.commit();
		assertEquals(3, aConn.size());

		aConn.begin();
		aConn.add(StatementSources.fromStream(RDFFormat.NTRIPLES, new ByteArrayInputStream("<urn:t:z> <urn:t:p> <urn:t:y> .\n".getBytes("UTF-8")), new URIImpl("urn:t:g")));
		aConn.rollback();
		assertEquals(3, aConn.size());

		TupleQueryResult aResult = aConn.createQuery("select ?x where { ?x <urn:t:p> ?y }", null).executeSelect();
		assertEquals(2, Iterators.size(AdunaIterations.iterable(aResult).iterator()));
		aConn.close();
	}
}
