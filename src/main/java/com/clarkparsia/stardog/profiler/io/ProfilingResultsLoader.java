/*
 * Defines a source that yields one ProfilingResults per load call and reports I/O or format
 * problems as IOException.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.ProfilingResults;

import java.io.IOException;

public interface ProfilingResultsLoader {

    ProfilingResults load() throws IOException;
}
