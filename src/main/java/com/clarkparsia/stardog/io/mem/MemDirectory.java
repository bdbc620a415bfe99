/*
 * Keeps named in-memory files in a hash map, and every lookup, move, copy and delete works on that
 * map. getFile returns the file already stored under a name, or else creates, stores and returns a
 * new one. Nothing is written outside memory, and close does nothing.
 */
package com.clarkparsia.stardog.io.mem;

import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.impl.AbstractDirectory;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class MemDirectory extends AbstractDirectory {
	
	private final Map<String, MemFile> files;

	public MemDirectory() {
		super(262144L);
		files = Maps.newHashMap();
	}

	@Override
	public void close() throws IOException {
	}
	
	@Override
	public boolean deleteFile(final String name) throws IOException {
		return files.remove(name) != null;
	}
	
	@Override
	public boolean fileExists(final String name) throws IOException {
		return files.containsKey(name);
	}
	
	@Override
	public long getFileLength(final String name) throws IOException {
		final MemFile file = files.get(name);
		
		if (file != null) {
			return file.length();
		}
		else {
			throw new IOException("File not found: " + name);
		}
	}
	
	@Override
	public String[] getFilenames() throws IOException {
		// Returns a snapshot of the names in hash-map order, so later additions do not show up in
		// it.
		return files.keySet().toArray(new String[files.size()]);
	}
	
	@Override
	public MemFile getFile(final String name, IOFile.Mode mode, long maxSize) throws IOException {
		// An existing file is returned as is, and the mode and maxSize given here are ignored.
		if (files.containsKey(name)) {
			return files.get(name);
		}
		else {
			// The new file's size is fixed at maxSize bytes, and it never grows.
			final MemFile file = new MemFile(name, mode, (int) maxSize, this);

			files.put(name, file);

			return file;
		}
	}

	@Override
	public void moveFile(final String from, final String to) throws IOException {
		if (files.containsKey(from)) {
			// Moves the same MemFile object, replacing any file already stored under the target
			// name.
			files.put(to, files.remove(from));
		}
		else {
			throw new IOException(from + " not found");
		}
	}

	@Override
	public void copyFile(final String from, final String to) throws IOException {
		if (files.containsKey(from)) {
			// The copy has its own byte array, so later writes to either file do not affect the
			// other.
			files.put(to, files.get(from).copy());
		}
		else {
			throw new IOException(from + " not found");
		}
	}
}
