package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.metadata.Metadata;

import java.util.Set;

/**
 * <p>
 * ADT representing an index.
 * </p>
 * 
 * 
 */
public interface Index {

    /**
     * Closes the index and all associated indices making this Index instance unusable for any other operations.
     * 
     * @throws IndexException if any errors occur in closing
     */
    void close() throws IndexException;

    /**
     * Returns true if the index has been closed
     * 
     * @return true iff the index has been closed
     */
    boolean isClosed();

    /**
     * Updates the data in the index.
     * 
     * Additions and deletions are atomic: all of them are done successfully (including retracting the deletions), or
     * none are added/retracted.
     */
    IndexData updateData(IndexWriter writer, boolean online, Set<Quad> additions, Set<Quad> deletions) throws IndexException;

    /**
     * Updates the metadata on the index.
     * 
     * This method is broken out separately because it must be done at once so that all metadata is atomonically updated
     * and we do not allow updates to views of metadata through {@link Metadata}
     * 
     * @param metadata
     * @throws IndexException
     */
    void updateMetadata(Metadata metadata) throws IndexException;

    /**
     * Returns the name of this index.
     */
    String getName();

    /**
     * Returns the location of the index on disk.
     * 
     * @return the index location
     */
    Directory getLocation();

    /**
     * Returns the mappings for the index.
     * 
     * @return the index mappings
     */
    MappingDictionary getMappings();

    /**
     * Returns the current statistics for the index.
     * 
     * @return index statistics
     */
    SelectivityStatistics getStatistics();

    /**
     * Opens a connection to the index.
     * 
     * @return an index connection
     */
    IndexConnection openConnection() throws IndexException;

    /**
     * Returns the options used to create the index.
     * 
     * @return the creation options
     */
    Metadata getOptions();

    /**
     * Optimizes the index.
     * 
     * @throws IndexException if there is an error optimizing the index
     */
    void optimize() throws IndexException;

    /**
     * Creates an accessor object for this index.
     * 
     * @return a new index accessor
     */
    public <T extends IndexAccessor> T createAccessor(IndexAccessorFactory<T> factory);

    /**
     * Closes the given index accessor.
     * 
     * @param container the accessor to be closed.
     */
    public void closeAccessor(IndexAccessor container);

    /**
     * Returns the current size of the index
     * 
     * @return size of the index in number of stored statements
     */
    long size();
}
