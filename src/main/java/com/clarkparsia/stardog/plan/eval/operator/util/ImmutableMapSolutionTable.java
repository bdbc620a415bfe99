package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.base.Suppliers2;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequences;
import com.clarkparsia.stardog.plan.eval.operator.SolutionTable;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Immutable implementation of a {@link SolutionTable}</p>
 *
 */
public final class ImmutableMapSolutionTable implements SolutionTable {

	/**
	 * supplies the sinks into which the key parts of each Solution are fed
	 */
	private final Supplier<SolutionKeySink> keySinkSupplier;

	/**
	 * how to get from a Solution to a SolutionKey
	 */
	private final Funnel<Solution> funnel;

	/**
	 * Values, in the form of {@link SolutionSequence}'s, set in the various hash cells
	 */
	private final ImmutableMap<SolutionKey, SolutionSequence> sequences;

	/**
	 * The size of the table
	 */
	private final int size;

	/**
	 * create a new {@link ImmutableMapSolutionTable}
	 *
	 * @param theSequences the sequences in the table
	 * @param theSize the number of {@link Solution}'s in the table
	 * @param theKeySinkSupplier {@link Supplier} which creates {@link SolutionKeySink}'s into which {@link Solution}'s can be transformed to make up a given {@link SolutionKey}
	 * @param theFunnel {@link Funnel} into which a {@link Solution} can be fed to funnel parts of the solution to its proper {@link SolutionKey}
	 */
	public ImmutableMapSolutionTable(final ImmutableMap<SolutionKey, SolutionSequence> theSequences,
									 final int theSize,
									 final Supplier<SolutionKeySink> theKeySinkSupplier,
									 final Funnel<Solution> theFunnel) {
		// The size is taken as given, not counted from theSequences, so it has to match the
		// solutions actually held. The builder passes its running count of accepted solutions.
		sequences = theSequences;
		size = theSize;
		keySinkSupplier = theKeySinkSupplier;
		funnel = theFunnel;
	}

	@Override
	public SolutionSequence compatibleWith(final Solution theSolution) {
		// The key must be made with the same sink supplier and funnel that built the map, or a
		// matching solution would not find its bucket.
		SolutionSequence aSequence = sequences.get(keyOf(keySinkSupplier, funnel, theSolution));

		return aSequence != null ? aSequence : SolutionSequences.empty();
	}

	@Override
	public Iterable<Pair<SolutionKey,SolutionSequence>> entries() {
		return Iterables.transform(sequences.entrySet(), new Function<Map.Entry<SolutionKey, SolutionSequence>, Pair<SolutionKey, SolutionSequence>>() {
			@Override
			public Pair<SolutionKey, SolutionSequence> apply(final Map.Entry<SolutionKey, SolutionSequence> theInput) {
				// Values are passed through as they are, with no further wrapping.
				return Pair.create(theInput.getKey(), theInput.getValue());
			}
		});
	}

