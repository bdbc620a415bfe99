/*
 * Base for plan operators that iterate over solutions. It stores the index reader and sort type
 * given at construction and supplies a default skipTo that scans forward with next. The reader is
 * null when the no-argument constructor is used, and the sort type defaults to unsorted.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

public abstract class AbstractOperator extends AbstractIteration<Solution, OperatorException> implements Operator {

	private final SortType sortType;
	private final IndexReader indexReader;

	protected AbstractOperator() {
		this(null, SortType.UNSORTED);
	}

	protected AbstractOperator(final IndexReader indexReader) {
		this(indexReader, SortType.UNSORTED);
	}

	protected AbstractOperator(final IndexReader indexReader,
	                           final SortType sortType) {
		this.indexReader = indexReader;
		this.sortType = sortType;
	}

	protected IndexReader getConnection() {
		return indexReader;
	}

	/**
	 * Does nothing by default; subclasses with inputs override it to close them.
	 */
	public void close() throws OperatorException {}

	@Override
    public Solution skipTo(Solution pattern, SolutionComparator comparator) throws OperatorException {
	    // Returns the first solution that compares >= pattern. A solution with multiplicity <= 0 stops
	    // the scan like exhaustion: the iteration is ended and null is returned.
	    while(hasNext()) {
	        Solution s = next();
	        if (s.getMultiplicity() <= 0) {
	            break;
	        }
	        // For example, if the pattern compares like key 5, solutions with keys 3 and 4 are
	        // consumed and lost, and the first solution comparing at or above 5 is returned.
	        if (comparator.compare(s, pattern) >= 0) {
	            return s;
	        }
	    }
	    endOfData();
	    return null;
    }

	@Override
	public SortType getSortType() {
		return sortType;
	}
}
