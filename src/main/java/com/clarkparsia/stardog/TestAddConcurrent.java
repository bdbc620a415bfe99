/*
 * Loads RDF/XML files from a directory into one freshly created disk database on an embedded
 * server, using ten threads at once. Only files named "university…owl" are picked. Any existing
 * database of that name is dropped, and the first file is loaded in a single transaction. The
 * threads then share an atomic counter to claim further file indexes. Each thread adds its file
 * through its own connection and transaction, then prints the database size and a load speed.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.index.IndexOptions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * Add independent datasources concurrently into one database using multiple threads
 * </p>
 * 
 */
public class TestAddConcurrent
{
	public static void main(final String[] args) throws Exception
	{
		// Both the database name and the data directory are required.
		if (args.length < 2)
		{
			System.err.println("Usage: " + TestAddConcurrent.class.getSimpleName() + " databaseName dir");
			System.exit(1);
		}

		// Get file list
		final File[] aFiles = new File(args[1]).listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				return name.startsWith("university") && name.endsWith(".owl");
			}
		});

		final String name = args[0];
		System.out.println("Name: " + name);
		System.out.println("Files: " + aFiles.length);

		StardogDBMS.startEmbeddedServer();

		StardogDBMS dbms = StardogDBMS.toEmbeddedServer()
		                              .credentials("admin", "admin".toCharArray())
		                              .login();
		// A failed drop, for example because no such database exists yet, is ignored so that
		// creation can go ahead.
		try
		{
			dbms.drop(name);
		}
		catch (final Exception e)
		{	
		}

		final ConnectionConfiguration aConnConfig = dbms.disk(name)
		                                                .reporter(System.out)
		                                                .set(IndexOptions.DIFF_INDEX_MIN_LIMIT, 100000)
		                                                .set(IndexOptions.DIFF_INDEX_MAX_LIMIT, 10000)
		                                                .create()
		                                                .credentials("admin", "admin");

		dbms.logout();
		
		// initialize database with first file
		final Stopwatch aTime = new Stopwatch().start();
		// The stopwatch started just before this load, so the speeds the threads print include
		// this first file.
		Connection aConn = aConnConfig.connect();
		aConn.begin();
		aConn.add().io().format(RDFFormat.RDFXML).file(aFiles[0]);
		aConn.commit();
		aConn.close();

		// The counter starts at 1 because file 0 is already loaded.
		final AtomicInteger aCount = new AtomicInteger(1);

		final int threadCount = 10;
		for (int i = 0; i < threadCount; i++)
		{
			final int threadId = i;
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						final Random aRandom = new Random();
						while (true)
						{
							// In about one claim in ten, a thread re-adds an already claimed
							// index; otherwise it takes the next new one. With the counter at 5,
							// the random branch picks 0–4 and leaves the counter alone, while the
							// other branch takes 5 and moves the counter to 6.
							final int aFile = aRandom.nextFloat() < 0.1f ? aRandom.nextInt(aCount.get()) : aCount.getAndIncrement();
							// Once the counter passes the last file, a thread stops as soon as it
							// claims an index that is out of range.
							if (aFile >= aFiles.length)
								break;

							final Connection aConn = aConnConfig.connect();
							aConn.begin();
							aConn.add().io().format(RDFFormat.RDFXML).file(aFiles[aFile]);
							aConn.commit();

							if (aRandom.nextBoolean())
							{
							}

							final long aSize = aConn.size();
							// Size divided by elapsed milliseconds gives triples per millisecond,
							// which equals thousands per second. For example, 50,000 triples after
							// 10,000 ms prints 5.0k.
							System.out.format("Thread %d finished, size = %s speed = %1.1fk file = %s%n", threadId, Numbers.readable(aSize),
							                  aSize / (float) aTime.elapsedMillis(), aFiles[aFile]);
							aConn.close();
						}
					}
					catch (final Exception e)
					{
						e.printStackTrace();
						// An exception in any thread prints its stack trace and ends the whole JVM
						// with status 0.
						System.exit(0);
					}
				}
			}.start();
		}

		// This prints as soon as the threads are started. The worker threads are not daemons, so
		// they keep the JVM running until they finish.
		System.out.format("Finished%n");
	}

}
