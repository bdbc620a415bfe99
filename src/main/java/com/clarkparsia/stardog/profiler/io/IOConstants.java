/*
 * Holds the tab that separates columns in result files, shared by the writer and the reader so
 * both split rows the same way.
 */
package com.clarkparsia.stardog.profiler.io;

public class IOConstants {

    public static final String FILE_COLUMN_SEPARATOR = "\t";
}
