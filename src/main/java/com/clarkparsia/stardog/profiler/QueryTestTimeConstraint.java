package com.clarkparsia.stardog.profiler;

import com.google.common.base.Preconditions;

public class QueryTestTimeConstraint {
	private int mPercentageVariance;
	
	/**
	 * Constraint on query timing: the percentage change of a query's time compared
	 * to its predecessor must not exceed the given variance.
	 * @param thePercentageVariance - should be an integer between 0 and 100
	 */
	public QueryTestTimeConstraint(int thePercentageVariance){
		// Stored as an int, but read back as a double for formatting.
		Preconditions.checkArgument(thePercentageVariance>=0 && thePercentageVariance<=100, "Percentage variance should be an integer between 0 and 100");
		mPercentageVariance = thePercentageVariance;
	}

	public double getPercentageVariance() {
		return mPercentageVariance;	
	}
	
	/**
	 * Returns true when the constraint is exceeded. For example, a variance of 10 and a mean
	 * change of +15 gives true.
	 */
	public boolean checkConstraint(QueryTest theQueryTest){
		return theQueryTest.getMeanTime() > mPercentageVariance;
	}

	@Override
	public String toString() {
		return "QueryTestTimeConstraint [mPercentageVariance="
				+ mPercentageVariance + "]";
	}
}
