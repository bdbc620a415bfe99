package com.clarkparsia.owl.api.model.vocabulary;

/**
 * <p>The built-in OWL entities: the top class.</p>
 */
public enum ClassVocabulary {
	THING("Thing");

	private final String mName;

	ClassVocabulary(final String theLocalName) {
		mName = "http://www.w3.org/2002/07/owl#" + theLocalName;
	}

	/**
	 * @return the IRI
	 */
	public String getName() {
		return mName;
	}
}
