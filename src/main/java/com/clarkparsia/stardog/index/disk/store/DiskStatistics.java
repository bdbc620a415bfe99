package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.io.disk.DiskDirectory;

/**
 * The location on disk of statistics kept in a directory.
 */
public interface DiskStatistics {

	/**
	 * Get the location of the statistics on disk
	 * @return the directory holding the statistics
	 */
	DiskDirectory getLocation();

}
