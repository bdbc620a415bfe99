package com.clarkparsia.stardog;

import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.File;
import java.util.Arrays;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * Convenience class to create a Stardog database with filenames as named graph identifiers
 */
public class CreateWithContexts {
	public static void main(final String[] theArgs) throws Exception{
		// At least a database name and one file are required; otherwise the program prints usage
		// and exits with status 1.
		if(theArgs.length < 2) {
			System.err.println("Usage: " + CreateWithContexts.class.getSimpleName() + " databaseName file+");
			System.exit(1);
		}

		Function<File, Resource> contexts = new Function<File, Resource>() {
			@Override
			public Resource apply(final File theFile) {
				// File.toURI gives an absolute file: URI, so the same relative path maps to
				// different graphs from different working directories.
				return StardogValueFactory.instance().createURI(theFile.toURI().toString());
			}
		};
		// Arguments from index 1 up to the end become the data files.
		File[] aFiles = Iterators.toArray(Iterators.transform(ArrayUtil.iterator(theArgs, 1, theArgs.length), new Function<String, File>() {
			@Override
			public File apply(final String aName) {
				return new File(aName);
			}
		}), File.class);

		String name = theArgs[0];

		System.out.println("Name: " + name);
		System.out.println("Files: " + Arrays.toString(aFiles));

		Timer timer = new Timer();
		timer.start();

		StardogDBMS dbms = StardogDBMS.toServer("snarl://localhost/").credentials("admin","admin".toCharArray()).login();
		Connection aConn = dbms.disk(name).reporter(System.out).create(contexts, aFiles).connect();
		// Logout happens once the connection is open, and the connection keeps being used
		// afterwards.
		dbms.logout();

		// The timed span covers login, creation and bulk load; the schema load below is outside
		// it.
		timer.stop();

		long size;
		try {
			aConn.begin();
			try {
				aConn.add().io().context(Values.uri("urn:schema")).format(RDFFormat.RDFXML).file(new File("test/data/eval/lubm/lubmSchema.owl"));
				aConn.commit();
			}
			catch (Exception e) {
				// Rollback undoes the schema add when add or commit throws; the exception is then
				// rethrown.
				aConn.rollback();
				throw e;
			}

			// The size counts the schema triples too, although the rate uses the earlier timer.
			size = aConn.size();
		}
		finally {
			aConn.close();
		}

		System.out.format("Loading %d triples finished in %s (%1.1fK triples/sec)%n", size,timer.format(),(float)size/timer.getTotal());
	}
}
