package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.SolutionList;

/**
 * <p>Static factories for builders of solution lists that can be sorted when they are built.</p>
 */
final class SortableSolutionLists {

	private SortableSolutionLists() {
		throw new AssertionError();
	}

	public static SolutionList.SortableBuilder create() {
		return new MemSolutionList.ListBuilder();
	}

	/**
	 * @param theExpectedSize the number of solutions expected, used to size the list up front
	 */
	public static SolutionList.SortableBuilder create(final int theExpectedSize) {
		return new MemSolutionList.ListBuilder(theExpectedSize);
	}
}
