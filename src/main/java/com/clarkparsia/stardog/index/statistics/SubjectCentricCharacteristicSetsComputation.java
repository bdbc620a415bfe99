/*
 * Computes per-set object counts for characteristic sets in parallel.
 * SubjectCentricEmptyCharacteristicSetComputation first builds the empty sets, and these are split
 * into groups on a shared queue. Five worker callables poll groups, merge each set's subject
 * iterator against a subject-ordered index and add up a count per y value for every set. Finished
 * maps go through a bounded queue to one persister thread, which attaches them to their sets and
 * adds the sets to sets. The persister stops only on a pair whose first element is null, so
 * signalEnd runs on every exit path of compute.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.PairSelector;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformer;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformers;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectCentricCharacteristicSetsComputation {
	protected static final Logger LOGGER = LoggerFactory.getLogger(SubjectCentricCharacteristicSetsComputation.class);

	public void compute(final IndexReader reader, final AbstractCharacteristicSets sets, ProgressMonitor monitor) {
		// A usable SOC order selects the binary-index workers, whose quads add their z value to a
		// count; otherwise the tertiary-index workers add 1 per quad.
		boolean binary = IndexUtils.selectOrder(reader, IndexOrder.SOC) != null;
		long numSubjects = EstimateCardinality.getCardinality(reader, IndexOrder.S);
		long numQuads = EstimateCardinality.getCardinality(reader, IndexOrder.SO);

		SubjectCentricEmptyCharacteristicSetComputation comp = new SubjectCentricEmptyCharacteristicSetComputation();
		Collection<AbstractCharacteristicSet> emptyCharSets;
		emptyCharSets = comp.compute(reader, sets, monitor);
		final BlockingQueue<List<AbstractCharacteristicSet>> queue = partitionSets(emptyCharSets, numSubjects, numQuads);
		// With capacity 10, workers block on put when the persister falls behind, which bounds how
		// many finished maps are held at once.
		BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> persistQueue = new LinkedBlockingQueue<>(10);
		ObjectCountPersisterTask rt = new ObjectCountPersisterTask(sets, persistQueue, monitor);
		final Thread thread = new Thread(rt, "Stardog.Stats.ObjCountPersister");
		thread.start();
		Timer timer = new Timer("char_set_obj.compute");
		timer.start();

		try {
			final ExecutionGroup g = ExecutionGroup.concurrent();
			// Each worker is a separate instance, so the iterator field it resets for every group
			// is not shared between threads.
			for (int i = 0; i < 5; ++i) {
				g.add(binary ? new ComputeObjectCountsWithBinaryIndex(reader, sets, queue, monitor, persistQueue)
					: new ComputeObjectCountsWithTertiaryIndex(reader, sets, queue, monitor, persistQueue));
			}
			g.executeAndWait();
		}
		catch (InterruptedException e) {
			// The end marker is still sent so the persister can leave its take loop before the
			// exception propagates.
			signalEnd(persistQueue);
			timer.stop();
			throw new RuntimeException("Parallel statistics computations failed", e);
		}
		catch (ExecutionException e) {
			signalEnd(persistQueue);
			timer.stop();
			throw new RuntimeException("Parallel statistics computations failed", e);
		}

		// The marker goes in only after every worker has returned, so no result can be queued
		// behind it.
		signalEnd(persistQueue);
		joinThread(thread);
		timer.stop();
		LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
	}

	private void signalEnd(BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> persistQueue) {
		try {
			// A pair of nulls is the end marker that ObjectCountPersisterTask checks for; an
			// interrupt while putting it is swallowed.
			persistQueue.put(Pair.create((AbstractCharacteristicSet) null, (LongIntOpenHashMap) null));
		}
		catch (InterruptedException e1) {
		}
	}

	private void joinThread(final Thread thread) {
		try {
			thread.join();
		}
		catch (InterruptedException e) {
		}
	}

	// generates lists of characteristic sets that balance # of subjects & # of quads
	private BlockingQueue<List<AbstractCharacteristicSet>> partitionSets(Collection<AbstractCharacteristicSet> emptyCharSets,
			long numSubjects, long numQuads) {
		final long maxQuadsPerGroup = 50000;
		final long maxSubsPerGroup = 100;

		// This is integer division: 1,000 quads over 300 subjects gives 3. When numSubjects is
		// zero or numQuads is smaller than it, the average is 0, every shouldInc is 0, g1 stays 0
		// and all sets land in one group.
		final long avgQuadsPerSubject = numSubjects == 0 ? 0 : numQuads / numSubjects;

		List<List<AbstractCharacteristicSet>> groups = Lists.newArrayList();
		long g1 = 0, g2 = 0;
		groups.add(Lists.<AbstractCharacteristicSet> newArrayList());
		for (AbstractCharacteristicSet s : emptyCharSets) {
			List<AbstractCharacteristicSet> subgroup = null;
			final long shouldInc = s.getDistinct() * avgQuadsPerSubject;
			// && binds tighter than ||, so a set joins the current group when it fits both the
			// quad and the set limits, or when the group's estimated quads are still zero. Example
			// with an average of 10: a set of 3,000 subjects adds 30,000 to an empty group; a
			// second such set would reach 60,000 > 50,000, so it opens a new group with g1 =
			// 30,000.
			if (g1 + shouldInc <= maxQuadsPerGroup && g2 <= maxSubsPerGroup || g1 <= 0) {
				subgroup = groups.get(groups.size() - 1);
				g1 += shouldInc;
				g2++;
			}
			else {
				g1 = shouldInc;
				g2 = 0;
				subgroup = Lists.newArrayList();
				groups.add(subgroup);
			}
			subgroup.add(s);
		}
		// The queue is built already holding every group, including the initial list even when
		// emptyCharSets is empty. Workers only poll it.
		return new ArrayBlockingQueue<>(groups.size(), false, groups);
	}

	private static class ObjectCountPersisterTask implements Runnable {
		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue;
		private final AbstractCharacteristicSets sets;
		private final ProgressMonitor monitor;

		ObjectCountPersisterTask(AbstractCharacteristicSets sets, BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> queue,
				ProgressMonitor monitor) {
			this.queue = queue;
			this.sets = sets;
			this.monitor = monitor;
		}

		@Override
		public void run() {
			try {
				Timer timer = new Timer("char_set_obj.persist");
				while (true) {
					Pair<AbstractCharacteristicSet, LongIntOpenHashMap> count = queue.take();
					if (count.first == null) break;
					timer.start();
					count.first.setObjectCounts(count.second);
					sets.add(count.first);
					monitor.increment(count.first.getDistinct());
					timer.stop();
				}
				LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
			}
			catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
	}

	/**
	 * Base worker. Subclasses choose the index, the transformer that reads x and y from its quads,
	 * and the amount each quad adds to a count.
	 */
	private static abstract class ComputeObjectCounts implements Callable<Object> {
		protected final IndexReader mReader;
		private final AbstractCharacteristicSets sets;
		private final BlockingQueue<List<AbstractCharacteristicSet>> queue;
		private final ProgressMonitor monitor;
		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> resultQueue;

		protected final IndexOrder mOrder;
		protected final QuadTransformer transformer;
		protected SkippingIterator<Quad> iterator;

		public ComputeObjectCounts(IndexReader reader, IndexOrder order, QuadTransformer transformer, AbstractCharacteristicSets sets,
				BlockingQueue<List<AbstractCharacteristicSet>> queue, ProgressMonitor monitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> resultQueue) {
			mReader = reader;
			mOrder = IndexUtils.selectOrder(mReader, order);
			this.transformer = transformer;
			this.sets = sets;
			this.queue = queue;
			this.monitor = monitor;
			this.resultQueue = resultQueue;
		}

		protected abstract void initIterator();

		protected abstract long getCount(Quad q);

		@Override
		public Object call() throws Exception {
			List<AbstractCharacteristicSet> group;
			// poll returns null once every group has been taken, which ends this worker; groups
			// are never re-queued.
			while ((group = queue.poll()) != null) {
				LongIterator[] iterators = new LongIterator[group.size()];
				// A fresh index iterator is opened for each group, since the previous group's scan
				// may have skipped past subjects this group needs.
				initIterator();
				// next is called without hasNext, here and on the subject iterators below, so the
				// index and every set in the group must be non-empty.
				Quad q = iterator.next();
				long[] curSubject = new long[group.size()];
				LongIntOpenHashMap[] objectCounts = new LongIntOpenHashMap[group.size()];
				long[] distinct = new long[group.size()];
				int[] subjectCount = new int[group.size()];
				for (int j = 0; j < group.size(); j++) {
					AbstractCharacteristicSet cs = group.get(j);
					iterators[j] = sets.subjectIterator(cs);
					curSubject[j] = iterators[j].next();
					// The initial capacity follows the set's subject count but is capped at one
					// million entries.
					objectCounts[j] = new LongIntOpenHashMap((int) Math.min(cs.getDistinct(), 1000000));
					distinct[j] = cs.getDistinct();
				}
				int i = 0;
				do {
					// Picks the set whose pending subject id is smallest, so subjects are visited
					// in ascending order and the index is only scanned forward; this needs each
					// subject iterator to yield ascending ids. Exhausted sets hold Long.MAX_VALUE,
					// and because the search uses strict <, -1 comes back once all are exhausted.
					i = indexOfMinimum(curSubject);
					if (i < 0) break;
					final long nodeId = curSubject[i];
					final LongIntOpenHashMap counts = objectCounts[i];
					// skip forward to current subject
					if (q == null) {
						break;
					}
					final Quad skipTo;
					// skipTo with (nodeId, 0, 0) moves to the first quad whose x is at least
					// nodeId. If the index runs out, the group's remaining sets keep whatever they
					// have counted so far.
					if (transformer.getX(q) < nodeId) {
						skipTo = transformer.create(nodeId, 0, 0);
						q = iterator.skipTo(skipTo);
						if (q == null) {
							break;
						}
					}
					// After the skip x is never below nodeId, so this holds only when the subject
					// has quads; a subject with none is not counted in subjectCount.
					if (transformer.getX(q) <= nodeId) {
						subjectCount[i]++;
						// collect objects
						while (q != null && transformer.getX(q) == nodeId) {
							final long p = transformer.getY(q);
							int result = (int) getCount(q);
							if (counts.containsKey(p)) {
								counts.lset(counts.lget() + result);
							}
							else {
								counts.put(p, result);
							}
							q = iterator.hasNext() ? iterator.next() : null;
							// Past one million distinct keys the set stops reading further
							// subjects. Dropping its iterator makes advanceIterator treat it as
							// finished, and rescaleCounts extrapolates from the subjects seen so
							// far.
							if (counts.size() > 1000000) {
								iterators[i] = null; // forget about remaining quads of this subject
								rescaleCounts(counts, subjectCount[i], group.get(i).getDistinct());
								break;
							}
						}
					}
					// next subject
					advanceIterator(curSubject, iterators, i, distinct, monitor);
				}
				while (true);
				// Every set in the group is published, including ones whose scan ended early
				// because the index ran out.
				for (int j = 0; j < group.size(); j++) {
					resultQueue.put(Pair.create(group.get(j), objectCounts[j]));
				}
			}
			return null;
		}

		/**
		 * Edits the map's backing arrays in place, multiplying each allocated value other than 1
		 * by losses / average, truncated to int. Example: losses 5,000 and average 1,000 give a
		 * factor of 5, so 3 becomes 15; losses 1,500 give a factor of 1 and the values stay
		 * unchanged.
		 */
		void rescaleCounts(LongIntOpenHashMap map, final int average, final long losses) {
			int[] values = map.values;
			final boolean[] used = map.allocated;
			for (int j = 0; j < used.length; j++) {
				if (used[j]) {
					values[j] = (values[j] == 1 ? values[j] : values[j] * (int) (1.0 * losses / average));
				}
			}
		}

		private int indexOfMinimum(long[] subjects) {
			long s = Long.MAX_VALUE;
			int min = -1;
			for (int j = 0; j < subjects.length; j++) {
				if (subjects[j] < s) {
					s = subjects[j];
					min = j;
				}
			}
			return min;
		}

		private void advanceIterator(long[] curSubject, LongIterator[] iterators, int i, long[] distinct, ProgressMonitor progress) {
			if (iterators[i] != null && iterators[i].hasNext()) {
				curSubject[i] = iterators[i].next();
			}
			else {
				// Long.MAX_VALUE marks the set as done for indexOfMinimum, and progress is
				// credited with the set's whole distinct count at that moment.
				curSubject[i] = Long.MAX_VALUE;
				progress.increment(distinct[i]);
			}
		}
	}

	private static class ComputeObjectCountsWithTertiaryIndex extends ComputeObjectCounts {
		public ComputeObjectCountsWithTertiaryIndex(IndexReader reader, AbstractCharacteristicSets sets,
				BlockingQueue<List<AbstractCharacteristicSet>> queue, ProgressMonitor monitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> countQueue) {
			// Reads the tertiary index chosen for SPOC through the SOP transformer, and each quad
			// adds 1.
			super(reader, IndexUtils.selectOrder(reader, IndexOrder.SPOC), QuadTransformers.getTransformer(IndexOrder.SOP), sets, queue, monitor, countQueue);
		}

		@Override
		protected void initIterator() {
			iterator = mReader.getTertiaryIndex(mOrder).iterator();
		}

		@Override
		protected long getCount(Quad q) {
			return 1;
		}
	}

	private static class ComputeObjectCountsWithBinaryIndex extends ComputeObjectCounts {
		private final PairSelector pairSelector;

		public ComputeObjectCountsWithBinaryIndex(IndexReader reader, AbstractCharacteristicSets sets,
				BlockingQueue<List<AbstractCharacteristicSet>> queue, ProgressMonitor monitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntOpenHashMap>> countQueue) {
			// Reads the binary index chosen for SOC through the SO transformer, and each quad adds
			// its z value.
			super(reader, IndexUtils.selectOrder(reader, IndexOrder.SOC), QuadTransformers.getTransformer(IndexOrder.SO), sets, queue, monitor, countQueue);
			pairSelector = PairSelector.getSelector(mOrder);
		}

		@Override
		protected void initIterator() {
			iterator = mReader.getBinaryIndex(mOrder).iterator();
		}

		@Override
		protected long getCount(Quad q) {
			return q.getZ();
		}
	}
}
