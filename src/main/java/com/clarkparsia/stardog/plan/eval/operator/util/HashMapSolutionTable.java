package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.base.Suppliers2;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionTable;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequences;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.primitives.Ints;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Mutable implementation of a {@link com.clarkparsia.stardog.plan.eval.operator.SolutionTable}</p>
 *
 */
public final class HashMapSolutionTable implements MutableSolutionTable {

	/**
	 * supplies the sinks into which the key parts of each Solution are fed
	 */
	private final Supplier<SolutionKeySink> keySinkSupplier;

	/**
	 * how to get from a Solution to a SolutionKey
	 */
	private final Funnel<Solution> funnel;

	/**
	 * The supplier for the {@link SolutionSequence}'s that back this table
	 */
	private final Supplier<? extends MutableSolutionSequence> sequenceSupplier;

	/**
	 * the number of solutions in the table
	 */
	private int size = 0;

	/**
	 * Values, in the form of {@link SolutionSequence}'s, set in the various hash cells
	 */
	private HashMap<SolutionKey, MutableSolutionSequence> sequences = Maps.newHashMap();

	/**
	 * create a table using the default sequence supplier (sequences are backed by a {@link HashSetMutableSolutionSequence}), keyed on the solution's value
	 */
	public HashMapSolutionTable() {
		this(Suppliers2.ofClass(HashSetMutableSolutionSequence.class));
	}

	/**
	 * create a table using the given sequence supplier, keyed on the solution's value
	 * @param theSupplier a supplier for MutableSolutionSequence instances
	 */
	public HashMapSolutionTable(final Supplier<? extends MutableSolutionSequence> theSupplier) {
		// No key IDs were given, so the value funnel feeds a single-part sink for every lookup.
		funnel = new SolutionValueFunnel();
		keySinkSupplier = new Supplier<SolutionKeySink>() {
			@Override
			public SolutionKeySink get() {
				return new SingleKeySink();
			}
		};
		sequenceSupplier = theSupplier;
	}

	/**
	 * create a table using the default sequence supplier (sequences are backed by a {@link HashSetMutableSolutionSequence})
	 *
	 * @param theKey the key (ID) of the key value in any {@link Solution} added to a table
	 * @param theKeys any other IDs to use
	 */
	public HashMapSolutionTable(final int theKey, final int... theKeys) {
		this(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKey, theKeys);
	}

	/**
	 * create a table
	 *
	 * @param theSupplier a supplier for MutableSolutionSequence instances
	 * @param theKey the key (ID) of the key value in any {@link Solution} added to a table
	 * @param theKeys any other IDs to use
	 */
	public HashMapSolutionTable(final Supplier<? extends MutableSolutionSequence> theSupplier, final int theKey, final int... theKeys) {
		// One ID uses the single-part funnel and sink. More IDs make a composite key of theKey
		// followed by theKeys, in that order. For example, key 2 with others {5, 7} gives
		// positions {2, 5, 7} and a three-slot sink.
		if (theKeys == null || theKeys.length == 0) {
			funnel = new SingleKeySolutionFunnel(theKey);
			keySinkSupplier = new Supplier<SolutionKeySink>() {
				@Override
				public SolutionKeySink get() {
					return new SingleKeySink();
				}
			};
		}
		else {
			funnel = new MultiKeySolutionFunnel(Ints.concat(new int[]{theKey}, theKeys));
			keySinkSupplier = new Supplier<SolutionKeySink>() {
				@Override
				public SolutionKeySink get() {
					return new MultiKeySink(theKeys.length + 1);
				}
			};
		}

		sequenceSupplier = theSupplier;
	}

	/**
	 * Funnel a {@link Solution} into a {@link SolutionKey}
	 *
	 * @param theSolution the solution to key
	 * @return the solution's key
	 */
	private SolutionKey keyOf(Solution theSolution) {
		// A fresh sink is taken for every key, so no sink state carries over between lookups.
		SolutionKeySink aSink = keySinkSupplier.get();
		funnel.funnel(theSolution, aSink);

		return aSink.getKey();
	}

