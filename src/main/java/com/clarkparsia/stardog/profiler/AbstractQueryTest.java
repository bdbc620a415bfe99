package com.clarkparsia.stardog.profiler;

/**
 * <p>An abstract implementation of the <tt>QueryTest</tt> interface.</p>
 * 
 * @see QueryTest
 */
public abstract class AbstractQueryTest implements QueryTest {

	/**
	 * The query name.
	 */
	private final String mName;
	
	/**
	 * The error message when the test fails; otherwise, <tt>null</tt> for
	 * no error.
	 */
	private String mFailureMessage;
	
	/**
	 * Create a new <tt>AbstractQueryTest</tt> object.
	 * 
	 * @param theName            the query name
	 * @param theFailureMessage  the error message when the test fails; otherwise,
	 *                           <tt>null</tt> for no error
	 */
	public AbstractQueryTest(String theName, String theFailureMessage) {
		// A null failure message means the test starts out as passing.
		mName = theName;
		mFailureMessage = theFailureMessage;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getFailureMessage() {
		return mFailureMessage;
	}

	@Override
	public boolean isFailure() {
		// A test is failed exactly when a failure message is set, so setFailure(null) clears the
		// failure.
		return getFailureMessage() != null;
	}

	@Override
	public void setFailure(String theFailureMessage) {
		mFailureMessage = theFailureMessage;
	}		
}
