package com.clarkparsia.stardog.http.server.admin;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Root part of a multipart database creation request. It carries the name of the new database
 * under "dbname", its options as property name to text value under "options", and one entry per
 * uploaded file under "files". Each file entry names the multipart part holding the file and the
 * context its data goes to.
 */
public final class CreateDBOptions extends JsonOptionsObject {

	private String dbname;

	private Map<String, String> options;

	private List<FileEntry> files;

	/**
	 * Each map of theFiles gives file name to context; a map may hold several files. A null
	 * context is left out of the JSON and loads the file into the default context.
	 */
	public CreateDBOptions(final Map<String, String> theOptions, final List<Map<String, String>> theFiles) {
		options = theOptions;
		files = Lists.newArrayList();
		for (Map<String, String> aMapping : theFiles) {
			for (Map.Entry<String, String> aEntry : aMapping.entrySet()) {
				files.add(new FileEntry(aEntry.getKey(), aEntry.getValue()));
			}
		}
	}

	public String getDBName() {
		return dbname;
	}

	public void setDBName(String theDBName) {
		this.dbname = theDBName;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public List<FileEntry> getFiles() {
		return files;
	}

	/**
	 * One uploaded file: the name of its multipart part under "filename" and its context under
	 * "context", a URI or a blank node written as "_:id".
	 */
	public static final class FileEntry {

		private String filename;

		private String context;

		FileEntry(final String theFilename, final String theContext) {
			filename = theFilename;
			context = theContext;
		}

		public String getFilename() {
			return filename;
		}

		public String getContext() {
			return context;
		}
	}
}