	@Override
	public boolean add(final Solution theSolution) {
		Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

		final SolutionKey aKey = keyOf(theSolution);

		MutableSolutionSequence aSequence = sequences.get(aKey);

		if (aSequence == null) {
			aSequence = sequenceSupplier.get();
			sequences.put(aKey, aSequence);
		}

		// size grows only when the bucket accepts the solution. A duplicate leaves size unchanged
		// and returns false.
		if (aSequence.add(theSolution)) {
			++size;
			return true;
		}

		return false;
	}

	@Override
	public boolean remove(final Solution theSolution) {
		Preconditions.checkArgument(theSolution != null, "Cannot remove a null solution");

		final SolutionKey aKey = keyOf(theSolution);

		final MutableSolutionSequence aSequence = sequences.get(aKey);

		// size drops only when the solution was actually present in its bucket.
		if (aSequence != null && aSequence.remove(theSolution)) {
			--size;

			// Dropping emptied buckets keeps removals from leaving empty sequences in the map.
			if (aSequence.isEmpty()) {
				sequences.remove(aKey);
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean contains(final Solution theSolution) {
		final SolutionSequence aSequence = sequences.get(keyOf(theSolution));

		return aSequence != null && aSequence.contains(theSolution);
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public SolutionSequence compatibleWith(final Solution theSolution) {
		SolutionSequence aSequence = sequences.get(keyOf(theSolution));

		// The bucket itself is returned, so later adds and removes for that key show through the
		// sequence the caller holds.
		return aSequence == null ? SolutionSequences.empty() : aSequence;
	}

	@Override
	public Iterator<Solution> iterator() {
		// Buckets are walked one after another, in HashMap order rather than insertion order.
		return new SolutionIterator(sequences.values().iterator());
	}

	@Override
	public Iterable<Pair<SolutionKey,SolutionSequence>> entries() {
		return Iterables.transform(sequences.entrySet(), new Function<Map.Entry<SolutionKey, MutableSolutionSequence>, Pair<SolutionKey, SolutionSequence>>() {
			@Override
			public Pair<SolutionKey, SolutionSequence> apply(final Map.Entry<SolutionKey, MutableSolutionSequence> theInput) {
				// Each bucket passes through SolutionSequences.immutable, so entries does not hand
				// out the mutable sequence whose changes the size count tracks.
				return Pair.create(theInput.getKey(), SolutionSequences.immutable(theInput.getValue()));
			}
		});
	}

	/**
	 * {@link Iterator} implementation to keep the iterator of the underlying {@link SolutionSequence} is only moved forward once the current iterator is exhausted
	 */
	private class SolutionIterator extends AbstractIterator<Solution> {

		/**
		 * the current iterator
		 */
		private Iterator<Solution> current = null;

		/**
		 * the iterators to exhaust
		 */
		private final Iterator<? extends SolutionSequence> sources;

		/**
		 * Create a new {@link SolutionIterator}
		 *
		 * @param theSources the iterators that make up the {@link HashMapSolutionTable}
		 */
		private SolutionIterator(final Iterator<? extends SolutionSequence> theSources) {
			sources = theSources;
		}

		@Override
		protected Solution computeNext() {
			//if the current iterator is null or empty find an iterator which has next (this will keep trying until one is found)
			if (current == null || !current.hasNext()) {
				// Keeps pulling sequences until one has an element, so several empty buckets in a
				// row are skipped.
				while (sources.hasNext() && (current == null || !current.hasNext())) {
					current = sources.next().iterator();
				}

				//if we still do not have a current iterator or it does not have any more elements, then we should exit
				if (current == null || !current.hasNext()) {
					// All sources are used up and the last iterator has nothing left.
					return endOfData();
				}
			}

			// current is known to have an element at this point.
			return current.next();
		}
	}
}
