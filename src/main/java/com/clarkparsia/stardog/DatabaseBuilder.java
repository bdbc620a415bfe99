/*
 * Declares a fluent builder: each setter returns a builder so calls can be chained, and one of the
 * two create methods ends the chain by turning the given files into a ConnectionConfiguration.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.google.common.base.Function;

import java.io.File;
import java.io.PrintStream;

import org.openrdf.model.Resource;

public interface DatabaseBuilder {

    /**
     * Redeclares the shared setters with a MemDatabaseBuilder return type, so a chain can still
     * call sync, async or persistent after them.
     */
    public interface MemDatabaseBuilder extends DatabaseBuilder {
        MemDatabaseBuilder sync();

        MemDatabaseBuilder async();

        MemDatabaseBuilder persistent();

        MemDatabaseBuilder durableTransactions(boolean theDurTx);

        MemDatabaseBuilder reporter(PrintStream theOut);

        MemDatabaseBuilder searchable(boolean yn);

        <V> MemDatabaseBuilder set(ConfigProperty<V> theProp, V theVal);
    }

    /**
     * Adds no methods to the base builder.
     */
    public interface DiskDatabaseBuilder extends DatabaseBuilder {

    }

    DatabaseBuilder reporter(PrintStream theOut);

    DatabaseBuilder searchable(boolean yn);

    DatabaseBuilder durableTransactions(boolean theDurTx);

    <V> DatabaseBuilder set(ConfigProperty<V> theProp, V theVal);

    ConnectionConfiguration create(File... theDir) throws StardogException;

	/**
	 * theContextResolver maps each given File to the Resource used for it.
	 */
	ConnectionConfiguration create(Function<File, Resource> theContextResolver, File... theDir) throws StardogException;
}
