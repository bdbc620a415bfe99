/*
 * Declares a flushable file divided into numbered pages, tied to an IOFile and a PageManager, with
 * lookup, allocation, page count, clearing and closing.
 */
package com.clarkparsia.stardog.io;

import java.io.Flushable;
import java.io.IOException;

public interface PagedFile extends Flushable {
    Page getPage(int pageNo) throws IOException;
    
    Page newPage() throws IOException;
    
    IOFile getFile();
    
    PageManager getManager();
    
    int getPageSize();
    
    int getID();
    
    void close() throws IOException;

    void clear() throws IOException;
    
    int getNumberOfPages();
}
