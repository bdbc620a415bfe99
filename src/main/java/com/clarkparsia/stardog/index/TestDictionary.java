/*
 * Measures concurrent disk dictionary building from positional arguments: a directory, a worker
 * thread count and a university count. One parser thread generates LUBM statements into a bounded
 * queue and counts each one. Worker threads drain the queue in batches and map each statement's
 * subject, predicate and object into the shared HashDictionary.Builder. After the parser finishes,
 * main enqueues one sentinel, and each worker that meets it puts it back and exits, so a single
 * sentinel stops every worker. The dictionary is built and closed only after all workers have
 * joined.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.dht.dictionary.HashDictionary;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.util.OSUtil;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import edu.lehigh.swat.bench.uba.Generator;
import edu.lehigh.swat.bench.uba.RDFHandlerWriter;

import info.aduna.io.FileUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.lang.mutable.MutableLong;
import org.openrdf.model.Statement;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.helpers.RDFHandlerBase;

public class TestDictionary {
	public static void main(String[] args) throws Exception {
		// The directory is deleted and recreated so each run starts with an empty dictionary.
		File dir = new File(args[0]);
		if (dir.exists()) {
			FileUtil.deltree(dir);
		}
		dir.mkdirs();
		
		int threadCount = Integer.parseInt(args[1]);
		int universityCount = Integer.parseInt(args[2]);
		
		HashDictionary.Builder dict = new HashDictionary.Builder(new DiskDirectory(new File(dir, "dht"),new ChannelFile.Factory()));
		// sentinel telling the worker threads that parsing is done
		final Statement END_STMT = Values.statement(RDF.TYPE,RDF.TYPE,RDF.TYPE);
		// The 100000 bound makes the parser block in put whenever the workers fall behind, which
		// caps memory use.
		final ArrayBlockingQueue<Statement> stmts = new ArrayBlockingQueue<Statement>(100000);
		final MutableLong count = new MutableLong(0);
		
		Thread parserThread = new Thread() {
			@Override
			public void run() {
				Generator generator = new Generator();
				generator.start(universityCount, 1, 0, 0, new RDFHandlerWriter(generator, new RDFHandlerBase() {
					public void handleStatement(Statement st) throws RDFHandlerException {
						count.increment();
						try {
							stmts.put(st);
						} catch (InterruptedException e) {
							throw new RDFHandlerException(e);
						}
					}
				}));
			}
		};
		parserThread.start();

		System.err.println("ThreadCount = " + threadCount);
		Stopwatch stopwatch = new Stopwatch().start();
		
		final int reportInterval = 1000000;
		
		Thread[] threads = new Thread[threadCount];		
		for (int thread = 0; thread < threadCount; thread++) {
			final int threadId = thread;
			
			threads[thread] = new Thread(String.valueOf(thread)) {
				int batchCount = 1000;
				long lastReportedTotalTime = 0;
				long nextReportSize = reportInterval;
				List<Statement> localStmts = Lists.newArrayListWithCapacity(batchCount);
				
				public void run() {
					try {
						while (true) {
							// drainTo does not wait; when the queue is empty, take blocks for one
							// statement so the loop does not spin.
							int n = stmts.drainTo(localStmts,batchCount);

							if (n == 0) {
								localStmts.add(stmts.take());
							}
							
							for (Statement stmt : localStmts) {
								// The check is by identity, so only the sentinel object stops the
								// worker, not a generated statement that merely equals it.
								if (stmt == END_STMT) {
									// put the sentinel back so the other threads see it too
									stmts.put(stmt);
									return;
								}

								dict.map(stmt.getSubject());
								dict.map(stmt.getPredicate());
								dict.map(stmt.getObject());
							}

							localStmts.clear();
							
							// Only thread 0 reports, and it uses the parser's statement count, not
							// the dictionary size; every time that count passes another million,
							// it prints the total rate and the rate over the last million.
							if (threadId == 0) {
								long size = count.longValue();
								if (size >= nextReportSize) {
									long totalTime = stopwatch.elapsedMillis();
									long lastBatchTime = totalTime - lastReportedTotalTime;
									System.err.format(
											"%nDict Size: %s Queue size: %s JVM Mem: %s OS Mem: %s Total Time: %s (%1.1f) Last Time: %s (%1.1f)%n%n",Numbers.readable(size)
											,Numbers.readable(stmts.size())
											,Memory.readable(Memory.used()),Memory.readable(OSUtil.getNativeMemory().mResidentMem)
											,DurationFormat.LONG.format(totalTime),(float)size/totalTime
											,DurationFormat.LONG.format(lastBatchTime),(float)(reportInterval)/lastBatchTime);
									
									lastReportedTotalTime = totalTime;
									nextReportSize += reportInterval;
								}
							}
						}
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			
			threads[thread].start();
		}

		parserThread.join();
		System.err.println("Parsing finished");
		// The sentinel goes in only after the parser joins, so it follows every real statement in
		// the queue.
		stmts.put(END_STMT);
		for (Thread thread : threads) {
			thread.join();
			System.err.println("Thread finished: " + thread);
		}
		
		long totalTime = stopwatch.elapsedMillis();
		System.err.format("%nFinished Mem: %s Size: %,d Time: %s Speed: %1.1f%n", Memory.readable(Memory.used()), dict.size(),
						  DurationFormat.LONG.format(totalTime), (float)dict.size() / totalTime);
		dict.build().close();
	}
}
