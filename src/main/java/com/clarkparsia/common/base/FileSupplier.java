package com.clarkparsia.common.base;

import java.io.File;

/**
 * An object whose content is held in, and can be read from, a file.
 */
public interface FileSupplier {

	/**
	 * Returns the file backing this object.
	 *
	 * @return the file
	 */
	public File get();
}
