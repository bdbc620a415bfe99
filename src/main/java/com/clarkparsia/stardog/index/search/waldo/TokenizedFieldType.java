/*
 * Shared frozen Lucene field type for text that is indexed and tokenized, but neither stored nor
 * normed.
 */
package com.clarkparsia.stardog.index.search.waldo;

import org.apache.lucene.document.FieldType;

final class TokenizedFieldType extends FieldType {

	static final TokenizedFieldType INSTANCE = new TokenizedFieldType();

	private TokenizedFieldType() {
		setIndexed(true);
		setOmitNorms(true);
		setStored(false);
		setTokenized(true);
		freeze();
	}
}
