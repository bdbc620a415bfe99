/*
 * Sorts the argument operator's solutions by the ORDER BY keys while keeping no more than limit
 * plus offset rows, so a bounded sort need not hold every input. On the first computeNext call,
 * sortWithLimit drains the argument into a sorted array, placing each key by binary search,
 * merging equal solutions by multiplicity and trimming the tail; later calls walk that array.
 * Within this class the offset only widens that row bound and appears in toString.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectArrayList;
import com.clarkparsia.common.hppc.CarrotUtil;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.OrderByOperator;
import com.clarkparsia.stardog.plan.eval.operator.SliceOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionModifier;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

final class OrderLimitOffset extends AbstractUnaryOperator implements OrderByOperator, SliceOperator, SolutionModifier {

	/**
	 * -1 means no limit; see hasLimit.
	 */
	private final long limit;
	private final long offset;
	private final List<OrderBy> orderBys;

	/**
	 * Null until the first computeNext, then holds the kept rows in order; close releases it.
	 */
	private Iteration<Solution, OperatorException> sortedIteration;

	@Inject
	OrderLimitOffset(@Assisted IndexReader connection,
	                 @Nullable @Assisted Operator arg,
	                 @Assisted List<OrderBy> orderBys,
	                 @Assisted("offset") long offset,
	                 @Assisted("limit") long limit) {
		super(connection, arg);

		this.limit = limit;
		this.offset = offset;
		this.orderBys = orderBys;
	}

	@Override
	public void close() throws OperatorException {
		super.close();
		if (sortedIteration != null)
			sortedIteration.close();
	}

	@Override
	public boolean hasLimit() {
		return limit != -1L;
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		// The cast selects the OrderByOperator overload of visit.
		visitor.visit((OrderByOperator) this);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (OrderBy orderBy : orderBys) {
			if (str.length() > 0)
				str.append(", ");

			boolean asc = orderBy.isAscending();
			// Only ascending keys get an ASC(...) wrapper, so x ascending and y descending print
			// as ASC(x), y.
			if (asc)
				str.append("ASC(");

			str.append(orderBy.getProvider().toString());
			if (asc)
				str.append(')');
		}
		return "Order(" + str + ", limit=" + limit + ", offset=" + offset + ')';
	}

	private boolean hasMore() throws OperatorException {
		return getArg().hasNext() || (sortedIteration != null &&
		                              sortedIteration.hasNext());
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (!hasMore()) {
			return endOfData();
		}

		if (sortedIteration == null) {
			sortWithLimit();

			// Every input may have been skipped for non-positive multiplicity, leaving nothing to
			// return.
			if (!sortedIteration.hasNext())
				return endOfData();
		}

		return sortedIteration.next();
	}

	///CLOVER:OFF
	private void sortWithLimit() throws OperatorException {
		final OrderOp.SortKeyFunction fx = new OrderOp.SortKeyFunction(getConnection(), orderBys);
		// Example: limit 10 and offset 5 give maxRows 15; without a limit the bound is
		// Long.MAX_VALUE, so nothing is ever trimmed.
		final long maxRows = hasLimit() ? this.limit + this.offset : Long.MAX_VALUE;

		final OrderOp.SortKeyComparator cmp = new OrderOp.SortKeyComparator(orderBys);
		final ObjectArrayList<OrderOp.SortKey> results = new ObjectArrayList<OrderOp.SortKey>(0);
		// The buffer is pre-sized directly: 25 slots for the example above, or 10 growing on
		// demand when unlimited; Ints.checkedCast throws if maxRows + 10 exceeds the int range.
		results.buffer = new OrderOp.SortKey[hasLimit() ? Ints.checkedCast(maxRows + 10) : 10];

		OrderOp.SortKey temp;
		Solution evaluated;
		while (getArg().hasNext()) {
			evaluated = getArg().next();
			temp = fx.apply(evaluated);

			// Solutions without a positive multiplicity are skipped
			if (evaluated.getMultiplicity() <= 0L)
				continue;

			if (results.isEmpty()) {
				// Stored keys get their own copy of the solution, detached from the object the
				// argument returned.
				temp.solution = temp.solution.copy();
				results.add(temp);
			}
			else {
				int insertIdx = ArrayUtil.deferredEqualityBinarySearch(results.buffer, temp, 0, results.size(), cmp);

				if (insertIdx >= 0) {
					// A non-negative result is taken as the position of an entry whose key
					// compares equal to the new one.
					if (insertIdx <= maxRows) {
						final OrderOp.SortKey existing = results.get(insertIdx);

						// Only the entry at the found index is checked; if its solution equals the
						// new one, the multiplicities are summed instead of storing a duplicate
						// row.
						if (existing.solution.equals(evaluated)) {
							existing.solution.setMultiplicity(existing.solution.getMultiplicity() + evaluated.getMultiplicity());
						}
						else {
							temp.solution = temp.solution.copy();
							results.insert(insertIdx, temp);
						}
					}
				}
				else {
					// A negative result becomes the insertion point; a row landing at or past
					// maxRows cannot be among the kept rows and is dropped.
					insertIdx = ArrayUtil.normalizeAfter(insertIdx);

					if (insertIdx < maxRows) {
						temp.solution = temp.solution.copy();
						results.insert(insertIdx, temp);
					}
				}

				// Alway ensure maxRows is the maximum size of results
				while (results.size() > maxRows) {
					// An insert can push the list to maxRows + 1; removing the last entry keeps
					// only the maxRows smallest keys.
					results.remove(results.size() - 1);
				}
			}
		}

		sortedIteration = Iterations.toIteration(Iterators.transform(CarrotUtil.<OrderOp.SortKey>iterator(results.iterator()), new Function<OrderOp.SortKey, Solution>() {
			@Override
			public Solution apply(OrderOp.SortKey from) {
				return from.solution;
			}
		}));
	}
	///CLOVER:ON
}
