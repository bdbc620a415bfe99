/*
 * Stores and queries profiling results by test name. Results are added one at a time and read back
 * as a whole, as the newest one, or as an average over a capped number of runs. The file-backed
 * implementation returns null from the latest and average queries when a test has no results.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.AverageProfilingResults;
import com.clarkparsia.stardog.profiler.ProfilingResults;

import java.io.IOException;

public interface ProfilingResultsRepository {

    void addResults(ProfilingResults theResults) throws IOException;

    Iterable<ProfilingResults> getAllResults(String theTestName);

    ProfilingResults getLatestResults(String theTestName);
    
    AverageProfilingResults getAverageResults(String theTestName,int theMaxSampleSize);
}
