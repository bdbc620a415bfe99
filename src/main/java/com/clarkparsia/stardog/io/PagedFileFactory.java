/*
 * Builds a PagedFile from an IOFile, a page manager, a page factory and an ID.
 */
package com.clarkparsia.stardog.io;

import java.io.IOException;

public interface PagedFileFactory {
    PagedFile create(IOFile file, PageManager pageManager, Page.Factory pageFactory, int id) throws IOException;
}
