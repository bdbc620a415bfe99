package com.clarkparsia.stardog;

import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.reasoning.ReasoningType;

import javax.transaction.TransactionManager;

/**
 * Call initialize exactly once before openConnection. Call close to release the database.
 */
public interface Database {
    /**
     * Initialize this database instance.  Must be called once after creation, prior to {@link #openConnection(ReasoningType)}.
     * @throws com.clarkparsia.stardog.StardogException
     */
    public void initialize() throws StardogException;

    public String getName();

    public byte[] getId();

    public void close() throws StardogException;

    /**
     * The reasoning type is fixed for the life of the returned connection.
     */
    public DatabaseConnection openConnection(final ReasoningType theReasoningType) throws StardogException;

    public int getOpenConnectionCount();

    public Metadata getOptions();

    public void optimize() throws StardogException;

    public TransactionManager getTxMgr();
}
