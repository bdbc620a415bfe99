package com.clarkparsia.common.io;

import java.nio.channels.Channel;

/**
 * Defines the base object builder which specifies options common to both input and output.
 * @param <S> the generic type of the IO object which is built by this builder
 * @param <T> the generic type of the nio channel object that the built IO object will wrap
 *
 */
public abstract class IOBuilder<S extends IO<T>, T extends Channel> {
	
	/**
	 * All options start off. Each setter returns the same builder so calls chain, and the flags
	 * are only read when use() builds the object.
	 */
	protected boolean locking = false;
	
	protected boolean force = false;
	
	protected boolean compress = false;
	
	/**
	 * Enable compression for reading and writing.  When enabled, primitive numbers ints and longs
	 * will be read or written using compression.
	 * @return this builder
	 */
	public IOBuilder<S, T> compress() {
		compress = true;
		
		return this;
	}
	
	/**
	 * Use file locking when reading and writing. When enabled, a lock is acquired prior to
	 * reading or writing.
	 * @return this builder
	 */
	public IOBuilder<S, T> locking() {
		locking = true;
		
		return this;
	}
	
	/**
	 * Enable flushing to the underlying file after writing.
	 * @return this builder
	 */
	public IOBuilder<S, T> force() {
		force = true;
		
		return this;
	}
	
	/**
	 * Builds the IO object over the channel with whatever flags are set at this moment.
	 */
	public abstract S use(T theChannel);
}
