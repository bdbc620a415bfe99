package com.clarkparsia.stardog.index.io;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Interface which all index readers should implement.
 * </p>
 * 
 */
public interface Reader {

	/**
	 * <p>
	 * Return the version of the index the reader is able to read
	 * </p>
	 * 
	 * @return the version
	 */
	long version();

	/**
	 * <p>
	 * Return true if this reader can read metadata files of the specified
	 * version
	 * </p>
	 * 
	 * @param version the version to check
	 */
	boolean canRead(long version);

	/**
	 * <p>
	 * Read an index located at the specified location
	 * </p>
	 * 
	 * @param indexDir the location of the index
	 * @param limit the limit to apply to the index
	 * @return the read index
	 * @throws IOException
	 * @throws IndexException
	 */
	Index read(File indexDir, IndexLimit limit) throws IOException, IndexException;
}
