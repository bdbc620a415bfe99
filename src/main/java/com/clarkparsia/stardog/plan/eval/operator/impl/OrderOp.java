/*
 * Performs a full in-memory ORDER BY over the argument operator. On the first computeNext call,
 * sortAll copies every input solution, pairs it with the value of each ordering expression through
 * SortKeyFunction, and sorts the list with SortKeyComparator; later calls hand out the solutions
 * in that order. SortKeyFunction, SortKeyComparator and SortKey are package-visible, and the
 * limit-and-offset operator reuses them for the same key computation and ordering.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.OrderByOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.evaluation.util.ValueComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class OrderOp extends AbstractUnaryOperator implements OrderByOperator {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OrderOp.class);

	private List<OrderBy> orderBys = Lists.newArrayList();

	/**
	 * Null until the first computeNext; afterwards it yields the keys in sorted order.
	 */
	private Iteration<SortKey, OperatorException> sortedIteration;

	@Inject
	OrderOp(@Assisted IndexReader connection,
	        @Nullable @Assisted Operator arg,
	        @Assisted List<OrderBy> orderBys) {
		// computeSortKey is static because it runs inside the super call, before orderBys is
		// assigned.
		super(connection, arg, new SortType(computeSortKey(orderBys)));

		this.orderBys  = orderBys;
	}

	/**
	 * Yields the binding id when the first ordering expression is a plain variable, the unsorted
	 * key for a null or empty list, and Integer.MAX_VALUE for any other expression.
	 */
	private static int computeSortKey(final List<OrderBy> orderBys) {
		if (orderBys == null || orderBys.isEmpty()) {
			return SortType.UNSORTED.getSingleSortKey();
		}

		final ValueProvider p = orderBys.get(0).getProvider();

		if (p instanceof VarBindingProvider) {
			return ((VarBindingProvider) p).getBindingName();
		}

		return Integer.MAX_VALUE;
	}

	@Override
	public void close() throws OperatorException {
		super.close();
		if (sortedIteration != null)
			sortedIteration.close();
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();

		for (OrderBy orderBy : orderBys) {
			if (str.length() > 0)
				str.append(", ");

			boolean asc = orderBy.isAscending();
			if (asc)
				str.append("ASC(");

			str.append(orderBy.getProvider().toString());
			if (asc)
				str.append(')');
		}
		return "Order(" + str + ')';
	}

	private boolean hasMore() throws OperatorException {
		return getArg().hasNext() || (sortedIteration != null &&
		                              sortedIteration.hasNext());
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Check for more solutions from the children iterator AND if anything we've sorted before
		if (!hasMore()) {
			return endOfData(); // Nothing left, we're done
		}

		// initialize the sorted iteration with all the solutions sorted in the appropriate order
		if (sortedIteration == null) {
			sortAll();

			if (sortedIteration.hasNext())
				return sortedIteration.next().solution;

			return endOfData();
		}

		return sortedIteration.next().solution;
	}

	/**
	 * Drains the whole argument before the first result is returned, so memory grows with the
	 * input size. Collections.sort is stable, so solutions whose keys compare equal keep their
	 * input order.
	 */
	private void sortAll() throws OperatorException {
		List<OrderOp.SortKey> results = Lists.newArrayList();

		OrderOp.SortKeyFunction fx = new OrderOp.SortKeyFunction(getConnection(), orderBys);

		// Each input is copied so every key owns its solution; unlike the limited sort, no
		// multiplicity filtering happens here.
		while(getArg().hasNext()) {
			// Apply the sort key and add it to the set
			results.add(fx.apply(getArg().next().copy()));
		}

		// sort the solutions based on the previously computed key for each
		Collections.sort(results, new SortKeyComparator(orderBys));

		sortedIteration = Iterations.toIteration(results.iterator());
	}

	/**
	 * Turns a solution into a SortKey holding one Value per ordering expression, in the same order
	 * as orderBys.
	 */
	static class SortKeyFunction implements Function<Solution, SortKey> {
		private final List<OrderBy> orderBys;
		private final IndexReader reader;
		/**
		 * Created on the first apply and re-pointed at each later solution, so an instance carries
		 * mutable state between calls.
		 */
		private ValueSolution valueSolution;

		SortKeyFunction(IndexReader connection, List<OrderBy> orderBys) {
			this.orderBys = orderBys;
			this.reader = connection;
		}

		@Override
		public SortKey apply(Solution from) {
			try {
				if (valueSolution == null) {
					valueSolution = new ValueSolution(from, reader.getMappings());
				}
				else {
					valueSolution.set(from, reader.getMappings());
				}

				int i = 0;
				final Value[] values = new Value[orderBys.size()];
				for (OrderBy orderBy : orderBys) {
					// The providers are shared across calls, so each is handed the current
					// solution before it is evaluated.
					orderBy.getProvider().setSolution(valueSolution);
					Value val = orderBy.getProvider().get();
					// Unbound results are stored as null so the comparator sees a missing value.
					if (val == ValueProviders.VALUE_NOT_BOUND)
						val = null;

					values[i++] = val;
				}

				return new SortKey(values, from);
			}
			catch (ValueProviderException e) {
				LOGGER.error("Got VPE when trying to order results: {}", e.getMessage());
				// A failed evaluation still yields a key, with every slot null, so sorting can go
				// on.
				return new SortKey(new Value[orderBys.size()], from);
			}
		}
	}

	static class SortKeyComparator implements Comparator<SortKey> {
		private final ValueComparator sortCmp = new ValueComparator();
		private final List<OrderBy> orderBys;

		SortKeyComparator(List<OrderBy> orderBys) {
			this.orderBys = orderBys;
		}

		@Override
		public int compare(final SortKey c1, final SortKey c2) {
			int result = 0, idx = 0;
			for (OrderBy orderBy : orderBys) {
				final Value v1 = c1.values[idx];
				final Value v2 = c2.values[idx++];

				// Positions are compared in order, a descending ordering negates the result and
				// the first non-zero result decides. Example: keys (1, b) and (1, a) with the
				// second ordering descending tie on 1, compare positive on b versus a, turn
				// negative, and so (1, b) sorts first.
				result = sortCmp.compare(v1, v2);
				if (!orderBy.isAscending())
					result *= -1;
				if (result != 0)
					return result;
			}

			// Equal at every position gives 0, as does an empty orderBys.
			return result;
		}
	}

	static class SortKey implements Copyable<SortKey> {
		final Value[] values;
		/**
		 * Not final: the limit-and-offset operator replaces it with a copy before storing the key.
		 */
		Solution solution;

		private SortKey(Value[] values, Solution solution) {
			this.values = values;
			this.solution = solution;
		}

		private SortKey(SortKey other) {
			// The copy duplicates the solution but shares the values array with the source key.
			this.solution = other.solution.copy();
			this.values = other.values;
		}

		@Override
		public SortKey copy() {
			return new SortKey(this);
		}

		@Override
		public String toString() {
			return this.solution.toString();
		}
	}
}
