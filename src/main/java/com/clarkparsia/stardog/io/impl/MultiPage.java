/*
 * Stores a page's data either in one page or across a chain of pages linked by overflow headers.
 * Each page starts with an int header. MULTI_HEADER marks a final or sole page, laid out as
 * header, size int at +4 and data at +8. OVERFLOW_HEADER marks a filled page, laid out as header,
 * next page ID long at +4, size int at +12 and data at +16. read follows the chain and
 * concatenates it into one array. The writer buffers everything in memory; on flush it spreads the
 * bytes over the chain, reusing linked pages where they exist and allocating new ones otherwise,
 * then frees pages left linked past the end.
 */
package com.clarkparsia.stardog.io.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteReaders;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;

import java.io.IOException;

final class MultiPage extends AbstractPage {

	/**
	 * The two header values tell a chained page from a final page; any other header value reads as
	 * empty data.
	 */
	private static final int OVERFLOW_HEADER = 1470419053;
	private static final int MULTI_HEADER = 1470419052;

	public MultiPage(PagedFile thePagedFile, long thePosition, long theID) {
		super(thePagedFile, thePosition, theID);
	}

	/**
	 * Useful max data size.
	 */
	@Override
	public int getMaxSize() {
		// The same 16-byte reserve applies to final pages, even though their data starts at +8.
		return mPagedFile.getPageSize() - Factory.PAGE_RESERVED_SIZE;
	}

	@Override
	public ByteReader read() throws IOException {
		int header = mPagedFile.getFile().readInt(mFilePosition);
		if (header == OVERFLOW_HEADER) {
			// concat all overflows
			long aNextPageID = mPagedFile.getFile().readLong(mFilePosition + 4);
			Page aNextPage = getManager().getPage(aNextPageID);
			int aFirstPageSize = getPagedFile().getFile().readInt(mFilePosition + 12);
			// Example with page size 4096 (max 4080) and 10000 bytes: the chain holds 4080, 4080
			// and 1840 bytes, so the total is 4080 + 5920 = 10000.
			int aTotalSize = aFirstPageSize + chainSize((AbstractPage) aNextPage);
			byte[] allData = new byte[aTotalSize];
			// The first page's data is copied from offset 16, after the header, next ID and size.
			getPagedFile().getFile().read(allData, 0, aFirstPageSize, mFilePosition + Factory.PAGE_RESERVED_SIZE);
			copyChain(allData, aFirstPageSize, (AbstractPage) aNextPage);
			return new MemoryByteReader(allData);
		} else if (header == MULTI_HEADER) {
			return readDirect(mFilePosition + 4);
		} else {
			// A page that was never written, or holds neither header, yields no data.
			return ByteReaders.empty();
		}
	}

