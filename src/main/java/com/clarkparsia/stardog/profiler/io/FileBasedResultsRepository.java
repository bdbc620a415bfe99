/*
 * Keeps profiling results as text files under a root directory, with one subdirectory per test
 * name. Writes go through SimpleFilePersister and reads go through SimpleFileLoader, so the two
 * must agree on the file layout. getAllResults is the single read path, and getLatestResults and
 * getAverageResults both rely on its newest-first order. The constructor creates or checks the
 * root directory once.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.AverageProfilingResults;
import com.clarkparsia.stardog.profiler.ProfilingResults;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FileBasedResultsRepository implements ProfilingResultsRepository {

    private final File mDir;

    public FileBasedResultsRepository(File theDir) {
	mDir = theDir;

	// A missing root is created together with any parent directories, and an existing path that is
	// a plain file is refused, so every later call can assume a directory.
	if (!mDir.exists()) {
	    if (!mDir.mkdirs()) {
		throw new RuntimeException("Failed to create the repository root dir: " + theDir);
	    }
	}

	else if (!mDir.isDirectory()) {
	   throw new RuntimeException("The repository root is not directory: " + theDir);
	}
    }

    @Override
    public ProfilingResults getLatestResults(String theTestName) {

	Collection<ProfilingResults> aResultList = getAllResults(theTestName);

	// The collection is ordered newest first, so its first element has the largest timestamp; a
	// test with no results gives null rather than an exception.
	return aResultList.isEmpty() ? null : aResultList.iterator().next();
    }
    
    @Override
    public AverageProfilingResults getAverageResults(String theTestName,int theMaxSampleSize) {
    	Collection<ProfilingResults> aAllResults = getAllResults(theTestName);
    	if(aAllResults.isEmpty()){
    		return null;
    	}
    	// Only the newest theMaxSampleSize runs are averaged: with ten stored results and a limit
    	// of 3, the three latest are passed on. The empty check above returns null instead of
    	// averaging nothing.
    	return AverageProfilingResults.create(Iterators.limit(aAllResults.iterator(),theMaxSampleSize));
    }
    
    @Override
    public Collection<ProfilingResults> getAllResults(String theTestName) {
    	//NOTA BENE!!! Order results by timestamp!!!
    	TreeMap<Long,ProfilingResults> aMap = Maps.newTreeMap();

    	// Reads the same per-test subdirectory that SimpleFilePersister writes into; a test that
    	// has no directory yet yields an empty list.
    	File aTestDir = new File(mDir,theTestName);

	if(!aTestDir.exists()){
	    return Collections.emptyList();
	}

	// Only files ending in the persister's extension are read, so other files in the directory are
	// ignored.
	FileFilter aFilter = new WildcardFileFilter("*" + SimpleFilePersister.EXT);

	for (File aResultFile : aTestDir.listFiles( aFilter)) {
            try {
                ProfilingResults aResults = loadResults(aResultFile);
                // Results with a timestamp of zero or less are dropped. The timestamp is the map
                // key, so when two files share a timestamp, only the one read last is kept.
                if(aResults.getTimestamp()>0){
                	aMap.put(aResults.getTimestamp(),aResults);
                }
            }
            catch (IOException e) {
                // A file that cannot be read is reported and skipped, and the remaining files
                // still load.
                e.printStackTrace();
            }
        }
    	
        // The tree map sorts by ascending timestamp, and the descending view turns this into
        // newest first, which the other getters depend on.
        return aMap.descendingMap().values();
    }

    private ProfilingResults loadResults(File theFile) throws IOException {
	ProfilingResultsLoader aLoader = new SimpleFileLoader(theFile);
	return aLoader.load();
    }

    @Override
    public void addResults(ProfilingResults theResults) throws IOException {

	// Each call creates a new persister rooted at the same directory the reads use.
	ProfilingResultsPersister aStorer = new SimpleFilePersister(mDir);
	aStorer.persist(theResults);
    }
}
