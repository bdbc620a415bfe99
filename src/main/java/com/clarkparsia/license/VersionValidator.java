package com.clarkparsia.license;

import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>Version numbers ("1.1", "1.0.2") and version expressions, where any part may be "*" ("1.*", "2.*.1"), and
 * the check whether a version number matches an expression.</p>
 */
public final class VersionValidator {

	private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+(\\.\\d+)*");

	private static final Pattern VERSION_EXPRESSION = Pattern.compile("(\\d+|\\*)(\\.(\\d+|\\*))*");

	private final String[] mParts;

	private VersionValidator(final String theExpression) {
		mParts = theExpression.split("\\.");
	}

	/**
	 * A validator for the given version expression; IllegalArgumentException if it is not a valid expression.
	 */
	public static VersionValidator forExpression(final String theExpression) {
		checkArgument(isValidVersionExpression(theExpression), "%s is not a valid version expression.", theExpression);

		return new VersionValidator(theExpression);
	}

	/**
	 * Whether the version number matches the expression. Each part must be equal, except that a "*" matches any
	 * one part, and a "*" as the last part matches all remaining parts, if any. So "1.*" matches "1", "1.1" and
	 * "1.1.2", and "1.1" matches only "1.1".
	 */
	public boolean isValid(final String theVersion) {
		if (!isValidVersionNumber(theVersion)) {
			return false;
		}

		final String[] aParts = theVersion.split("\\.");

		for (int i = 0; i < mParts.length; i++) {
			if (i == mParts.length - 1 && mParts[i].equals("*")) {
				return true;
			}

			if (i >= aParts.length) {
				return false;
			}

			if (!mParts[i].equals("*") && !mParts[i].equals(aParts[i])) {
				return false;
			}
		}

		return mParts.length == aParts.length;
	}

	/**
	 * The version with surrounding whitespace removed; null stays null.
	 */
	public static String cleanVersion(final String theVersion) {
		return theVersion == null ? null : theVersion.trim();
	}

	/**
	 * Whether the string is a version expression: dot-separated parts that are each a number or "*". Every
	 * version number is also an expression.
	 */
	public static boolean isValidVersionExpression(final String theVersion) {
		return theVersion != null && VERSION_EXPRESSION.matcher(theVersion).matches();
	}

	/**
	 * Whether the string is an exact version number: dot-separated numbers, no wildcard.
	 */
	public static boolean isValidVersionNumber(final String theVersion) {
		return theVersion != null && VERSION_NUMBER.matcher(theVersion).matches();
	}
}
