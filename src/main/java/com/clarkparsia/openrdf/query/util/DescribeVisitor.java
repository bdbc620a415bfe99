package com.clarkparsia.openrdf.query.util;

import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * <p>Visitor which finds out whether a query algebra is the one the Sesame SPARQL parser builds for a DESCRIBE query.
 * That algebra matches all statements with the variables named by {@link #isDescribeName}.</p>
 */
public final class DescribeVisitor extends QueryModelVisitorBase<RuntimeException> {

	/**
	 * The prefix of the names of the variables the Sesame SPARQL parser uses for the described statements: -descr-subj,
	 * -descr-pred and -descr-obj
	 */
	private static final String DESCRIBE_PREFIX = "-descr-";

	private boolean mDescribe = false;

	/**
	 * Return whether or not the variable name is one of the describe variables
	 *
	 * @param theName the variable name
	 * @return true if it is a describe variable
	 */
	public static boolean isDescribeName(final String theName) {
		return theName != null && theName.startsWith(DESCRIBE_PREFIX);
	}

	/**
	 * Return whether a describe variable was seen by this visitor
	 *
	 * @return true if the visited algebra is a describe
	 */
	public boolean isDescribe() {
		return mDescribe;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void meet(final Var theVar) {
		if (isDescribeName(theVar.getName())) {
			mDescribe = true;
		}
	}
}
