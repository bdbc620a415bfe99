package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;

import java.io.IOException;
import java.util.UUID;

/**
 * <p>Base {@link Directory} which opens a file without a given length at its current length, or at the default
 * length of the directory when it does not exist yet, and which makes up unused temporary names.</p>
 */
public abstract class AbstractDirectory implements Directory {

	/**
	 * The length a new file is opened with when no length is given
	 */
	protected final long mDefaultFileSize;

	protected AbstractDirectory() {
		this(0L);
	}

	protected AbstractDirectory(final long theDefaultFileSize) {
		mDefaultFileSize = theDefaultFileSize;
	}

	@Override
	public IOFile getFile(final String theName, final IOFile.Mode theMode) throws IOException {
		return getFile(theName, theMode, fileExists(theName) ? getFileLength(theName) : mDefaultFileSize);
	}

	/**
	 * The name has no dot, so a name made from it by adding a suffix cannot be mistaken for another one.
	 */
	@Override
	public String getTempFilename() throws IOException {
		String aName;

		do {
			aName = "tmp" + UUID.randomUUID().toString().replace("-", "");
		}
		while (fileExists(aName));

		return aName;
	}
}
