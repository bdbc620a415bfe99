package com.clarkparsia.common.base;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Wraps a {@link ResourceBundle} of message patterns and fills the arguments of a message in when it is
 * looked up. Patterns use the {@link MessageFormat} syntax, e.g. <code>Loaded {0} triples in {1}</code>.
 */
public final class FormattingResourceBundle {

	private final ResourceBundle mBundle;

	/**
	 * Loads the bundle with the given base name for the default locale.
	 *
	 * @param theBaseName the base name of the bundle, e.g. <code>com.example.Messages</code>
	 * @throws java.util.MissingResourceException if there is no such bundle
	 */
	public FormattingResourceBundle(final String theBaseName) {
		mBundle = ResourceBundle.getBundle(theBaseName);
	}

	/**
	 * Returns the message for the key with the arguments filled in.
	 *
	 * @param theKey the key of the message
	 * @param theArgs the arguments of the message
	 * @return the formatted message
	 * @throws java.util.MissingResourceException if the bundle has no such key
	 */
	public String get(final String theKey, final Object... theArgs) {
		final String aPattern = mBundle.getString(theKey);

		// without arguments the pattern is returned as written, so quotes in it are kept
		if (theArgs == null || theArgs.length == 0) {
			return aPattern;
		}

		return MessageFormat.format(aPattern, theArgs);
	}
}
