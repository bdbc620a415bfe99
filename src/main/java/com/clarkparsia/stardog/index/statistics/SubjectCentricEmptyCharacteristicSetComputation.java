/*
 * Builds characteristic sets in one ordered scan of a subject-first index, grouping quads by the x
 * value the transformer reads and, within that, by y. Each x run becomes a map from y to a count,
 * which sets turns into a set covering one subject. Sets with an equal signature are merged into a
 * single map entry, and each subject is registered with the set it ends up in. The merged sets are
 * returned as the map's values.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.NaryIndex;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformer;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformers;
import com.clarkparsia.stardog.util.ProgressMonitor;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectCentricEmptyCharacteristicSetComputation extends AbstractEmptyCharacteristicSetComputation {

	protected static final Logger LOGGER = LoggerFactory.getLogger(SubjectCentricEmptyCharacteristicSetComputation.class);

	private static NaryIndex<Quad> selectIndex(IndexReader reader) {
		IndexOrder order = IndexUtils.selectOrder(reader, IndexOrder.SPC);
		// The binary SPC index is preferred, and there each quad's z is added to the count;
		// otherwise the tertiary index chosen for SPOC is used, and each quad counts 1.
		return order != null ? reader.getBinaryIndex(order)
			: reader.getTertiaryIndex(IndexUtils.selectOrder(reader, IndexOrder.SPOC));
	}

	@Override
	public Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader reader, AbstractCharacteristicSets sets,
			ProgressMonitor monitor) {
		Map<Signature, AbstractCharacteristicSet> ret = Maps.newHashMap();

		final NaryIndex<Quad> index = selectIndex(reader);
		final boolean binary = index.order().isBinary();
		final QuadTransformer transformer = QuadTransformers.getTransformer(index.order());

		// -1 means no quad has been read yet, which assumes x ids are non-negative.
		long subject = -1;
		long property = -1;
		int objectCount = 0;
		long subjectCount = 0;
		LongIntOpenHashMap oc = new LongIntOpenHashMap();

		for (Quad q : index) {
			final long curSubject = transformer.getX(q);
			final long curProperty = transformer.getY(q);

			if (subject < 0) {
				subject = curSubject;
				property = curProperty;
				objectCount = 0;
			}

			// This relies on ascending x order: a larger x closes both the previous subject's last
			// y and its whole map.
			if (subject < curSubject) {
				// next subject
				oc.put(property, objectCount);
				// subjectCount goes from 0 to 1 here and is reset right after, so each new set
				// stands for exactly one subject before merging.
				AbstractCharacteristicSet c = sets.createNewCharacteristicSet(++subjectCount, oc);
				AbstractCharacteristicSet d = ret.get(c.getSignature());
				if (d == null) {
					ret.put(c.getSignature(), c);
					d = c;
				}
				else {
					d.add(c);
				}
				sets.addSubjectToCharacteristicSet(d, subject);
				subjectCount = 0;
				subject = curSubject;
				oc = new LongIntOpenHashMap();
				objectCount = 0;
				property = curProperty;
			}
			else if (curProperty != property) {
				// next property
				oc.put(property, objectCount);
				property = curProperty;
				objectCount = 0;
			}

			objectCount += binary ? transformer.getZ(q) : 1;

			monitor.increment(1);
		}
		// An empty index returns no sets. Otherwise the final subject, which the loop never
		// closes, is flushed the same way.
		if (subject < 0) return ret.values();
		oc.put(property, objectCount);
		AbstractCharacteristicSet c = sets.createNewCharacteristicSet(++subjectCount, oc);
		AbstractCharacteristicSet d = ret.get(c.getSignature());
		AbstractCharacteristicSet e = d == null ? c : d.add(c);
		ret.put(e.getSignature(), e);
		sets.addSubjectToCharacteristicSet(e, subject);
		return ret.values();
	}

	/**
	 * Drains (set, subject) pairs from queue into sets until a pair with a null set arrives.
	 */
	private static class AssociateSubjectsWithCharSetTask implements Runnable {
		private BlockingQueue<Pair<AbstractCharacteristicSet, Long>> queue;
		private AbstractCharacteristicSets sets;

		@Override
		public void run() {
			try {
				Timer timer = new Timer("char_set.subj_assoc");
				while (true) {
					Pair<AbstractCharacteristicSet, Long> count = queue.take();
					if (count.first == null) break;
					timer.start();
					sets.addSubjectToCharacteristicSet(count.first, count.second);
					timer.stop();
				}
				LOGGER.debug("{} finished in {}", timer.getName(), timer.format());
			}
			catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
	}
}
