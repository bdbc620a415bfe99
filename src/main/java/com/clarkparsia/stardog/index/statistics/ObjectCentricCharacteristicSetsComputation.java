/*
 * Computes per-object counts for every characteristic set in two steps. First the empty-set
 * computation scans the index and returns the sets it found. Then five worker tasks share that
 * list, each taking one set at a time, reading the set's object values and run-length counting
 * them into an object-to-count map. Each finished set and its map go through a blocking queue to
 * one persister thread, which attaches the counts and adds the set to the collector. A null pair
 * put after all workers finish stops the persister, and the caller waits for it before returning.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.common.util.concurrent.ParallelTaskExecutor;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectCentricCharacteristicSetsComputation {

	protected static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricCharacteristicSetsComputation.class);

	public void compute(IndexReader index, 
			AbstractCharacteristicSets collector,
	        ProgressMonitor monitor) {
		Collection<AbstractCharacteristicSet> pendingSets = new ObjectCentricEmptyCharacteristicSetComputation().compute(index, collector, monitor);
		
		// Each set advances this monitor twice, once when a worker finishes counting it and once
		// when the persister stores it, so 10 sets give a maximum of 20.
		ProgressMonitor monitor2 = new ProgressMonitor.Builder("Computing statistics. Phase 2 of 3").maxProgress(pendingSets.size() * 2).build(); 

		// Every pending set yields exactly one pair, so a capacity equal to the set count holds
		// all worker output even if the persister falls behind.
		final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue = new ArrayBlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>>(pendingSets.size());

		Runnable persister = new ObjectCountPersisterTask2(collector, queue, monitor2);
		Thread t = new Thread(persister, "Stardog.Stats.ObjCountPersister");
		// The persister starts before any worker so pairs are drained as soon as they are
		// produced.
		t.start();
		
		try {
			Timer timer = new Timer("char_set_obj.compute");
			timer.start();

			ParallelTaskExecutor executor = new ParallelTaskExecutor();
			// A copy of the pending sets that the workers shrink as they take work; all five share
			// this one list.
			List<AbstractCharacteristicSet> list = Lists.newArrayList(pendingSets);
			try {
				for(int i = 0; i < 5; i++) {
					executor.submit(new ComputeObjectCounts2(collector, list, monitor2, queue));
				}
				executor.waitUntilComplete();
			} catch (InterruptedException e) {
				throw new RuntimeException("Parallel statistics computations failed");
			}
			catch (ExecutionException e) {
				throw new RuntimeException("Parallel statistics computations failed");
			}
			finally {
				executor.shutdown();
			}
			timer.stop();
			LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
		}
		finally {
			// Runs even when the workers fail: the stop marker goes in after every worker pair, so
			// the persister stores all of them first, then the join waits for it before the
			// monitor is stopped.
			poisonQueue(queue);
			joinThread(t);
			monitor2.stop();
		}
	}
	

	
	private void poisonQueue(
			BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue) {
		try {
			// A pair whose first element is null is the stop marker the persister checks for.
			queue.put(Pair.create((AbstractCharacteristicSet)null, (LongIntOpenHashMap)null));
		} catch (InterruptedException e1) {
		}
	}
	
	private void joinThread(Thread t) {
		try {
			t.join();
		} catch (InterruptedException e1) {
		}
	}
	
	/**
	 * The single consumer of the queue, so setObjectCounts and collector.add are only ever called
	 * from this one thread.
	 */
	private static class ObjectCountPersisterTask2 implements Runnable {
		
		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue;
		private final AbstractCharacteristicSets collector;
		private final ProgressMonitor monitor;

		ObjectCountPersisterTask2(
				AbstractCharacteristicSets collector,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue,
				ProgressMonitor monitor) {
			this.queue = queue;
			this.collector = collector;
			this.monitor = monitor;
		}

		@Override
		public void run() {
			try {
					Timer timer = new Timer("char_set_obj.persist"); 
					while (true) {
						Pair<AbstractCharacteristicSet, LongIntOpenHashMap> pair = queue.take();
						// The null pair put by poisonQueue ends the loop; real pairs always carry
						// a set.
						if (pair.first == null) {
							LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
							break;
						}
						
						timer.start();

						pair.first.setObjectCounts(pair.second);
						collector.add(pair.first);
						monitor.increment(1);
						
						timer.stop();
					}
			} catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
	}
	
	/**
	 * One of several workers that pull sets from the shared list until it is empty, then return.
	 */
	private static class ComputeObjectCounts2 implements Callable<Object> {

		private final AbstractCharacteristicSets collector;
		private final List<AbstractCharacteristicSet> pendingSets;
		private final ProgressMonitor monitor;
		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue; 

		public ComputeObjectCounts2(AbstractCharacteristicSets collector, List<AbstractCharacteristicSet> list, ProgressMonitor monitor, BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue) {
			this.collector = collector;
			this.pendingSets = list;
			this.monitor = monitor;
			this.queue = queue;
		}
		
		@Override
		public Object call() throws Exception {
			while (true) {
				AbstractCharacteristicSet set;
				// Removal is done under the list's lock so two workers can never take the same set
				// or both see one last element.
				synchronized(pendingSets) {
					if (pendingSets.isEmpty()) 
						return null;
					set = pendingSets.remove(0);
				}
				
				LongIterator oitr = this.collector.objectIterator(set);
				
				// Run-length count over object values; runs of an equal value are summed. For
				// example, 3,3,7 gives {3:2, 7:1}. The -1 start marks "no value yet". A set with
				// no objects yields the single entry -1 -> 0.
				long n = -1, count = 0;
				LongIntOpenHashMap map = new LongIntOpenHashMap();
				while (oitr.hasNext()) {
					long m = oitr.next();
					if (n < 0)
						n = m;
					if (m != n) {
						map.addTo(n, (int)count);
						count = 0;
						n = m;
					}
					count++;
				}
				monitor.increment(1);
				map.addTo(n, (int)count);
				// Blocks only if the queue is full, handing the set and its finished map to the
				// persister.
				queue.put(Pair.create(set, map));
			}
	    }
   }
}
