package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.ID;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.BindsVariables;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Binds a variable, for each solution of the argument where it is unbound, to the subjects and objects found in the
 * index, optionally skipping the ids in a given set and any value that is not a URI.
 *
 */
public abstract class AbstractTopOp extends AbstractUnaryOperator implements BindsVariables {

	private Iterator<Solution> pending;
	private final Predicate<Triple> filter;
	private final Variable variable;
	private final Variable contextVariable;
	private final long[] graphs;

	protected AbstractTopOp(final IndexReader reader,
	                        final Variable variable,
	                        final Variable contextVariable,
	                        final long[] activeGraph,
	                        final Operator op,
	                        final Set<Long> filterOut) {
		// sorted by the passed in variable
		super(reader, op, new SortType(variable.getName(), true));

		this.variable = variable;
		this.contextVariable = contextVariable;
		this.pending = Iterators.emptyIterator();

		final MappingDictionary dictionary = reader.getMappings();
		// The filter exists only when filterOut is given. It drops triples whose X id is in the
		// set or whose dictionary value is not a URI. A null filterOut keeps every triple.
		filter = filterOut == null
			? null
			: new Predicate<Triple>() {
				@Override
				public boolean apply(Triple t) {
					final long p = t.getX();
					if (filterOut.contains(p)) { // skip rdfIds in the filterOut
						return false;
					}
					if ((dictionary.getValue(p) instanceof URI) == false) {
						return false;
					}
					return true;
				}
			  };

		// A bound context variable narrows the search to its single graph; otherwise the active
		// graphs are searched.
		if (contextVariable != null && contextVariable.hasValue()) {
			graphs = new long[] { contextVariable.getIndex() };
		}
		else {
			graphs = activeGraph;
		}
	}

	@Override
	public Collection<Integer> getVars() {
		final Set<Integer> vars = Sets.newHashSet();
		if (!variable.hasValue()) {
			vars.add(variable.getName());
		}
		if (contextVariable != null && !contextVariable.hasValue()) {
			vars.add(contextVariable.getName());
		}
		return vars;
	}

	public String toString() {
		return "Top(" + (variable.hasValue() ? variable.getValue() : variable.getName()) + ")";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Drains the matches for the current input solution before pulling the next one. The
		// loop moves past input solutions that yield no matches.
		while (!pending.hasNext() && getArg().hasNext()) {
			try {
				pending = matchSolution(getArg().next());
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}
		}

		return pending.hasNext() ? pending.next() : endOfData();
	}

	private Iterator<Solution> matchSolution(Solution solution)
		throws OperatorException, QueryEvaluationException, StardogException, MalformedQueryException {
		// An id of 0 means unbound. The id comes from the variable's own value, else from the
		// input solution.
		long value = variable.hasValue() ? variable.getIndex() : solution.get(variable.getName());
		if (value != 0) {
			// if we have a value, then there's only one solution and we can return immediately.
			solution.set(variable.getName(), value);
			return Iterators.singletonIterator(solution);
		}

		// we'll match both the subject and the object roles.
		SkippingIterator<Triple> sc = indexIterator(IndexOrder.SC);
		SkippingIterator<Triple> oc = indexIterator(IndexOrder.OC);
		// Subject and object matches are merged through a union of the SC and OC iterators.
		Iterator<Triple> chain = filterIterator(SkippingIterators.union(sc, oc));
		return Iterators.transform(chain, solutionMapper(solution));
	}

	private SkippingIterator<Triple> indexIterator(IndexOrder indexOrder) {
		// With exactly one graph that is not a wildcard, the order is switched through
		// flipContext.
		boolean flip = graphs.length == 1 && !ID.isWildcard(graphs[0]);
		if (flip) {
			indexOrder = indexOrder.flipContext();
		}
		return IndexUtils.selectIterator(getConnection(), indexOrder)
			.contexts(graphs)
			.iterator();

	}

	private Iterator<Triple> filterIterator(Iterator<Triple> it) {
		return filter == null
			? it
			: Iterators.filter(it, filter);
	}

 	private Function<Triple, Solution> solutionMapper(final Solution solution) {
		final int varId = variable.getName();
		// The context is bound per match only when a context variable exists and is still unbound.
		if (contextVariable != null && !contextVariable.hasValue()) {
			return pairAssigner(solution, varId, contextVariable.getName());
		}
		else {
			return singleAssigner(solution, varId);
		}
    }

	private Function<Triple, Solution> singleAssigner(final Solution solution, final int varId) {
		return new Function<Triple, Solution>() {
			@Override
			public Solution apply(Triple triple) {
				// Every match mutates and returns the same solution object, so a returned solution is
				// overwritten by the next match and must be used before advancing.
				solution.set(varId, triple.getX());
				return solution;
			}
		};
	}

	private Function<Triple, Solution> pairAssigner(final Solution solution, final int varId, final int contextVarId) {
		return new Function<Triple, Solution>() {
			@Override
			public Solution apply(Triple triple) {
				solution.set(varId, triple.getX());
				solution.set(contextVarId, triple.getContext());
				return solution;
			}
		};
	}
}
