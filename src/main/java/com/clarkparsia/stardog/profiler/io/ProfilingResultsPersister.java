/*
 * Defines a sink that writes out one ProfilingResults, for example as a result file or a printed
 * table.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.ProfilingResults;

import java.io.IOException;

public interface ProfilingResultsPersister {

    void persist(ProfilingResults theResults) throws IOException;
}
