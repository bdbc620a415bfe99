package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.filter.ValueProvider;

/**
 * Base for hash joins, so that every subclass builds its table from the same factory and key
 * columns.
 */
public abstract class AbstractHashJoinOp extends JoinOp {

	/**
	 * The way to build new hashtables
	 */
	private final SolutionHashtableFactory factory;

	/**
	 * Column indices handed unchanged to the factory for every table this operator builds.
	 */
	private final int[] keys;

	protected AbstractHashJoinOp(final IndexReader theConnection,
	                             final Solution theSolution,
	                             final Operator theLeft,
	                             final Operator theRight,
	                             final boolean isOuter,
	                             final ValueProvider theCondition,
	                             final SolutionHashtableFactory theFactory, int[] keys) {
		super(theConnection, theSolution, theLeft, theRight, isOuter, theCondition);

		factory = theFactory;
		this.keys = keys;
	}

	/**
	 * Initialize a hashtable for joining the results of the two operators
	 *
	 * @param leftArg the left operator for the join
	 * @param rightArg the right operator for the join
	 * @return a new hashtable
	 * @throws OperatorException
	 */
	protected SolutionHashtable initHashtable(Operator leftArg, Operator rightArg) throws OperatorException {
        // Neither operator argument is used; the table depends only on the keys given at
        // construction.
        return factory.create(keys);
	}
}
