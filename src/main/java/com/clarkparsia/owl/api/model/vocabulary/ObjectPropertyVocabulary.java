package com.clarkparsia.owl.api.model.vocabulary;

/**
 * <p>The built-in OWL entities: the top object property.</p>
 */
public enum ObjectPropertyVocabulary {
	TOP_OBJECT_PROPERTY("topObjectProperty");

	private final String mName;

	ObjectPropertyVocabulary(final String theLocalName) {
		mName = "http://www.w3.org/2002/07/owl#" + theLocalName;
	}

	/**
	 * @return the IRI
	 */
	public String getName() {
		return mName;
	}
}
