package com.clarkparsia.stardog.sesame.model;

import com.clarkparsia.openrdf.query.SesameQueryUtils;

import java.util.Locale;

/**
 * <p>
 * A literal with a language tag.
 * </p>
 *
 */
final class StardogLanguageLiteral extends StardogLiteral {
	/**
	 * The language of this literal
	 */
	private final String mLang;

	private String mStrValue = null;

	StardogLanguageLiteral(String label, String lang) {
		super(label);
		// The tag must not be null.
		mLang = lang.toLowerCase(Locale.ROOT); // language tags are kept in lower case
	}

	@Override
	public String toString() {
		if (mStrValue == null) {
			// Computed on first use and cached.
			mStrValue = SesameQueryUtils.getSerqlQueryString(this);
		}

		return mStrValue;
	}

	@Override
	public String getLanguage() {
		return mLang;
	}
}
