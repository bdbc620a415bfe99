package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.aggregates.AggregateFunction;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.Value;

/**
 * <p>Concrete implementation of a {@link com.clarkparsia.stardog.plan.eval.operator.SolutionSequence} that aggregates values as {@link Solution}'s are added.</p>
 *
 */
public final class AggregatedSolutionSequence implements MutableSolutionSequence {

	/**
	 * The solution that we are aggregating into.  Though our result is 1 solution, we provide that solution with values that will be aggregated, so we need to have a solution into
	 * which we are creating aggregate.
	 */
	private Solution solution;

	/**
	 * So that we can get back the value related to a {@link Solution} when adding that solution to the result values
	 */
	private final MappingDictionary dictionary;

	/**
	 * The aggregate functions
	 */
	private final Map<Integer, AggregateFunction> aggregates;

	/**
	 * Create a new {@link AggregatedSolutionSequence}, storing the result in {@code aSolution}, using {@code aDictionary} to get the values for aggregation, and using
	 * {@code someAggregates} to do the actual aggregation.
	 *
	 * @param aSolution the values we are aggregating into
	 * @param aDictionary So the we can get back values related to any IDs present in a {@link Solution}
	 * @param someAggregates the aggregates we are doing
	 */
	public AggregatedSolutionSequence(final Solution aSolution,
									  final MappingDictionary aDictionary,
									  final Map<Integer, Aggregate> someAggregates) {
		solution = aSolution;
		dictionary = aDictionary;
		// Each Aggregate supplies its function once here, and that same function is then applied
		// to every solution added afterwards.
		aggregates = Maps.newHashMap();

		for (Map.Entry<Integer, Aggregate> aggregator : someAggregates.entrySet()) {
			aggregates.put(aggregator.getKey(), aggregator.getValue().get());
		}

		// The starting solution is itself fed to the aggregates. If it is null, add ignores it and
		// the first non-null solution added later becomes the target.
		add(solution);
	}

	/**
	 * Note that the number of {@link Solution}'s added here doesn't matter, the result is only ever 1 Solution
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(final Solution theSolution) {

		if (theSolution == null) {
			return false;
		}
		
		// the first solution added becomes the one the aggregates are placed into
		if (solution == null) {
			solution = theSolution;
		}

		// The wrapper pairs the solution with the dictionary so every aggregate function sees the
		// same view of each added solution.
		ValueSolution aSolution = new ValueSolution(theSolution, dictionary);

		for (AggregateFunction aAggregator : aggregates.values()) {
			aAggregator.apply(aSolution);
		}

		return true;
	}

	@Override
	public boolean remove(final Solution theSolution) {
		throw new UnsupportedOperationException("Cannot remove a Solution from an aggregate");
	}

	@Override
	public boolean contains(final Solution theSolution) {
		return solution != null && solution.equals(theSolution);
	}

	/**
	 * The aggregate is never reported as empty
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The result only ever holds 1 Solution
	 *
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return 1;
	}

	@Override
	public Iterator<Solution> iterator() {
		// Each call writes the current aggregate results into the same solution object, so two
		// iterations yield the same instance, holding the latest values.
		return (solution == null) ? Iterators.<Solution>emptyIterator() : Iterators.singletonIterator(buildSolution());
	}

	/**
	 * Place the aggregates into the solution values
	 *
	 * @return the resulting solution
	 */
	private Solution buildSolution() {
		Solution aSolution = solution;

		Value aValue;
		for (Map.Entry<Integer, AggregateFunction> aAggregate : aggregates.entrySet()) {
			aValue = aAggregate.getValue().getValue();
			// A function with no value writes ID 0 into its slot. Any other value is added to the
			// dictionary, and the ID it returns is stored.
			aSolution.set(aAggregate.getKey(), (aValue == null) ? Solution.ANY : dictionary.add(aValue));
		}

		// The aggregated row is reported once, whatever multiplicities the added solutions
		// carried.
		aSolution.setMultiplicity(1L);

		return aSolution;
	}
}
