package com.clarkparsia.stardog.profiler;

/**
 * Times are nanoseconds for executed tests but percentage changes in comparison results.
 */
public interface QueryTest {
	public String getName();

	public int getExecutionNumber();

	public double getMinTime();

	public double getMaxTime();

	public double getMeanTime();

	public double getCount();
	
	public boolean isFailure();
	
	/**
	 * Marks this test as failed with the given message.
	 * @param theFailureMsg
	 */
	public void setFailure(String theFailureMsg);
	
	public String getFailureMessage();
}
