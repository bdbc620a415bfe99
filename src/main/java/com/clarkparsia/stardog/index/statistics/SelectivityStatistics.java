package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.Persistable;
import com.clarkparsia.stardog.plan.PlanNode;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

public interface SelectivityStatistics extends Persistable {
	
	/**
	 * Whole-index cardinality for one order, as an exact long.
	 */
	long getCardinality(IndexOrder idxOrder) throws IndexException;
	/**
	 * Estimated cardinality for a group of plan nodes, as a double.
	 */
	double getCardinality(Collection<PlanNode> nodes) throws IndexException;
	
	PropertyStatistics getPropertyStatistics() throws IndexException;
	ObjectStatistics getObjectStatistics() throws IndexException;
	
	void close() throws IOException;
	
	void addRef();
	void release();
	
    /**
     * An interface for creating instances of {@link SelectivityStatistics}.
     */
    public static interface Factory {

    	/**
    	 * Gives access to loading persisted statistics, building new statistics, and creating
    	 * statistics for a quad index.
    	 */
    	Loader loader();

    	Builder builder();

    	SelectivityStatistics create(Index quadIndex);
    }
    
    /**
     * An interface for loading {@link SelectivityStatistics}
     */
    public static interface Loader {

        /**
         * Load statistics from the specified dir.
         *
         * @param idx index
         * @param dir dir that contains the persisted statistics
         * @return statistics
         * @throws com.clarkparsia.stardog.index.IndexException on error
         */
    	SelectivityStatistics load(Index idx, Directory dir) throws IndexException;

    }

    /**
     * An interface for building statistics.
     */
    public static interface Builder {

        /**
         * Compute statistics.
         *
         * @param idx index
         * @param logger logger
         * @return statistics
         * @throws IndexException
         */
    	SelectivityStatistics build(Index idx, Optional<PrintStream> logger)
                throws IndexException;

    }

}
