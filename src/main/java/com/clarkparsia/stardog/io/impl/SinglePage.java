/*
 * Keeps one page's data within a single fixed-size page: a 4-byte size int followed by up to page
 * size minus 4 bytes. read loads the whole page, checks the stored size and wraps only the data
 * bytes. The writer fills a page-sized array after a 4-byte gap, drops any write that would
 * overflow, and on flush puts the size in front before writing the header and data at the page's
 * file position.
 */
package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PagedFile;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.google.common.base.Preconditions;

import java.io.IOException;

final class SinglePage extends AbstractPage {

	public SinglePage(PagedFile thePagedFile, long thePosition, long theID) {
		super(thePagedFile, thePosition, theID);
	}

	@Override
	public int getMaxSize() {
		return mPagedFile.getPageSize() - 4;
	}

	@Override
	public ByteReader read() throws IOException {
		// The whole page is read in one call, header included; the data then starts at offset 4.
		byte[] aAll = new byte[mPagedFile.getPageSize()];
		mPagedFile.getFile().read(aAll, mFilePosition);
		int aSize = Serializers.INT.deserialize(aAll, 0);
		// A size larger than the page can hold fails with an IOException instead of reading past
		// the array.
		if (aSize > getMaxSize()) {
			throw new IOException("Data is too big for page. " + aSize + " > " + getMaxSize());
		}
		return new MemoryByteReader(aAll, 4, aSize);
	}

	@Override
	public PageByteWriter write() throws IOException {
		return new SinglePageByteWriter(this);
	}

	public static class Factory implements Page.Factory {
		@Override
		public SinglePage create(final PagedFile thePF, final long thePosition, final long theId) {
			return new SinglePage(thePF, thePosition, theId);
		}

		@Override
		public int getReservedPageSize() {
			// 4 bytes for the size header
			return 4;
		}
	}

	/**
	 * A page byte writer that buffers the page contents in a byte array.
	 */
	private static class SinglePageByteWriter extends AbstractByteWriter implements PageByteWriter {

		/**
		 * A full page image: bytes 0..3 are filled with the size on flush, and data starts at 4.
		 */
		private final byte[] buffer;
		private final int bufferLimit;
		/**
		 * The count of data bytes written, not counting the header.
		 */
		private int bufferPosition;
		/**
		 * Sticky: after one write exceeds the limit, every later write is dropped too, until
		 * reset.
		 */
		private boolean bufferOver;
		private SinglePage page;

		public SinglePageByteWriter(SinglePage thePage) {
			page = thePage;
			buffer = new byte[page.mPagedFile.getPageSize()];
			this.bufferLimit = this.buffer.length - 4;
			bufferPosition = 0;
			bufferOver = false;
		}

		@Override
		public boolean isOverflowed() {
			return bufferOver;
		}

		/**
		 * Returns the array index for the write (4 plus the old position) or -1 on overflow, in
		 * which case the position is rolled back. Example with page size 4096 (limit 4092): at
		 * position 4090, writeInt would reach 4094, so nothing is written and the position stays
		 * 4090.
		 */
		private int incrementPosition(int theInc) {
			int result = 4 + bufferPosition;

			bufferPosition += theInc;
			bufferOver = bufferOver || bufferPosition > bufferLimit;
			if (bufferOver) {
				bufferPosition -= theInc;
				result = -1;
			}
			return result;
		}

		@Override
		public void writeByte(byte theByte) {
			int p = incrementPosition(1);
			if (p != -1) {
				buffer[p] = theByte;
			}
		}

		@Override
		public void writeShort(short theShort) throws IOException {
			int p = incrementPosition(2);
			if (p != -1) {
				Serializers.SHORT.serialize(theShort, buffer, p);
			}
		}

		@Override
		public void writeInt(int theInt) throws IOException {
			int p = incrementPosition(4);
			if (p != -1) {
				Serializers.INT.serialize(theInt, buffer, p);
			}
		}

		@Override
		public void writeLong(long theLong) throws IOException {
			int p = incrementPosition(8);
			if (p != -1) {
				Serializers.LONG.serialize(theLong, buffer, p);
			}
		}

		@Override
		public void write(byte[] theBytes, int theOffset, int theLen) throws IOException {
			int p = incrementPosition(theLen);
			if (p != -1) {
				System.arraycopy(theBytes, theOffset, buffer, p, theLen);
			}
		}

		@Override
		public long length() throws IOException {
			return page.getMaxSize();
		}

		@Override
		public void setPosition(long thePos) throws IOException {
			// The position is not checked against bufferLimit here.
			bufferPosition = (int) thePos;
		}

		@Override
		public long getPosition() {
			return bufferPosition;
		}

		@Override
		public void flush() throws IOException {
			// Only 4 + bufferPosition bytes are written, so the rest of the page on disk is left
			// as it was.
			Serializers.INT.serialize(bufferPosition, buffer, 0);
			page.mPagedFile.getFile().write(buffer, page.mFilePosition, 0, 4 + bufferPosition);
		}

		@Override
		public void reset(Page thePage) throws IllegalArgumentException {
			Preconditions.checkArgument(thePage instanceof SinglePage);
			// The array was sized for the first page, so only a page with the same data size can
			// reuse this writer.
			Preconditions.checkArgument(thePage.getMaxSize() == bufferLimit);
			page = (SinglePage) thePage;
			bufferPosition = 0;
			bufferOver = false;
		}

	}
}
