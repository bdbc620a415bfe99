/*
 * Declares a flushable store of pages: fetching by ID with optional validation, allocating and
 * freeing pages, and reporting page size, pages per file, free page count and size, plus clearing
 * and closing.
 */
package com.clarkparsia.stardog.io;

import com.clarkparsia.stardog.io.impl.PageNotFoundException;

import java.io.Flushable;
import java.io.IOException;

public interface PageManager extends Flushable {
    public Page getPage(long pageId) throws PageNotFoundException, IOException;
    
    Page getPage(long pageId, boolean validate) throws IOException;

    public Page newPage() throws IOException;

    public void freePage(long pageId);
    
    public int getPageSize();
    
    public int getMaxNumberPagesPerFile();
    
    public int getFreePageCount();
    
    public void close() throws IOException;

    public void clear() throws IOException;

    public long size();
}
