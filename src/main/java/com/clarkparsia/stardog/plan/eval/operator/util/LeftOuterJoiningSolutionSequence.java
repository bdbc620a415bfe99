package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

/**
 * <p>Concrete implementation of a {@link SolutionSequence} that is backed by a binary OPTIONAL relational join; a left solution with no compatible right solution is kept as is.</p>
 *
 */
public final class LeftOuterJoiningSolutionSequence implements SolutionSequence {
	/**
	 * The joined solutions, computed on first access
	 */
	private ImmutableSet<Solution> cached = null;

	/**
	 * The values to check against
	 */
	private SolutionSequence left;

	/**
	 * The values to join with
	 */
	private SolutionSequence right;

	/**
	 * The value provide used for any inline filter evaluation
	 */
	private final ValueProvider valueProvider;

	/**
	 * Dictionary to create values from solutions
	 */
	private final MappingDictionary dictionary;

	public LeftOuterJoiningSolutionSequence(final SolutionSequence theLeft,
											final SolutionSequence theRight,
											final MappingDictionary theDictionary,
											final ValueProvider theValueProvider) {
		left = theLeft;
		right = theRight;
		valueProvider = theValueProvider;
		dictionary = theDictionary;
	}

	/**
	 * Determine if we should include {@code theSolution} in the sequence based on the presence of any inline filter expressions.
	 *
	 * @param theSolution the potential solution to add to the sequence
	 * @return {@code true} if {@code theSolution} passes any inline filters, {@code false} otherwise.
	 */
	protected final boolean canAdd(final Solution theSolution) {
		// With no value provider, every joined solution passes.
		if (valueProvider == null) {
			return true;
		}

		// The filter sees the candidate through the dictionary-backed wrapper.
		valueProvider.setSolution(new ValueSolution(theSolution, dictionary));

		try {
			return valueProvider.isTrue();
		}
		catch (ValueProviderException e) {
			// A filter that fails to evaluate counts as false, so the candidate is dropped and the
			// exception does not propagate.
			return false;
		}
	}

	private ImmutableSet<Solution> computeSolutions() {
		if (cached != null) {
			return cached;
		}

		ImmutableSet.Builder<Solution> aSolutions = ImmutableSet.builder();

		if (left.isEmpty()) {
			right = null;
			left = null;

			cached = aSolutions.build();

			return cached;
		}

		Solution eval = (!left.isEmpty()) ? left.iterator().next().copy() : right.iterator().next().copy();
		eval.clear();

		boolean matched;
		for (Solution aLeft : left) {
			// matched records whether this left solution produced at least one joined result that
			// passed the filter.
			matched = false;

			for (Solution aRight : right) {

				if (aLeft.getMultiplicity() != 0 && aRight.getMultiplicity() != 0L && eval.join(aLeft, aRight)) {
					// if zero filters exist, add
					// otherwise add if filter passes
					if (valueProvider == null || canAdd(eval)) {
						matched = true;

						// A copy is kept because eval is overwritten by the next join.
						aSolutions.add(eval.copy());
					}
				}
			}

			if (!matched) {
				// A left solution with no passing match is added unchanged. This includes the case
				// where it joined but every join failed the filter.
				aSolutions.add(aLeft);
			}
		}

		// The inputs are released once the result exists. Later calls still work because
		// computeSolutions returns cached before touching left or right.
		right = null;
		left = null;

		cached = aSolutions.build();

		return cached;
	}

	@Override
	public boolean contains(final Solution theSolution) {
		return computeSolutions().contains(theSolution);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return computeSolutions().isEmpty();
	}

	@Override
	public int size() {
		// -1 means the result has not been computed yet. size does not trigger the computation.
		return (cached == null) ? -1 : cached.size();
	}

	@Override
	public Iterator<Solution> iterator() {
		return computeSolutions().iterator();
	}
}
