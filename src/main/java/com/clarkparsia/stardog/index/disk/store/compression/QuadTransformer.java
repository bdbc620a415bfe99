package com.clarkparsia.stardog.index.disk.store.compression;

import com.clarkparsia.stardog.index.Quad;

/**
 * <p>
 *   This interface must be implemented to transform Quad according to
 *   an {@link com.clarkparsia.stardog.index.IndexOrder}.
 * </p>
 */
public interface QuadTransformer {

	/**
	 * @param quad the quad to read
	 * @return the component of {@code quad} that comes first in this order
	 */
	public long getX(Quad quad);

	/**
	 * @param quad the quad to read
	 * @return the component of {@code quad} that comes second in this order
	 */
	public long getY(Quad quad);

	/**
	 * @param quad the quad to read
	 * @return the component of {@code quad} that comes third in this order
	 */
	public long getZ(Quad quad);

	/**
	 * Creates a quad without context from components given in this order.
	 * 
	 * @param x the first component
	 * @param y the second component
	 * @param z the third component
	 * @return the created quad
	 */
	public Quad create(final long x, final long y, final long z);

	/**
	 * Creates a quad with context from components given in this order.
	 * 
	 * @param x the first component
	 * @param y the second component
	 * @param z the third component
	 * @param context the context identifier
	 * @return the created quad
	 */
	public Quad create(final long x, final long y, final long z, final long context);
}
