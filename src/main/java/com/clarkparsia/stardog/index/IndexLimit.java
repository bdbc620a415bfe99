package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperty;

/**
 * <p>The limits on an index. An index refuses data that would make it larger than {@link #getSizeLimit()}.</p>
 */
public interface IndexLimit {

	/**
	 * Key under which the limit of an index is stored in its metadata.
	 */
	public static InfoProperty<IndexLimit> KEY = MetaProperty.info("index.limit", IndexLimit.class).build();

	/**
	 * The largest long, so no index size can exceed it.
	 */
	public static IndexLimit UNLIMITED = new IndexLimit() {
		@Override
		public long getSizeLimit() {
			return Long.MAX_VALUE;
		}
	};

	/**
	 * Returns the largest number of quads an index may hold.
	 *
	 * @return the size limit
	 */
	public long getSizeLimit();
}
