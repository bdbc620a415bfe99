/*
 * Supplies IndexReader instances through Guava's Supplier and adds an isOpen query.
 */
package com.clarkparsia.stardog.index;

import com.google.common.base.Supplier;

public interface IndexReaderSupplier extends Supplier<IndexReader> {

	boolean isOpen();
}
