package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.eval.operator.util.ImmutableSolutionSequence;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Utility class for {@link SolutionSequence}s.
 * </p>
 * 
 */
public final class SolutionSequences {

	/**
	 * Shared stateless instance, so every call to empty returns the same object. A hashCode of 0
	 * is consistent with identity equality.
	 */
	private static final SolutionSequence EMPTY_SEQUENCE = new SolutionSequence() {
		@Override
		public Iterator<Solution> iterator() {
			return Iterators.emptyIterator();
		}

		@Override
		public boolean contains(Solution solution) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			// In this case equals(Object) dictates `==` equality, honoring the use of singleton
			// here.
			return o == this;
		}
	};

	/**
	 * Static utilities only, so the class cannot be instantiated.
	 */
	private SolutionSequences() {
	}

	/**
	 * <p>
	 * Singleton empty sequence.
	 * </p>
	 * 
	 * @return the empty {@link SolutionSequence}
	 */
	public static SolutionSequence empty() {
		return EMPTY_SEQUENCE;
	}

	/**
	 * <p>
	 * Factory method for a singleton {@link SolutionSequence}.
	 * </p>
	 * 
	 * <p>
	 * The value <code>solution</code> must not be <code>null</code>
	 * </p>
	 * 
	 * @param solution
	 *            the solution that will be contained in the sequence.
	 * @return a new {@link SolutionSequence} that contains only <code>solution</code>.
	 */
	public static SolutionSequence singleton(Solution solution) {
		// Fails fast here rather than storing null, which the singleton's equals, hashCode and
		// contains would dereference later.
		Preconditions.checkNotNull(solution);
		return new SingletonSolutionSequence(solution);
	}

	/**
	 * <p>
	 * Factory for immutable {@link SolutionSequence}s.
	 * </p>
	 * 
	 * @param solutions
	 *            the solutions that will be contained in the sequence
	 * @return a new {@link SolutionSequence} that contains <code>solutions</code>.
	 */
	public static SolutionSequence of(Solution... solutions) {
		// A null or zero-length varargs array both map to the shared empty sequence. One element
		// goes through singleton, which rejects null.
		if (solutions == null || solutions.length == 0) {
			return SolutionSequences.empty();
		} else if (solutions.length == 1) {
			return SolutionSequences.singleton(solutions[0]);
		} else {
			// Arrays.asList is backed by the caller's array, not a copy of it.
			return new ImmutableSolutionSequence(Arrays.asList(solutions));
		}
	}

	/**
	 * <p>
	 * Returns an immutable view of <code>seq</code>.
	 * </p>
	 * 
	 * @param seq
	 *            the sequence to create an immutable view for.
	 * @return a view of <code>seq</code>.
	 */
	public static SolutionSequence immutable(SolutionSequence seq) {
		// Sequences of these two types are returned unchanged, so repeated calls never stack
		// wrappers.
		if (seq instanceof ImmutableSolutionSequence || seq instanceof UnmodifiableSolutionSequence) {
			return seq;
		} else {
			return new UnmodifiableSolutionSequence(seq);
		}
	}

	/**
	 * <p>
	 * Adds all of the solutions in <code>iter</code> into <code>seq</code>.
	 * </p>
	 * 
	 * <p>
	 * The return value of this function describes whether or not each call to
	 * <code>seq.add(Solution)</code> was successful.
	 * </p>
	 * 
	 * @param seq
	 * @param iter
	 * @return <code>true</code> if all adds were successful and <code>false</code> if any add was
	 *         not successful.
	 */
	public static boolean addAll(MutableSolutionSequence seq, Iterable<Solution> iter) {
		// Every solution is added, even after a failed add. An empty iterable returns true.
		boolean result = true;

		for (Solution solution : iter) {
			result = seq.add(solution) && result;
		}

		return result;
	}

	/**
	 * <p>
	 * Removes all of the solutions in <code>iter</code> from <code>seq</code>.
	 * </p>
	 * 
	 * <p>
	 * The return value of this function describes whether or not each call to
	 * <code>seq.remove(Solution)</code> was successful.
	 * </p>
	 * 
	 * @param seq
	 * @param iter
	 * @return <code>true</code> if all removes were successful and <code>false</code> if any
	 *         remove was not successful.
	 */
	public static boolean removeAll(MutableSolutionSequence seq, Iterable<Solution> iter) {
		// Every solution is removed, even after a failed remove. An empty iterable returns true.
		boolean result = true;

		for (Solution solution : iter) {
			result = seq.remove(solution) && result;
		}

		return result;
	}

	/**
	 * Read-only view that delegates every call, so it reflects later changes to the delegate. It
	 * keeps Object identity for equals and hashCode.
	 */
	private static final class UnmodifiableSolutionSequence implements SolutionSequence {

		private final SolutionSequence delegate;

		private UnmodifiableSolutionSequence(SolutionSequence delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean contains(Solution solution) {
			return delegate.contains(solution);
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		public Iterator<Solution> iterator() {
			// Wrapped so that callers cannot remove through the delegate's iterator. Calling
			// remove throws UnsupportedOperationException.
			return Iterators.unmodifiableIterator(delegate.iterator());
		}

	}

	/**
	 * Holds one non-null solution. Equality and hashing follow that solution.
	 */
	private static final class SingletonSolutionSequence implements SolutionSequence {

		private final Solution solution;

		private SingletonSolutionSequence(Solution solution) {
			this.solution = solution;
		}

		@Override
		public int hashCode() {
			return solution.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else if (o == this) {
				return true;
			} else if (o instanceof SingletonSolutionSequence) {
				// Only another singleton can be equal, even if a different sequence type holds the
				// same single solution.
				SingletonSolutionSequence other = (SingletonSolutionSequence) o;
				return this.solution.equals(other.solution);
			} else {
				return false;
			}
		}

		@Override
		public Iterator<Solution> iterator() {
			return Iterators.singletonIterator(solution);
		}

		@Override
		public boolean contains(Solution solution) {
			// Matches by Solution.equals, not by identity.
			return this.solution.equals(solution);
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public int size() {
			return 1;
		}
	}
}
