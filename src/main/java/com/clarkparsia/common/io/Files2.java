package com.clarkparsia.common.io;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Additional file utilities not found in Guava's <code>Files</code>.
 */
public final class Files2 {

	private Files2() {
	}

	/**
	 * Creates the directory, and any missing parent, unless it exists.
	 *
	 * @param theDir the directory
	 * @throws IOException if the directory cannot be created, or the file exists and is not a directory
	 */
	public static void createDirectory(final File theDir) throws IOException {
		if (theDir.isDirectory()) {
			return;
		}

		if (!theDir.mkdirs() && !theDir.isDirectory()) {
			throw new IOException("Could not create directory " + theDir);
		}
	}

	/**
	 * Copies the content of a directory into another, recursively. Files already in the destination with
	 * the name of a copied file are overwritten.
	 *
	 * @param theSource the directory to copy
	 * @param theDest the directory to copy into, created if missing
	 * @throws IOException if a file cannot be copied
	 */
	public static void copyDirectory(final File theSource, final File theDest) throws IOException {
		final File[] aFiles = theSource.listFiles();

		if (aFiles == null) {
			throw new IOException("Not a readable directory: " + theSource);
		}

		createDirectory(theDest);

		for (File aFile : aFiles) {
			final File aDest = new File(theDest, aFile.getName());

			if (aFile.isDirectory()) {
				copyDirectory(aFile, aDest);
			}
			else {
				Files.copy(aFile, aDest);
			}
		}
	}

	/**
	 * Lists the files in the directory and, recursively, in its subdirectories which the filter accepts.
	 * Subdirectories are searched whether the filter accepts them or not.
	 *
	 * @param theDir the directory
	 * @param theFilter the filter
	 * @return the accepted files; empty if the directory does not exist
	 */
	public static List<File> listFiles(final File theDir, final FileFilter theFilter) {
		final List<File> aResult = new ArrayList<File>();

		final File[] aFiles = theDir.listFiles();

		if (aFiles == null) {
			return aResult;
		}

		for (File aFile : aFiles) {
			if (theFilter.accept(aFile)) {
				aResult.add(aFile);
			}

			if (aFile.isDirectory()) {
				aResult.addAll(listFiles(aFile, theFilter));
			}
		}

		return aResult;
	}
}
