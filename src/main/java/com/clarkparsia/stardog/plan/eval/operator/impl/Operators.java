/*
 * Static factory methods that build the operator implementations and hand callers only the
 * operator interfaces. The three iteratorOp overloads chain together: the variables-only form adds
 * default sort and bound flags, the Iterable form works out a size and takes one iterator, and the
 * Iterator form builds the operator. Each join factory here passes false and null for the outer
 * flag and condition, so every join it builds is an inner join without a condition.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.EmptyOperator;
import com.clarkparsia.stardog.plan.eval.operator.IteratorOperator;
import com.clarkparsia.stardog.plan.eval.operator.JoinOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.ScanOperator;
import com.clarkparsia.stardog.plan.eval.operator.SingletonOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Iterator;

/**
 * Static helpers for creating operators.
 */
public final class Operators {
	/**
	 * Everything is static-ah
	 */
	private Operators() {
		// Throwing here also blocks instantiation through reflection.
		throw new AssertionError();
	}
	
	/**
	 * Each call builds a new instance rather than sharing one.
	 */
	public static EmptyOperator emptyOp() {
		return new EmptyOp();
	}
	
	/**
	 * The given solution is passed on as it stands; no copy is taken here.
	 */
	public static SingletonOperator singletonOp(final Solution theSolution) {
		return new SingletonOp(theSolution);
	}

	public static IteratorOperator iteratorOp(final Iterable<Solution> theSolutions, final Collection<Integer> theVars) {
		// Defaults to unsorted, with bound set to false.
		return iteratorOp(theSolutions, theVars, SortType.UNSORTED, false);
	}
	
	public static IteratorOperator iteratorOp(final Iterable<Solution> theSolutions, final Collection<Integer> theVars, final SortType theType, final boolean bound) {
		// The size is known only for a Collection. It is -1 for any other Iterable.
		int size = -1;
		if (theSolutions instanceof Collection<?>) {
			size = ((Collection<?>)theSolutions).size();
		}
		// iterator() is called once here, and the returned operator reads from that single
		// iterator.
		return iteratorOp(theSolutions.iterator(), size, theVars, theType, bound);
	}

	/**
	 * theSize is -1 when the Iterable overload could not find the size, so this form must accept
	 * an unknown size.
	 */
	public static IteratorOperator iteratorOp(final Iterator<Solution> theSolutions, final int theSize, final Collection<Integer> theVars, final SortType theType, final boolean bound) {
		return new IteratorOp(theSolutions, theSize, theVars, theType, bound);
	}
	
	public static JoinOperator loopJoinOp(final IndexReader theReader, final Solution theJoinSolution, final Operator theLeftArg, final Operator theRightArg,
										  final SolutionListBuilderFactory theBuilderFactory) {
		// The false and null arguments make this an inner loop join with no condition. Unlike the
		// hash and merge joins, it takes no join key.
		return new LoopJoin(theReader, theJoinSolution, theLeftArg, theRightArg, false, null, theBuilderFactory);
	}
	
	public static JoinOperator hashJoinOp(final IndexReader theReader, final Solution theJoinSolution, final Operator theLeftArg, final Operator theRightArg,
			final int theJoinKey,  final SolutionHashtableFactory theHashtableFactory, final Collection<Integer> theScanVars) {
		// Ints.toArray copies the scan variables into a new array, so later changes to the
		// collection do not reach the join.
		return new HashJoinOp(theReader, theJoinSolution, theLeftArg, theRightArg, false, null, theJoinKey, theHashtableFactory, Ints.toArray(theScanVars));
	}

	public static JoinOperator mergeJoinOp(final IndexReader theReader, final Solution theJoinSolution, final Operator theLeftArg, final Operator theRightArg,
								   final int theJoinKey, final SolutionListBuilderFactory theBuilderFactory) {
		// This always builds an inner join with no condition.
		return new MergeJoinOp(theReader, theJoinSolution, theLeftArg, theRightArg, theJoinKey, theBuilderFactory);
	}
	
	public static ScanOperator scanOp(final IndexReader theReader, final Solution theSolution, 
			final IndexOrder theIndex, final int theScanKey, 
			final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theCtx, final long[] theGraphs) {
	
		// Every argument, including the graph array, is passed to the scan unchanged.
		return new IndexScan(theReader, theSolution, theIndex, theScanKey, theSubj, thePred, theObj, theCtx, theGraphs);
	}
}
