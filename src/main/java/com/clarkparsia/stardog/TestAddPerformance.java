package com.clarkparsia.stardog;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;

import java.io.File;
import java.io.FilenameFilter;

import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * Add datasources into one database over a given number of commits and report the load speed
 * </p>
 * 
 */
public class TestAddPerformance
{
	public static void main(final String[] args) throws Exception
	{
		// Exactly four arguments are required: server URL, database name, commit count and
		// directory.
		if (args.length != 4)
		{
			System.err.println("Usage: " + TestAddPerformance.class.getSimpleName() + " serverURL databaseName numCommits dir");
			System.exit(1);
		}

		final String server = args[0];
		final String name = args[1];
		final int numCommits = Integer.parseInt(args[2]);
		final String aDir = args[3];

		final File[] aFiles = new File(aDir).listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				return name.startsWith("university") && name.endsWith(".owl");
			}
		});

		final int numFiles = aFiles.length;
		// Integer division sets the batch size, for example 25 files over 10 commits gives 2 per
		// commit. With fewer files than commits it is 1, and the f < numFiles guard leaves the
		// later commits empty. A commit count of 0 throws ArithmeticException here.
		final int filePerCommit = Math.max(1, numFiles / numCommits);

		System.out.println("Name: " + name);
		System.out.println("Commits: " + numCommits);
		System.out.println("Files: " + aFiles.length);

		if (server.equals("snarl://local/"))
			StardogDBMS.startEmbeddedServer();

		StardogDBMS dbms = StardogDBMS.toServer(server).credentials("admin", "admin".toCharArray()).login();
		// A failed drop, for example of a database that does not exist, is ignored.
		try
		{
			dbms.drop(name);
		}
		catch (final Exception e)
		{	
		}

		final ConnectionConfiguration aConnConfig = dbms.disk(name)
		                                                .reporter(System.out)
		                                                .create()
		                                                .credentials("admin", "admin");

		Connection aConn = aConnConfig.connect();
		try
		{
			dbms.logout();

			final Timer timer = new Timer();
			System.out.format("%2s %s\t%s\t%s\t%s\t%s\t%s%n",
			                  "N", "Total triples", "Total time", "Avg Speed (K t/s)", "Commit size", "Commit time", "Commit Speed (K t/s)");

			int f = 0;
			for (int i = 0; i < numCommits; i++)
			{
				timer.start();

				// The size is read before and after the commit, so the difference is the number of
				// triples this commit added.
				final long beginSize = aConn.size();

				aConn.begin();
			
				for (int j = 0; j < filePerCommit && f < numFiles; j++)
					aConn.add().io().format(RDFFormat.RDFXML).file(aFiles[f++]);

				aConn.commit();
			
				final long endSize = aConn.size();

				final long time = timer.stop();
				final long size = endSize - beginSize;

				// Dividing triples by the timer values gives the figures that the header labels as
				// thousands of triples per second.
				System.out.format("%2d %,12d %18s %12.1f %,17d %17s %12.1f%n",
				                  +i, endSize, DurationFormat.LONG.format(timer.getTotal()), endSize / (float) timer.getTotal(),
				                  size, DurationFormat.LONG.format(time), size / (float) time);
			}

			final long size = aConn.size();

			System.out.format("Loading %d triples finished in %s (%1.1fK triples/sec)%n", size, timer.format(), size / (float) timer.getTotal());
		}
		finally
		{
			// The connection is closed, and an embedded server stopped, even when loading fails.
			aConn.close();

			if (server.equals("snarl://local/"))
				StardogDBMS.stopEmbeddedServer();
		}
	}
}
