/*
 * Manages a series of files named prefix.N in one directory, tracking the current number N. The
 * constructor and reset scan the matching names, sort them numerically, delete some according to
 * the DirectoryMode, and set the index to the last file kept, or -1 when none is kept. currentFile
 * opens the file at the index, creating prefix.0 first when the index is -1. createNextFile
 * advances the index, deletes any existing file with the new name, and opens it.
 */
package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Helper class to deal with numbered serial files.
 */
final class SerialFileCreator {

	private static final Logger LOG = LoggerFactory.getLogger(SerialFileCreator.class);
	private final Directory directory;

	private final String prefix;
	/**
	 * The number of the current file, or -1 before any file exists.
	 */
	private long index;
	private final IOFile.Mode mode;
	private final long fileSize;

	public SerialFileCreator(final Directory theDir,
	                         final String thePrefix,
	                         final DirectoryMode theDirectoryMode,
	                         final IOFile.Mode theMode,
	                         final long theFileSize) throws IOException {
		this.directory = theDir;
		this.prefix = thePrefix;
		this.mode = theMode;
		this.fileSize = theFileSize;
		this.index = initialize(theDirectoryMode);
	}

	public IOFile currentFile() throws IOException {
		// When no file exists, createNextFile raises the index from -1 to 0 and comes back here to
		// open prefix.0.
		if (index < 0) {
			return createNextFile();
		} else {
			return getFile(index);
		}
	}

	public IOFile getFile(long theIndex) throws IOException {
		return directory.getFile(fileName(theIndex), mode, fileSize);
	}

	public synchronized IOFile createNextFile() throws IOException {
		index++;
		String f = fileName(index);
		// This keeps a next file from starting with an earlier file's bytes.
		if (directory.fileExists(f)) {
			// clears previous file if there was one.
			directory.deleteFile(f);
		}
		return currentFile();
	}

	public IOFile[] listFiles() throws IOException {
		List<String> names = listSerialFiles();
		IOFile[] result = new IOFile[names.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = directory.getFile(names.get(i), mode, fileSize);
		}
		// Sorting by the numeric suffix puts prefix.10 after prefix.9 instead of after prefix.1.
		Arrays.sort(result, FILE_COMPARATOR);
		return result;

	}

	public void reset(final DirectoryMode theMode) throws IOException {
		this.index = initialize(theMode);
	}

	private List<String> listSerialFiles() throws IOException {
		Predicate<String> pred = new SerialFilePredicate(prefix);
		List<String> result = Lists.newArrayList();
		for (String s : directory.getFilenames()) {
			if (pred.apply(s)) {
				result.add(s);
			}
		}
		Collections.sort(result, NAME_COMPARATOR);
		return result;
	}

	private String fileName(long theIndex) {
		// Example: prefix "seg" and index 3 give "seg.3".
		return prefix + "." + theIndex;
	}

	private static long parseIndex(String theString) {
		// The digits after the last dot; names passing SerialFilePredicate always end in a dot and
		// digits.
		String number = theString.substring(theString.lastIndexOf('.') + 1);
		return Long.parseLong(number);
	}

	private static final Comparator<IOFile> FILE_COMPARATOR = new Comparator<IOFile>() {
		@Override
		public int compare(IOFile f1, IOFile f2) {
			long i1 = indexOf(f1);
			long i2 = indexOf(f2);
			return Longs.compare(i1, i2);
		}
	};

	private static final Comparator<String> NAME_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String theName, String theName2) {
			long i1 = parseIndex(theName);
			long i2 = parseIndex(theName2);
			return Longs.compare(i1, i2);
		}
	};

	/**
	 * Relies on listSerialFiles returning names in ascending numeric order, so the last entry has
	 * the highest index.
	 */
	private long initialize(final DirectoryMode theMode) throws IOException {
		List<String> allFiles = listSerialFiles();
		LOG.debug("Found " + allFiles.size() + " valid serial files in " + directory);
		if (allFiles.size() == 0) {
			return -1;
		}
		switch (theMode) {
			// Every file is deleted, and the break leads to -1, so the next currentFile starts
			// again at 0.
			case CLEAR:
				deleteFiles(allFiles);
				break;
			case KEEP_LAST:
				// Example: files 0, 1 and 5 leave only prefix.5, and the index becomes 5.
				deleteFiles(allFiles.subList(0, allFiles.size() - 1));
				return parseIndex(allFiles.get(allFiles.size() - 1));
			case KEEP_FIRSTS_ORDERED:
				// keep the files numbered 0, 1, 2, ... up to the first gap, delete the rest
				int aKept = 0;
				// Example: files 0, 1, 3 and 4 keep 0 and 1, delete 3 and 4, and return 1; if
				// prefix.0 is absent, every file is deleted and the result is -1.
				while (aKept < allFiles.size() && parseIndex(allFiles.get(aKept)) == aKept) {
					aKept++;
				}
				deleteFiles(allFiles.subList(aKept, allFiles.size()));
				if (aKept > 0) {
					return aKept - 1;
				}
				break;
			case KEEP_ALL:
				// Nothing is deleted; the index continues from the highest number found.
				return parseIndex(allFiles.get(allFiles.size() - 1));
			default:
				break;
		}
		return -1;
	}

	private void deleteFiles(final Collection<String> theFiles) throws IOException {
		LOG.debug("Deleting " + theFiles.size() + " serial files from " + directory);
		for (String aFile : theFiles) {
			// A failed delete stops the loop, leaving the remaining files in place.
			if (!directory.deleteFile(aFile)) {
				throw new IOException("Unable to delete " + aFile);
			}
		}
	}

	public static long indexOf(IOFile theFile) {
		return parseIndex(theFile.getName());
	}

	public enum DirectoryMode {
		CLEAR, KEEP_LAST, KEEP_FIRSTS_ORDERED, KEEP_ALL
	}

	private static class SerialFilePredicate implements Predicate<String> {
		private final String prefix;

		public SerialFilePredicate(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean apply(String input) {
			// Pattern.quote makes regex characters in the prefix match literally, and at least one
			// digit must follow the dot, so "seg.3.tmp" and "seg." do not match.
			return input.matches(Pattern.quote(prefix) + "\\.\\d+");
		}
	}
}
