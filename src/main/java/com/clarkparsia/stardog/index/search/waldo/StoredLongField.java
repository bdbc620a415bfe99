/*
 * Lucene field holding a single long that is both stored and indexed as an exact value, under one
 * shared frozen field type.
 */
package com.clarkparsia.stardog.index.search.waldo;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.FieldInfo;

final class StoredLongField extends Field {

	static final FieldType type;

	static {
		type = new FieldType(LongField.TYPE_STORED);
		// A precision step of at least 64 bits makes Lucene index each long as one full-precision
		// term, with no extra lower-precision terms for ranges.
		type.setNumericPrecisionStep(Integer.MAX_VALUE);
		type.setStoreTermVectors(false);
		type.setIndexed(true);
		type.setStored(true);
		type.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		type.setTokenized(false);
		type.setStoreTermVectorPositions(false);
		type.setStoreTermVectorPayloads(false);
		type.setOmitNorms(false);
		type.setNumericType(FieldType.NumericType.LONG);
		type.freeze();
	}

	StoredLongField(String name, long value) {
		super(name, type);
		fieldsData = value;
	}
}
