package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.ScanOperator;

/**
 * <p>Base class for the operators that read their solutions directly from an index of the reader.</p>
 */
abstract class AbstractIndexOperator extends AbstractOperator implements ScanOperator {

	protected AbstractIndexOperator(final IndexReader theReader) {
		super(theReader);
	}

	protected AbstractIndexOperator(final IndexReader theReader, final SortType theSortType) {
		super(theReader, theSortType);
	}
}
