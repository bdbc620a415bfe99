/*
 * Collects a file name, file size, page size and layout choices, then builds a FilePageManager
 * from a paged-file factory and a page factory picked from those choices. Memory-mapped files are
 * used only when mapping is requested and the MMAP_PAGES option defaults to on; otherwise plain
 * FilePagedFile is used. Multi-page layouts cannot be mapped: multiPage() turns mapping off, and
 * pagedFileFactory rejects the combination if mapping is turned back on afterwards.
 */
package com.clarkparsia.stardog.io.impl;

import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.Page;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.PagedFile;
import com.clarkparsia.stardog.io.PagedFileFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Builder for file-backed page managers.
 */
public final class PageManagerBuilder {
	/**
	 * A value of -1 (or null for the name) means unset, which build rejects.
	 */
	private int pageSize = -1;
	private long fileSize = -1;
	private String fileName = null;
	private boolean clearOnBuild = false;
	private boolean memMapPages = false;
	private boolean multiPage = false;

	public PageManagerBuilder fileName(final String f) {
		this.fileName = f;
		return this;
	}

	public PageManagerBuilder clear() {
		this.clearOnBuild = true;
		return this;
	}

	public PageManagerBuilder fileSize(final long s) {
		this.fileSize = s;
		return this;
	}

	public PageManagerBuilder pageSize(final int s) {
		this.pageSize = s;
		return this;
	}

	public PageManagerBuilder memMapPages(final boolean map) {
		this.memMapPages = map;
		return this;
	}

	/**
	 * Calling memMapPages(true) after this makes build fail its argument check.
	 */
	public PageManagerBuilder multiPage() {
		this.multiPage = true;
		this.memMapPages = false;
		return this;
	}

	/**
	 * This leaves memMapPages as it is, so mapping stays off if multiPage() ran earlier.
	 */
	public PageManagerBuilder singlePage() {
		this.multiPage = false;
		return this;
	}

	public PageManager build(Directory theDir) throws IOException {
		Preconditions.checkArgument(this.fileSize != -1, "You must set a file size for the page manager.");
		Preconditions.checkArgument(this.pageSize != -1, "You must set a page size for the page manager.");
		Preconditions.checkArgument(this.fileName != null, "You must specify a file name for the page manager");
		return new FilePageManager(theDir,
														this.fileName,
														pagedFileFactory(),
														pageFactory(),
														this.fileSize,
														this.pageSize,
														clearOnBuild);
	}

	/**
	 * MultiPage chains data across pages; SinglePage limits data to one page.
	 */
	private Page.Factory pageFactory() {
		if (multiPage) {
			return new MultiPage.Factory();
		} else {
			return new SinglePage.Factory();
		}
	}

	private PagedFileFactory pagedFileFactory() {
		// Requesting mapping is not enough: the option's default must also be on, otherwise the
		// plain file factory is used.
		if (memMapPages && DiskOptions.MMAP_PAGES.getDefaultValue()) {
			Preconditions.checkArgument(!multiPage, "You cannot use memory mapped files with MultiPage.");
			return new PagedFileFactory() {
				@Override
				public PagedFile create(IOFile theFile, PageManager theManager, Page.Factory theFactory, int theID) throws IOException {
					// The page factory argument is ignored here; mapped files always produce their
					// own MMapPage pages.
					return new MemMappedPagedFile(theFile, theManager, theID);
				}
			};
		} else {
			return new PagedFileFactory() {
				@Override
				public PagedFile create(IOFile theFile, PageManager theManager, Page.Factory theFactory, int theID) throws IOException {
					return new FilePagedFile(theFile, theManager, theFactory, theID);
				}
			};
		}
	}
}
