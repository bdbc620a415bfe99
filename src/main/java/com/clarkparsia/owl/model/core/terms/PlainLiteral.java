package com.clarkparsia.owl.model.core.terms;

/**
 * <p>A literal without a datatype, with or without a language tag.</p>
 */
public final class PlainLiteral extends Literal {

	/**
	 * @param theLexicalForm the text
	 * @param theLanguage the language tag, or null for none
	 */
	public PlainLiteral(final String theLexicalForm, final String theLanguage) {
		super(theLexicalForm, theLanguage == null ? "" : theLanguage);
	}

	/**
	 * @return the language tag, or null for none
	 */
	public String getLanguage() {
		String aLang = (String) getArgument(1);
		return aLang.isEmpty() ? null : aLang;
	}

	@Override
	public String toString() {
		return "\"" + getLexicalForm() + "\"" + (getLanguage() == null ? "" : "@" + getLanguage());
	}
}