	@Override
	public boolean contains(final Solution theSolution) {
		final SolutionSequence aSequence = sequences.get(keyOf(keySinkSupplier, funnel, theSolution));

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
	public Iterator<Solution> iterator() {
		// All buckets are concatenated, in the map's entry order.
		return Iterables.concat(sequences.values()).iterator();
	}

	/**
	 * Funnel a {@link Solution} into a {@link SolutionKey}
	 *
	 * @param theSupplier the key sink supplier
	 * @param theFunnel the funnel from which to pull values
	 * @param theSolution the solution to key
	 * @return the solution's key
	 */
	private static SolutionKey keyOf(final Supplier<SolutionKeySink> theSupplier,
									 final Funnel<Solution> theFunnel,
									 final Solution theSolution) {
		// A new sink per call, so static callers share no sink state.
		SolutionKeySink aSink = theSupplier.get();
		theFunnel.funnel(theSolution, aSink);

		return aSink.getKey();
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder} which is keyed on the {@link Solution}'s value
	 *
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builderForValue() {
		return builderForValue(Suppliers2.ofClass(HashSetMutableSolutionSequence.class));
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder} which is keyed on the {@link Solution}'s value
	 *
	 * @param theSupplier a supplier for MutableSolutionSequence instances
	 *
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builderForValue(final Supplier<? extends MutableSolutionSequence> theSupplier) {
		return new ImmutableMapSolutionTableBuilder(theSupplier, new Supplier<SolutionKeySink>() {
			@Override
			public SolutionKeySink get() {
				return new SingleKeySink();
			}
		}, new SolutionValueFunnel());
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder}
	 *
	 * @param theIDs the {@link Solution} values that will make up the key
	 *
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builder(final Collection<Integer> theIDs) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theIDs);
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder}
	 *
	 * @param theSupplier a supplier for MutableSolutionSequence instances
	 * @param theIDs the {@link Solution} values that will make up the key
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSupplier, final Collection<Integer> theIDs) {
		// An empty ID list is rejected. For example, IDs [4, 1, 9] become key 4 with others {1,
		// 9}, and the collection's iteration order fixes the order of the key parts.
		Preconditions.checkArgument(theIDs.size() > 0, "Cannot create a SolutionTable the does not have any key's specified.  You might want builderForValue.");

		int[] aIDs = Ints.toArray(theIDs);

		return builder(theSupplier, aIDs[0], Arrays.copyOfRange(aIDs, 1, aIDs.length));
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder} (sequences are backed by a {@link HashSetMutableSolutionSequence})
	 *
	 * @param theID the key (ID) of the key value in any {@link Solution} added to a table
	 * @param theIDs any other IDs to use
	 *
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builder(final int theID, final int... theIDs) {
		return builder(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theID, theIDs);
	}

	/**
	 * Create a new {@link ImmutableMapSolutionTableBuilder} whose sequences come from the given supplier
	 *
	 * @param theSupplier a supplier for MutableSolutionSequence instances
	 * @param theID the key (ID) of the key value in any {@link Solution} added to a table
	 * @param theIDs any other IDs to use
	 *
	 * @return a {@link SolutionTable} builder
	 */
	public static ImmutableMapSolutionTableBuilder builder(final Supplier<? extends MutableSolutionSequence> theSupplier,
														   final int theID,
														   final int... theIDs) {
		ImmutableMapSolutionTableBuilder aBuilder;

		// One ID gets a single-part funnel and sink. More IDs get a composite key of theID then
		// theIDs.
		if (theIDs == null || theIDs.length == 0) {
			aBuilder = new ImmutableMapSolutionTableBuilder(theSupplier, new Supplier<SolutionKeySink>() {
				@Override
				public SolutionKeySink get() {
					return new SingleKeySink();
				}
			}, new SingleKeySolutionFunnel(theID));
		}
		else {
			aBuilder = new ImmutableMapSolutionTableBuilder(theSupplier, new Supplier<SolutionKeySink>() {
				@Override
				public SolutionKeySink get() {
					// The sink needs room for theID plus every entry in theIDs.
					return new MultiKeySink(theIDs.length + 1);
				}
			}, new MultiKeySolutionFunnel(Ints.concat(new int[]{theID}, theIDs)));
		}

		return aBuilder;
	}

	/**
	 * Builder for a {@link ImmutableMapSolutionTable}
	 */
	public static final class ImmutableMapSolutionTableBuilder {

		/**
		 * supplies the sinks into which the key parts of each Solution are fed
		 */
		private final Supplier<SolutionKeySink> keySinkSupplier;

		/**
		 * how to get from a Solution to a SolutionKey
		 */
		private final Funnel<Solution> funnel;

		/**
		 * Values, in the form of {@link SolutionSequence}'s, set in the various hash cells
		 */
		private HashMap<SolutionKey, MutableSolutionSequence> sequences = Maps.newHashMap();

		/**
		 * The supplier for the {@link SolutionSequence}'s that back this table
		 */
		private final Supplier<? extends MutableSolutionSequence> sequenceSupplier;

		/**
		 * The number of solutions added
		 */
		private int size = 0;

		/**
		 * Create a new {@link SolutionTable} builder
		 *
		 * @param theSupplier a supplier for MutableSolutionSequence instances
		 * @param theKeySupplier a supplier for SolutionKeySink instances
		 * @param theFunnel a funnel implementation for Solution->SolutionKey transformations
		 */
		private ImmutableMapSolutionTableBuilder(final Supplier<? extends MutableSolutionSequence> theSupplier,
												 final Supplier<SolutionKeySink> theKeySupplier,
												 final Funnel<Solution> theFunnel) {
			sequenceSupplier = theSupplier;
			keySinkSupplier = theKeySupplier;
			funnel = theFunnel;
		}

		/**
		 * Add a {@link Solution} to the table
		 *
		 * @param theSolution the sequence to add to the table
		 */
		public void add(final Solution theSolution) {
			Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

			final SolutionKey aKey = keyOf(keySinkSupplier, funnel, theSolution);

			MutableSolutionSequence aSequence = sequences.get(aKey);

			if (aSequence == null) {
				aSequence = sequenceSupplier.get();
				sequences.put(aKey, aSequence);
			}

			// Solutions the bucket rejects as duplicates do not count toward size.
			if (aSequence.add(theSolution)) {
				++size;
			}
		}

		/**
		 * Remove a {@link Solution} from the table
		 *
		 * @param theSolution the sequence to remove from the table
		 */
		public void remove(final Solution theSolution) {
			Preconditions.checkArgument(theSolution != null, "Cannot remove a null solution");

			final SolutionKey aKey = keyOf(keySinkSupplier, funnel, theSolution);

			MutableSolutionSequence aSequence = sequences.get(aKey);

			// size drops only for a solution that was present, and emptied buckets are dropped.
			if (aSequence != null && aSequence.remove(theSolution)) {
				--size;

				if (aSequence.isEmpty()) {
					sequences.remove(aKey);
				}
			}
		}

		/**
		 * Create the {@link ImmutableMapSolutionTable}
		 *
		 * @return the table
		 */
		public SolutionTable build() {
			// Each bucket goes through SolutionSequences.immutable before entering the map. The
			// same sink supplier and funnel go to the table, so its lookups key solutions exactly
			// as the builder did.
			ImmutableMap.Builder<SolutionKey, SolutionSequence> aSequences = ImmutableMap.builder();

			for (Map.Entry<SolutionKey, MutableSolutionSequence> aSequence : sequences.entrySet()) {
				aSequences.put(aSequence.getKey(), SolutionSequences.immutable(aSequence.getValue()));
			}

			return new ImmutableMapSolutionTable(aSequences.build(), size, keySinkSupplier, funnel);
		}
	}
}
