/*
 * Declares a page with an ID, a maximum size and a manager, handing out a reader and a page
 * writer; Factory builds pages for a PagedFile.
 */
package com.clarkparsia.stardog.io;

import java.io.IOException;

public interface Page {
    ByteReader read() throws IOException;
    
    PageByteWriter write() throws IOException;
    
    long getID();
    
    PageManager getManager();
    
    int getMaxSize();
    
    public interface Factory {
        Page create(PagedFile file, long pageNo, long pageSize);
        
        int getReservedPageSize();
    }
}
