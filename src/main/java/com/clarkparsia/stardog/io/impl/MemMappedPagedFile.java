/*
 * Maps a disk file's pages into memory through a segmented mapping that starts after an 8-byte
 * file header holding a magic int and the page count. The constructor checks that the file is a
 * DiskFile and that memory mapping is enabled, builds the segments, then loads the header; if the
 * magic is absent, the file is reset to zero pages. getPage hands out MMapPage objects backed by a
 * buffer over the mapping, where each page starts with a 4-byte size int followed by its data.
 * Writers taken from a page write straight into the mapped buffer and record the size on flush,
 * while flush and close rewrite the file header before flushing the segments and the file.
 */
package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.util.io.SegmentedFile;
import com.clarkparsia.stardog.util.io.SegmentedFileBuilder;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Memory mapped page file.
 */
final class MemMappedPagedFile extends AbstractPagedFile implements PagedFile {
	/**
	 * Bytes kept ahead of the mapped pages: the magic int at offset 0 and the page count at offset
	 * 4, matching writeHeader.
	 */
	protected static final int FILE_HEADER_SIZE = 8;
	/**
	 * The first 4 bytes of every page hold its data length, so usable data per page is the page
	 * size minus 4.
	 */
	protected static final int PAGE_HEADER_SIZE = 4;
	private static final int HEADER_MAGIC = 91901190;
	/**
	 * checkedCast throws if the product does not fit in an int; 1024^3 = 1073741824 does fit.
	 */
	private static final int MAX_MEMORY = Ints.checkedCast(1024L * 1024 * 1024); // 1GB
	private static final int SEGMENT_SIZE = Ints.checkedCast(8L * 1024 * 1024); // 8MB
	private final DiskFile file;
	private final SegmentedFile segments;

	public MemMappedPagedFile(IOFile theFile, PageManager thePageManager, int theID) throws IOException {
		super(thePageManager, theID);
		Preconditions.checkArgument(theFile instanceof DiskFile);
		// This checks the option's default value, so the check fails whenever mapping is off by
		// default.
		Preconditions.checkState(DiskOptions.MMAP_PAGES.getDefaultValue(), "Creating a mem mapped index but mem mapping is disabled.");
		file = (DiskFile) theFile;
		this.segments = SegmentedFileBuilder.newBuilder()
			.file(file.getChannel())
			.fileOffset(FILE_HEADER_SIZE)
			.segmentSize(SEGMENT_SIZE)
			.maxMemory(MAX_MEMORY)
			.build();
		// The header must be loaded before any getPage call, because mNumberOfPages bounds which
		// page numbers are accepted.
		loadHeader();
	}

	/**
	 * A matching magic restores the stored page count; any other value at offset 0 is treated as a
	 * new file, and clear writes a fresh header with zero pages.
	 */
	private void loadHeader() throws IOException {
		int aMagic = getFile().readInt(0);
		if (aMagic == HEADER_MAGIC) {
			mNumberOfPages = getFile().readInt(4);
			assert mNumberOfPages >= 0;
			assert mNumberOfPages <= mManager.getMaxNumberPagesPerFile();
			assert file.length() > getPosition(mNumberOfPages - 1);
		} else {
			clear();
		}
	}

	@Override
	public Page getPage(int theNumber) throws IOException {
		// Numbers at or above the current page count raise PageNotFoundException instead of
		// mapping past the last page.
		if (theNumber < mNumberOfPages) {
			int aPageSize = mManager.getPageSize();
			long aPosition = getPosition(theNumber);
			// The buffer spans the whole page, including its 4-byte size header.
			ByteBuffer aBuffer = segments.getBuffer(aPosition, aPageSize);
			return new MMapPage(getManager(), getPageID(theNumber), aBuffer);
		}
		throw new PageNotFoundException(getPageID(theNumber));
	}

	@Override
	public Page newPage() throws IOException {
		// getPage only accepts numbers below the count, so the count has to be raised first; the
		// number returned by incrementSize is then fetched like any existing page.
		int aNewPageNumber = incrementSize();
		return getPage(aNewPageNumber);
	}

	/**
	 * {@inheritDoc}
	 */
	public IOFile getFile() {
		return file;
	}

	private void writeHeader() throws IOException {
		file.writeInt(HEADER_MAGIC, 0);
		file.writeInt(mNumberOfPages, 4);
	}

	/**
	 * {@inheritDoc}
	 */
	public void flush() throws IOException {
		// The header goes first so the page count on disk matches the pages flushed from the
		// mapping, then the channel is flushed.
		writeHeader();
		segments.flush();
		file.flush();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException {
		writeHeader();
		segments.close();
		file.close();
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() throws IOException {
		// Only the header and count are reset; old page bytes stay in the file but can no longer
		// be reached through getPage.
		mNumberOfPages = 0;
		getFile().writeInt(HEADER_MAGIC, 0);
		getFile().writeInt(mNumberOfPages, 4);
	}


	/**
	 * Writes directly into the mapped page through an unsliced data view, so the writer can use
	 * the full page minus its size header.
	 */
	private static class MMapPageByteWriter extends ByteBufferByteWriter implements PageByteWriter {
		private MMapPage page;

		public MMapPageByteWriter(final MMapPage thePage) {
			super(thePage.dataBuffer(false));
			page = thePage;
			mOverflow = false;
		}

		@Override
		public void flush() throws IOException {
			// The buffer position equals the number of data bytes written; putInt with an index
			// stores it at the page start without moving any position.
			page.size = mBuffer.position();
			page.buffer.putInt(0, page.size);
		}

		@Override
		public void reset(final Page thePage) throws IllegalArgumentException {
			// A page of any other type fails the cast; the writer is rebound and rewound so the
			// next flush records only the new data.
			page = (MMapPage) thePage;
			mBuffer = page.dataBuffer(false);
			mBuffer.position(0);
			mOverflow = false;
		}
	}

	public static class MMapPage implements Page {

		private final long id;
		private final PageManager manager;
		// contains the total buffer (WITH int header)
		private final ByteBuffer buffer;
		/**
		 * The cached data length, read from the page header at construction and updated by the
		 * writer's flush; it bounds the read view.
		 */
		private int size = 0;

		private MMapPage(PageManager theManager, long theId, ByteBuffer theBuffer) {
			id = theId;
			buffer = theBuffer;
			manager = theManager;
			this.size = buffer.getInt(0);
		}

		@Override
		public PageByteWriter write() throws IOException {
			return new MMapPageByteWriter(this);
		}

		/**
		 * Returns the buffer containing only the user data (WITHOUT int header).
		 */
		private ByteBuffer dataBuffer(boolean theSliced) {
			// The duplicate shares content but has its own position and limit, so the page's
			// buffer is never moved. Example: with page size 4096 and size 100, the read view
			// covers bytes 4..104, while the write view covers all 4092 data bytes.
			ByteBuffer aDup = buffer.duplicate();
			aDup.position(PAGE_HEADER_SIZE);
			aDup.limit(theSliced ? PAGE_HEADER_SIZE + size : aDup.limit());
			return aDup.slice();
		}

		@Override
		public ByteReader read() throws IOException {
			return new ByteBufferByteReader(dataBuffer(true));
		}

		@Override
		public long getID() {
			return id;
		}

		@Override
		public PageManager getManager() {
			return manager;
		}

		@Override
		public int getMaxSize() {
			// The same limit that the unsliced write view allows.
			return manager.getPageSize() - PAGE_HEADER_SIZE;
		}
	}
}