	// copy all pages of chain to data array
	private static void copyChain(byte[] theData, int theOffset, AbstractPage thePage) throws IOException {
		int aHeader = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition);
		if (aHeader == OVERFLOW_HEADER) {
			long aNextPageID = thePage.getPagedFile().getFile().readLong(thePage.mFilePosition + 4);
			int aSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + 12);
			thePage.getPagedFile().getFile().read(theData, theOffset, aSize, thePage.mFilePosition + Factory.PAGE_RESERVED_SIZE);
			copyChain(theData, theOffset + aSize, (AbstractPage) thePage.getManager().getPage(aNextPageID));
		} else {
			// On a final page, the size sits at +4 and the data at +8.
			int aSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + 4);
			thePage.getPagedFile().getFile().read(theData, theOffset, aSize, thePage.mFilePosition + 4 + 4);
		}
	}


	// total data size of the chain starting at the given page
	private static int chainSize(AbstractPage thePage) throws IOException {
		int aHeader = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition);
		if (aHeader == OVERFLOW_HEADER) {
			long aNextPageID = thePage.getPagedFile().getFile().readLong(thePage.mFilePosition + 4);
			int aSize = thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + 12);
			return aSize + chainSize((AbstractPage) thePage.getManager().getPage(aNextPageID));
		} else {
			return thePage.getPagedFile().getFile().readInt(thePage.mFilePosition + 4);
		}
	}

	@Override
	public PageByteWriter write() {
		return new MultiPageByteWriter(this);
	}

	/**
	 * Frees all but current page in a chain
	 */
	private void freeChain() throws IOException {
		// first navigate in the chain and save all page IDs, then free them
		LongArrayList aIDsToFree = new LongArrayList();
		MultiPage aCurrentPage = this;
		PageManager aPM = getManager();
		while (aCurrentPage != null) {
			IOFile aFile = aCurrentPage.getPagedFile().getFile();
			long aPosition = aCurrentPage.mFilePosition;
			int aHeader = aFile.readInt(aPosition);
			if (aHeader == OVERFLOW_HEADER) {
				long aNextPageID = aFile.readLong(aPosition + 4);
				aIDsToFree.add(aNextPageID);
				aCurrentPage = (MultiPage) aPM.getPage(aNextPageID);
			} else {
				aCurrentPage = null;
			}
		}
		for (LongCursor c : aIDsToFree) {
			aPM.freePage(c.value);
		}
	}

	protected int readSize(long theStartIndex) throws IOException {
		return mPagedFile.getFile().readInt(theStartIndex);
	}

	/**
	 * Sizes above getMaxSize fail with an IOException before any array is allocated.
	 */
	protected ByteReader readDirect(long theStartIndex) throws IOException {
		int aSize = readSize(theStartIndex);
		if (aSize > getMaxSize()) {
			throw new IOException("Data is too big for page. " + aSize + " > " + getMaxSize());
		}
		byte[] aData = new byte[aSize];
		mPagedFile.getFile().read(aData, theStartIndex + 4);
		return new MemoryByteReader(aData);
	}

	/**
	 * The size int is written at theStartIndex and the data right after it; anything longer than
	 * one page's usable size is rejected.
	 */
	private boolean writeDirect(byte[] theData, long theStartIndex, int theStartOffset, int theSize) throws IOException {
		if (theSize > getMaxSize()) {
			throw new IOException("Data is too big for page. " + theSize + " > " + getMaxSize());
		}
		mPagedFile.getFile().writeInt(theSize, theStartIndex);
		mPagedFile.getFile().write(theData, theStartIndex + 4, theStartOffset, theSize);
		return true;
	}


	public static class Factory implements Page.Factory {

		// header int, next page id and size
		static final int PAGE_RESERVED_SIZE = 16;

		@Override
		public MultiPage create(PagedFile thePF, long thePosition, long theId) {
			return new MultiPage(thePF, thePosition, theId);
		}

		@Override
		public int getReservedPageSize() {
			return PAGE_RESERVED_SIZE;
		}
	}

	/**
	 * MemoryByteWriter specialization which stores in multiple pages when it overflows
	 */
	private static class MultiPageByteWriter extends MemoryByteWriter implements PageByteWriter {
		private MultiPage page;

		public MultiPageByteWriter(final MultiPage thePage) {
			page = thePage;
		}

		public void reset(final Page thePage) throws IllegalArgumentException {
			page = (MultiPage) thePage;
		}

		@Override
		public void flush() throws IOException {
			int aStartOffset = 0;
			byte[] aBytesToWrite = bytes;
			// With a start offset of 0, this is the written length, capped at the array length.
			int aRemainingSize = Math.min(position, aBytesToWrite.length - aStartOffset);
			// This turns true at the first page without an overflow header; from there on, every
			// further page is newly allocated, since no successor exists to reuse.
			boolean aDirect = false;
			MultiPage aCurrentPage = page;
			// Each pass fills one page with exactly getMaxSize bytes, so the loop ends with
			// between 1 and getMaxSize bytes left for the final page, or 0 if nothing was written.
			while (aRemainingSize > aCurrentPage.getMaxSize()) {
				PagedFile aPagedFile = aCurrentPage.getPagedFile();
				long aPosition = aCurrentPage.mFilePosition;
				MultiPage aNextPage;
				int aCurrentHeader = aPagedFile.getFile().readInt(aPosition);
				if (aDirect || aCurrentHeader != OVERFLOW_HEADER) {
					aDirect = true;
					aNextPage = (MultiPage) aCurrentPage.getManager().newPage();
				} else {
					long aNextPageID = aPagedFile.getFile().readLong(aPosition + 4);
					aNextPage = (MultiPage) aCurrentPage.getManager().getPage(aNextPageID);
				}
				// The header and next ID are overwritten even on reused pages, then the size and
				// data go at +12 and +16.
				aPagedFile.getFile().writeInt(OVERFLOW_HEADER, aPosition);
				aPagedFile.getFile().writeLong(aNextPage.getID(), aPosition + 4);
				int aMaxSize = aCurrentPage.getMaxSize();
				aCurrentPage.writeDirect(aBytesToWrite, aPosition + 12, aStartOffset, aMaxSize);
				aCurrentPage = aNextPage;
				aStartOffset += aMaxSize;
				aRemainingSize -= aMaxSize;
			}
			if (!aDirect) {
				// the existing chain was reused: free the pages still linked after the last written one
				aCurrentPage.freeChain();
			}
			// When position is 0, an empty final page with size 0 is still written, so older
			// content no longer reads back.
			if (aRemainingSize > 0 || position == 0) {
				long aPosition = aCurrentPage.mFilePosition;
				PagedFile aPagedFile = aCurrentPage.getPagedFile();
				aPagedFile.getFile().writeInt(MULTI_HEADER, aPosition);
				aCurrentPage.writeDirect(aBytesToWrite, aPosition + 4, aStartOffset, aRemainingSize);
			}

		}
	}

}
