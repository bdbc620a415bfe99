package com.clarkparsia.stardog.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Keeps track of the accessors open on an index and of the index data they are created from, so the index can close
 * them all when it is closed.</p>
 */
final class AccessorRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(AccessorRegistry.class);

	private final Set<IndexAccessor> mAccessors = Sets.newSetFromMap(new ConcurrentHashMap<IndexAccessor, Boolean>());

	private volatile IndexData mData;

	AccessorRegistry(final IndexData theData) {
		mData = theData;
	}

	void register(final IndexAccessor theAccessor) {
		mAccessors.add(theAccessor);
	}

	void unregister(final IndexAccessor theAccessor) {
		mAccessors.remove(theAccessor);
	}

	/**
	 * Records the index data that accessors are created from from now on. Accessors that are already open keep the data
	 * they were created with.
	 */
	void setData(final IndexData theData) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Data of " + mAccessors.size() + " accessors changed: " + mData + " -> " + theData);
		}

		mData = theData;
	}

	/**
	 * Called with the writer whose commit produced the current data. The writer works on the data returned by its
	 * commit, so it is not touched here; the change is only logged.
	 */
	void notifyWriter(final IndexWriter theWriter) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Writer " + theWriter + " committed, data is now " + mData);
		}
	}

	/**
	 * Closes every registered accessor. Errors are logged, so every accessor gets closed.
	 */
	void closeAll() {
		// closing an accessor may unregister it, so a copy is iterated
		for (IndexAccessor aAccessor : ImmutableList.copyOf(mAccessors)) {
			try {
				aAccessor.close();
			}
			catch (Exception e) {
				LOGGER.warn("Error closing index accessor " + aAccessor, e);
			}
		}

		mAccessors.clear();
	}
}
