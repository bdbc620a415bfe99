/*
 * Iterable, sized list of solutions assembled through a builder. The sortable builder also takes a
 * comparator, and each add returns the builder for chaining.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.common.iterations.SupportsIteration;

import java.util.Comparator;

public interface SolutionList extends SupportsIteration<Solution, OperatorException> {

	public static interface Builder {

		Builder add(Solution s);

		SolutionList build();
	}

	public static interface SortableBuilder extends Builder {

		SortableBuilder add(Solution s);

		SortableBuilder from(Comparator<Solution> compr);
	}

	long size();
}
