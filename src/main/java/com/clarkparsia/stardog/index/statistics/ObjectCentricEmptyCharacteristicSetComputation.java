/*
 * Finds the characteristic sets of the data by scanning the SPO index in order and grouping
 * consecutive quads by subject. For each subject it counts triples per property, and the sorted
 * set of properties forms a signature used to look up an existing set or create one with a
 * distinct count of 1. Each subject's objects, paired with a running triple counter, go through a
 * bounded queue to a consumer thread that adds them to the set through the collector. A null pair
 * stops that thread once the scan ends, and the distinct sets found are returned.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.TertiaryIndex;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectCentricEmptyCharacteristicSetComputation extends AbstractEmptyCharacteristicSetComputation {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricEmptyCharacteristicSetComputation.class);
	  
	@Override
	protected Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(
	        IndexReader index,
	        AbstractCharacteristicSets collector, ProgressMonitor monitor) {
		// Subject and property ids are taken as non-negative, so -1 means no quad has been seen
		// yet.
		long curSubject = -1, nextSubject;
		long nextProperty, curProperty = -1, count = 0;
		Map<Signature, AbstractCharacteristicSet> cSets = Maps.newHashMap();
		TertiaryIndex spo = index.getTertiaryIndex(IndexOrder.SPO);

		// A capacity of 500 subjects bounds memory: the scan blocks on put while the consumer
		// thread lags behind.
		final BlockingQueue<Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>>> queue = new ArrayBlockingQueue<Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>>>(500);
		Runnable persister = new AssociateObjectsWithCharSetTask(collector, queue, monitor);
		Thread t = new Thread(persister, "Stardog.Stats.AssocObj");
		t.start();

		try {
			LongIntOpenHashMap objects = new LongIntOpenHashMap();
			List<Pair<Long, Long>> uniqueObjects = Lists.newArrayList();
			long objCounter = 0;

			for (Quad next : spo) {
				nextSubject = next.getX();
				nextProperty = next.getY();

				// Monitor.
				monitor.increment(1);
				// Let's figure out if this is a new subject or if it's a property
				// of the current subject.
				// Fill in the first subject.
				if (curSubject < 0) {
					curSubject = nextSubject;
					curProperty = nextProperty;
				}
				// Relies on SPO order, where subjects ascend, so a larger subject means the
				// previous subject is finished.
				if (nextSubject > curSubject) {
					// new subject found
					objects.put(curProperty, (int)count);
					count = 0;
					curProperty = nextProperty;

					// Signature sorts the keys, so the map's key order does not matter; for
					// example, a subject with (p1,a),(p1,b),(p2,c) gives {p1:2, p2:1} and the
					// signature [p1,p2].
					AbstractCharacteristicSet cset = cSets.get(new Signature(objects.keys().toArray()));
					if (cset == null) {
						// A new set starts with a distinct count of 1; an existing one counts one
						// more subject and adds this subject's per-property counts to its totals.
						cset = collector.createNewCharacteristicSet(1, objects);
						cSets.put(cset.getSignature(), cset);
					}
					else {
						cset.incrementDistinct();
						cset.addPropertyCounts(objects);
					}
					try {
						queue.put(Pair.create(cset, uniqueObjects));
					} catch (InterruptedException e) {
						System.err.println("Interrupted 1");
					}

					// New map and list instead of clearing, since the previous ones were just
					// handed to the set and to the consumer thread.
					objects = new LongIntOpenHashMap();
					curSubject = nextSubject;
					curProperty = next.getY();
					uniqueObjects = Lists.newArrayList();
				}
				// A property change within the same subject closes the count for the previous
				// property.
				if(next.getY() != curProperty) {
					objects.put(curProperty, (int)count);
					count = 0;
					curProperty = next.getY();
				}
				count++;
				// A running counter over all quads, starting at 1 for the first, passed with each
				// object as its id.
				objCounter++;
				uniqueObjects.add(Pair.create(next.getZ(), objCounter));
			}

			// A subject is only flushed when the next one begins, so the final subject is handled
			// here. An empty index has no subject, so no set is created for it.
			if (curSubject < 0) return cSets.values();
			objects.put(curProperty, (int)count);
			// Find the local instance of the characteristic set.
			AbstractCharacteristicSet cset = cSets.get(new Signature(objects.keys().toArray()));
			if (cset == null) {
				cset = collector.createNewCharacteristicSet(1, objects);
				cSets.put(cset.getSignature(), cset);
			}
			else {
				cset.incrementDistinct();
				cset.addPropertyCounts(objects);
			}
			try {
				queue.put(Pair.create(cset, uniqueObjects));
			} catch (InterruptedException e) {
				System.err.println("Interrupted 1");
			} 
		}
		finally {
			// Runs even on the early return for an empty index, so the consumer thread is always
			// stopped and joined.
			poisonQueue(queue);
			joinThread(t);
		}

		return cSets.values();
	}

	private void poisonQueue(
			BlockingQueue<Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>>> queue) {
		try {
			queue.put(Pair.create((AbstractCharacteristicSet)null, (List<Pair<Long, Long>>)null));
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
	 * The single consumer of the queue, calling addObjectToCharacteristicSet for every object of
	 * every subject in the order the scan produced them.
	 */
	private static class AssociateObjectsWithCharSetTask implements Runnable {
		private final BlockingQueue<Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>>> queue;
		private final AbstractCharacteristicSets collector;
		private final ProgressMonitor monitor;

		AssociateObjectsWithCharSetTask(
				AbstractCharacteristicSets collector, 
				BlockingQueue<Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>>> queue,
				ProgressMonitor monitor) {
			this.queue = queue;
			this.collector = collector;
			this.monitor = monitor;
		}
		
		@Override
		public void run() {
			try {
					Timer timer = new Timer("char_set.obj_assoc");
					while (true) {
						Pair<AbstractCharacteristicSet, List<Pair<Long, Long>>> pair = queue.take();
						// The null pair from poisonQueue marks the end of the scan.
						if (pair.first == null) {
							LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
							break;
						}

						for(Pair<Long, Long> next : pair.second) {
							timer.start();
							collector.addObjectToCharacteristicSet(pair.first, next.first, next.second);
							timer.stop();
							// Monitor.
							monitor.increment(1);
						}
					}
			} catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
	}
}
