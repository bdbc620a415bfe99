package com.clarkparsia.stardog.metadata;

import com.clarkparsia.stardog.index.IndexOptions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Partition a set of database options into those that are database options, index options, unrecognized, and invalid,
 * which makes a few assumptions about the type of index that will be created.
 *
 */
public class PartitionedMetadata {

	public final Metadata mDatabaseOptions = Metadata.create();

	public final Metadata mIndexOptions = Metadata.create();

	public final List<MetaProperty<?>> mUnrecognizedOptions = Lists.newArrayList();

	public final List<MetaProperty<?>> mInvalidOptions = Lists.newArrayList();

	PartitionedMetadata(Metadata options, Predicate<MetaProperty<?>> validator) {
		// True when the options select a memory index. Index options are then checked against the
		// memory kind, otherwise against the disk kind.
		boolean memory = IndexOptions.isMemory(options);

		// The validator runs first, so an option that fails it counts as invalid even if it is
		// also unrecognized. A recognized option that is both an index and a database option lands
		// in both maps.
		for (MetaProperty o : options) {
			if (!validator.apply(o)) {
				mInvalidOptions.add(o);
			}
			else if (!MetaProperties.contains(o)) {
				mUnrecognizedOptions.add(o);
			}
			else {
				Object v = options.get(o);

				if (o.isIndex()) {
					// True when the option applies to the selected index kind, memory or disk.
					boolean fitsIndex = memory ? o.isMemoryIndex() : o.isDiskIndex();
					if (fitsIndex) {
						mIndexOptions.set(o, v);
					}
					else {
						// an index option that does not fit the index type is not applied anywhere
						mInvalidOptions.add(o);
						continue;
					}
				}
				if (o.isDatabase()) {
					mDatabaseOptions.set(o, v);
				}
			}
		}
	}
}
