/*
 * Small stand-in for the query of the Berlin SPARQL Benchmark (BSBM) test driver
 * (benchmark.testdriver), written from the callers in this project.
 */
package benchmark.testdriver;

/**
 * <p>
 * One query of a query mix: its number in the mix and its SPARQL text.
 * </p>
 */
public class Query {
	private final int mNumber;

	private final String mText;

	Query(final int theNumber, final String theText) {
		mNumber = theNumber;
		mText = theText;
	}

	int getNumber() {
		return mNumber;
	}

	String getText() {
		return mText;
	}
}
