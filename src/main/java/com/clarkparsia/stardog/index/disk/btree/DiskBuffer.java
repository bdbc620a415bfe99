/*
 * Appends values into a temporary page file, compressing each one into the current page and
 * opening a new page when it does not fit. The first iterator() call seals the buffer by flushing
 * the last page and recording its id. Each iterator then decompresses pages from id 0 up to that
 * id.
 */
package com.clarkparsia.stardog.index.disk.btree;

import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.disk.store.compression.UnsortedDataCompressor;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.FlushableByteWriter;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.metadata.Metadata;

import java.io.IOException;
import java.util.Iterator;

public class DiskBuffer<T> implements Iterable<T> {

	private final UnsortedDataCompressor<T> compressor;
	private final Directory directory;

	private final PageManager pageManager;

	private Page currentPage;
	private long lastPageId = -1;
	private FlushableByteWriter writer;
	
	public DiskBuffer(final Metadata metadata,
	                      final Directory directory,
	                      final UnsortedDataCompressor<T> compressor) throws IOException
	{
		this.compressor = compressor;
		this.directory = directory;

		final int pageSize = DiskOptions.pageSize(metadata);
		final long fileSize = DiskOptions.fileSize(metadata);

		pageManager = new PageManagerBuilder()
				.fileName(directory.getTempFilename())
				.singlePage()
				.fileSize(fileSize)
				.pageSize(pageSize)
				.build(directory);

		// trigger creation of the first page
		currentPage = pageManager.newPage();
		writer = currentPage.write();
	}

	/**
	 * A false result from compress means the value did not fit, so the full page is flushed and
	 * the value is written to a newly allocated page.
	 */
	public void add(T value) throws IOException {
		if (!compressor.compress(value, writer)) {
			writer.flush();
			currentPage = pageManager.newPage();
			writer = currentPage.write();
			compressor.compress(value, writer);
		}
	}

	/**
	 * Skips the writer flush when the last page has no bytes. IOException is rethrown unchecked
	 * because iterator() cannot declare it.
	 */
	private void finish() {
		try {
			lastPageId = currentPage.getID();
			if (writer.getPosition() > 0) {
				writer.flush();
			}
			pageManager.flush();
			currentPage = null;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public Iterator<T> iterator() {
		// A lastPageId of -1 means the buffer is not yet sealed, so finish runs only on the first
		// call.
		if (lastPageId == -1)
			finish();

		return new UnsortedPageIterator<>(pageManager, compressor, 0, lastPageId);
	}

	/**
	 * The file is closed in a finally block, so it is closed even if clearing the pages fails.
	 */
	public void close() throws IOException {
		try {
			pageManager.clear();
		}
		finally {
			pageManager.close();
		}
	}
}
