/*
 * Accepts only directories whose names begin with "statistics", such as "statistics2"; plain files
 * are rejected.
 */
package com.clarkparsia.stardog.index.disk.store;

import java.io.File;
import java.io.FileFilter;

/**
 * <p>
 * Filters the stats directories.
 * </p>
 */
public class StatsDirFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getName().startsWith("statistics");
    }
}
