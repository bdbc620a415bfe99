package com.clarkparsia.common.base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Additional string utilities not found in Guava's <code>Strings</code>.
 */
public final class Strings2 {

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final Random RANDOM = new Random();

	private Strings2() {
	}

	/**
	 * Returns a string of the given length made of random ASCII letters, e.g. "qWfbZkeA" for length 8.
	 *
	 * @param theLength the length of the string
	 * @return the random string
	 */
	public static String getRandomString(final int theLength) {
		final StringBuilder aBuilder = new StringBuilder(theLength);

		for (int i = 0; i < theLength; i++) {
			aBuilder.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}

		return aBuilder.toString();
	}

	/**
	 * Encodes the string for use in a URL query using UTF-8, e.g. "a b&c" gives "a+b%26c".
	 *
	 * @param theString the string
	 * @return the encoded string
	 */
	public static String urlEncode(final String theString) {
		try {
			return URLEncoder.encode(theString, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// every JVM supports UTF-8
			throw new IllegalStateException(e);
		}
	}
}
