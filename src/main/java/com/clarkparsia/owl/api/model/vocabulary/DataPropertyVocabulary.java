package com.clarkparsia.owl.api.model.vocabulary;

/**
 * <p>The built-in OWL entities: the top data property.</p>
 */
public enum DataPropertyVocabulary {
	TOP_DATA_PROPERTY("topDataProperty");

	private final String mName;

	DataPropertyVocabulary(final String theLocalName) {
		mName = "http://www.w3.org/2002/07/owl#" + theLocalName;
	}

	/**
	 * @return the IRI
	 */
	public String getName() {
		return mName;
	}
}
