package com.clarkparsia.stardog.tx.log;

import java.io.File;
import java.io.IOException;

/**
 * A reader states the single log version it reads. supportsVersion lets a caller test a version
 * byte before calling read.
 */
public interface TxLogReader {

	/**
	 * Read the log stored in the given file
	 */
	public TxLogicalLog read(File file) throws IOException;

	/**
	 * Return the version this reader reads
	 *
	 * @return the version id
	 */
	public byte version();

	/**
	 * Return true if this reader can read the specified version, false otherwise
	 *
	 * @param version the version to test
	 * @return true if can read it, false otherwise
	 */
	public boolean supportsVersion(byte version);
}
