/*
 * Immutable holder of precomputed test values, used for comparison entries whose mean, min and max
 * hold percentage changes rather than times; the name and failure state are kept by the
 * superclass.
 */
package com.clarkparsia.stardog.profiler;

public class QueryTestBean extends AbstractQueryTest {

	private final int mExecNumber;
	private final double mMeanTime;
	private final double mMinTime;
	private final double mMaxTime;
	private final double mCount;
	
	/**
	 * The argument order is execution number, count, failure message, then mean, min and max,
	 * which differs from the getter order.
	 */
	public QueryTestBean(String theName, int theExecNumber, double theCount, String theFailureMessage, double theMeanTime, double theMinTime, double theMaxTime){
		super(theName, theFailureMessage);
		mCount=theCount;
		mExecNumber=theExecNumber;
		mMeanTime=theMeanTime;
		mMinTime=theMinTime;
		mMaxTime=theMaxTime;
	}
	
	@Override
	public int getExecutionNumber() {
		return mExecNumber;
	}

	@Override
	public double getMinTime() {
		return mMinTime;
	}

	@Override
	public double getMaxTime() {
		return mMaxTime;
	}

	@Override
	public double getMeanTime() {
		return mMeanTime;
	}

	@Override
	public double getCount() {
		return mCount;
	}

}
