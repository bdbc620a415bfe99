package com.clarkparsia.common.util;

/**
 * Utilities for splitting URIs into a namespace and a local name.
 */
public final class NamespaceUtils {

	private NamespaceUtils() {
	}

	/**
	 * Finds where the local name of a URI starts: the local name is the longest suffix of the URI which is
	 * an XML name without colons (an NCName), e.g. "type" in "http://www.w3.org/1999/02/22-rdf-syntax-ns#type".
	 *
	 * @param theURI the URI
	 * @return the index of the first character of the local name, or -1 if the URI does not end with one
	 */
	public static int findNameStartIndex(final String theURI) {
		// walk back over the characters an NCName may hold
		int aStart = theURI.length();

		while (aStart > 0 && isNameChar(theURI.charAt(aStart - 1))) {
			aStart--;
		}

		// the name must begin with a letter or an underscore, so digits, dots and dashes at its front belong
		// to the namespace
		while (aStart < theURI.length() && !isNameStartChar(theURI.charAt(aStart))) {
			aStart++;
		}

		return aStart < theURI.length() ? aStart : -1;
	}

	private static boolean isNameStartChar(final char theChar) {
		return Character.isLetter(theChar) || theChar == '_';
	}

	private static boolean isNameChar(final char theChar) {
		return isNameStartChar(theChar) || Character.isDigit(theChar) || theChar == '.' || theChar == '-'
		       || theChar == '\u00B7';
	}
}
