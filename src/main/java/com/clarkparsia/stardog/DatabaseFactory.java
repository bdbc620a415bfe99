/*
 * Builds a named Database over an index, with metadata supplied by a Supplier.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Supplier;

public interface DatabaseFactory {
    public Database create(String theName, Supplier<Metadata> theLoadOpts, Index theIdx);
}
